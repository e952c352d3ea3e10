/*
 * Drives the main screen's day cycle with HeadlessGame's key helpers and reads the game's private
 * fields after each step. Ending a day passes through a question (state 21) and a report (state
 * 22) before the main screen (state 20) returns with income, new waiting recruits and reset daily
 * limits. Missions and purchases are each limited to one a day, and skills and buildings share the
 * purchase.
 */
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

public class DayTest extends HeadlessGame {

    /** Buys the first skill, the day's one purchase. */
    private void buyFirstSkill() throws Exception {
        // Row 1 opens the skill list (subState 3), item 0 opens its detail (subState 5), and
        // select leaves the outcome's message showing in state 23.
        openRow(1, 3);
        choose(0, () -> sub() == 5);
        key(SELECT, () -> state() == 23);
        dismiss(0);
    }

    @Test
    public void theDayEndsWithItsReportIncomeAndFreshLimits() throws Exception {
        newGame(0);
        buyFirstSkill();
        // The skill costs 500 of the starting 20000.
        assertEquals(19500, get("gold"));
        key(SOFT_RIGHT, () -> state() == 21);
        assertTrue(message().contains("是否结束回合"));
        key(SELECT, () -> state() == 22);
        assertTrue(screen().contains("当天增加1000G\n待招:  骷髅0\n"));
        key(SELECT, () -> state() == 20);
        assertEquals(2, get("day"));
        // 19500 plus the day's income of 1000.
        assertEquals(20500, get("gold"));
        // The day's purchase is freed again.
        assertEquals(0, get("purchaseFlag"));
        openRow(1, 3);
    }

    @Test
    public void recruitsWaitMoreOnDays7And28AndTheMonthTurnsAfterDay28() throws Exception {
        newGame(0);
        set("territoryLevels", new int[] {2, 1, 0, 0, 1});
        set("day", 6);
        endDay();
        // Ending day 6 adds 10 waiting skeletons per territory level (level 2 gives 20), and 8 and
        // 1 for types 1 and 4 at level 1.
        assertArrayEquals(new int[] {20, 8, 0, 0, 1}, array("waitingRecruits"));
        endDay();
        assertEquals(8, get("day"));
        assertArrayEquals(new int[] {20, 8, 0, 0, 1}, array("waitingRecruits"));
        set("day", 27);
        endDay();
        // Ending day 27 adds the same batch again: 20 + 20 = 40.
        assertArrayEquals(new int[] {40, 16, 0, 0, 2}, array("waitingRecruits"));
        endDay();
        // Day 28 ends into day 1 of month 2 without another batch.
        assertEquals(1, get("day"));
        assertEquals(2, get("month"));
        assertArrayEquals(new int[] {40, 16, 0, 0, 2}, array("waitingRecruits"));
    }

    @Test
    public void rightSoftOnTheQuestionKeepsTheDay() throws Exception {
        newGame(0);
        key(SOFT_RIGHT, () -> state() == 21);
        // Right soft answers the question with no.
        key(SOFT_RIGHT, () -> state() == 20);
        assertEquals(1, get("day"));
        assertEquals(20000, get("gold"));
    }

    @Test
    public void key9ShowsTheArmyCountsUntilRightSoft() throws Exception {
        newGame(0);
        key(KEY_9, () -> sub() == 15);
        key(SOFT_RIGHT, () -> sub() == 0);
    }

    @Test
    public void oneMissionAndOnePurchaseADay() throws Exception {
        newGame(0);
        set("territoryLevels", new int[] {1, 0, 0, 0, 0});
        set("waitingRecruits", new int[] {5, 0, 0, 0, 0});
        openRow(0, 1);
        choose(2, () -> sub() == 7);
        choose(0, () -> sub() == 8);
        // Recruiting one skeleton spends the day's mission, so the missions row is refused next.
        keyUntil(RIGHT, "moveCounter", 1);
        key(SELECT, () -> sub() == 0);
        openRow(0, 1);
        assertEquals(23, state());
        assertEquals("今天已不能下达命令了，请明天再来！", message());
        dismiss(0);

        // The purchase limit is separate from the mission; after it is used, both the buildings
        // and skills rows are refused.
        buyFirstSkill();
        openRow(2, 2);
        assertEquals(23, state());
        assertEquals("今天已不能下达命令了，请明天再来！", message());
        dismiss(0);
        openRow(1, 3);
        assertEquals(23, state());
    }
}
