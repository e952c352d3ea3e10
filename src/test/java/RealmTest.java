/*
 * Covers spending on the realm: recruiting from the missions row, learning skills from the skills
 * row and raising buildings and territories from the buildings row. Each goes through a list, a
 * detail screen and a select that either changes army, levels and gold or shows a refusal message
 * (state 23) that changes nothing. Recruits cost 10 gold each, charged and refunded as the count
 * on the screen moves, not on select.
 */
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

public class RealmTest extends HeadlessGame {

    /** Opens the recruit count screen of army type 0. */
    private void recruitSkeletons() throws Exception {
        openRow(0, 1);
        choose(2, () -> sub() == 7);
        // With territory level 0 a message comes instead of the count screen, so either ends the
        // wait.
        choose(0, () -> sub() == 8 || state() == 23);
    }

    /** Selects on an open detail screen and returns the outcome's message. */
    private String buy() throws Exception {
        // The message text is kept before dismiss clears it.
        key(SELECT, () -> state() == 23);
        final String outcome = message();
        dismiss(0);
        return outcome;
    }

    @Test
    public void recruitedSoldiersJoinOnceTheTerritoryStands() throws Exception {
        newGame(0);
        recruitSkeletons();
        assertEquals("级别不够，请先升级！", message());
        dismiss(0);

        set("territoryLevels", new int[] {1, 0, 0, 0, 0});
        set("waitingRecruits", new int[] {10, 0, 0, 0, 0});
        recruitSkeletons();
        // Three recruits take 20000 - 3 × 10 = 19970 at once, and 10 - 3 = 7 stay waiting.
        keyUntil(RIGHT, "moveCounter", 3);
        assertEquals(19970, get("gold"));
        assertTrue(screen().contains("待招:  7\n招募:  5\n"));
        key(SELECT, () -> sub() == 0);
        // Select adds the 3 to the 2 starting skeletons without a further charge and spends the
        // day's mission.
        assertArrayEquals(new int[] {5, 2, 0, 0, 0}, array("armyCounts"));
        assertArrayEquals(new int[] {7, 0, 0, 0, 0}, array("waitingRecruits"));
        assertEquals(19970, get("gold"));
        assertEquals(1, get("missionFlag"));
    }

    @Test
    public void recruitingStopsAtTheWaitingRecruitsAndTheGold() throws Exception {
        newGame(0);
        set("territoryLevels", new int[] {1, 0, 0, 0, 0});
        set("waitingRecruits", new int[] {2, 0, 0, 0, 0});
        recruitSkeletons();
        keyUntil(RIGHT, "moveCounter", 2);
        // The count stops at the 2 waiting recruits.
        keyIgnored(RIGHT);
        assertEquals(2, get("moveCounter"));
        // Each step back down refunds its 10, so gold is whole again at a count of 0.
        keyUntil(LEFT, "moveCounter", 0);
        assertEquals(20000, get("gold"));
        // Select with a count of 0 returns to the list (subState 7), not to the main screen.
        key(SELECT, () -> sub() == 7);

        set("waitingRecruits", new int[] {10, 0, 0, 0, 0});
        set("gold", 15);
        choose(0, () -> sub() == 8);
        keyUntil(RIGHT, "moveCounter", 1);
        // 15 gold pays for one recruit, leaving 5, too little for a second.
        keyIgnored(RIGHT);
        assertEquals(1, get("moveCounter"));
        assertEquals(5, get("gold"));
        // Right soft cancels and refunds the 10.
        key(SOFT_RIGHT, () -> sub() == 7);
        assertEquals(15, get("gold"));
    }

    @Test
    public void aSkillShowsItsCostAndIsLearned() throws Exception {
        newGame(0);
        openRow(1, 3);
        choose(0, () -> sub() == 5);
        assertTrue(screen().contains("金钱： 500\n其他： 无\n"));
        assertEquals("升级成功！", buy());
        // Learning sets the skill's flag, takes its 500 and spends the day's purchase.
        assertEquals(1, array("upgradeFlags")[0]);
        assertEquals(19500, get("gold"));
        assertEquals(1, get("purchaseFlag"));
    }

    @Test
    public void aSkillNeedsItsPrerequisiteAndTheGold() throws Exception {
        newGame(0);
        openRow(1, 3);
        choose(2, () -> sub() == 5);
        assertTrue(screen().contains("其他： 狂暴\n"));
        // Skill 2 is refused while skill 0 is unlearned.
        assertEquals("您的条件不足！", buy());
        set("upgradeFlags", new int[] {1, 0, 0, 0, 0});
        set("gold", 1999);
        openRow(1, 3);
        choose(2, () -> sub() == 5);
        // With skill 0 learned, 1999 gold is still refused, and the refusal leaves the flag, the
        // gold and the day's purchase as they were.
        assertEquals("您的条件不足！", buy());
        assertEquals(0, array("upgradeFlags")[2]);
        assertEquals(1999, get("gold"));
        assertEquals(0, get("purchaseFlag"));
    }

    @Test
    public void buildingsAndTerritoriesCostWhatTheirDetailShows() throws Exception {
        newGame(0);
        openRow(2, 2);
        choose(2, () -> sub() == 6);
        assertTrue(screen().contains("酒吧升级条件\n金钱： 500\n"));
        assertEquals("升级成功！", buy());
        // Item 2 raises buildingLevels[2] from 0 to 1 for 500 and adds 100 to the daily income.
        assertEquals(1, array("buildingLevels")[2]);
        assertEquals(19500, get("gold"));
        assertEquals(1100, get("income"));

        endDay();
        openRow(2, 2);
        choose(3, () -> sub() == 6);
        assertTrue(screen().contains("邪庙升级条件\n金钱： 500\n"));
        assertEquals("升级成功！", buy());
        assertEquals(1, array("territoryLevels")[0]);
        // Item 3 is a territory, raising territoryLevels[0]: the day ended at 19500 + 1100 =
        // 20600, less its 500.
        assertEquals(20100, get("gold"));
        recruitSkeletons();
        // With territory level 1 the recruit count screen now opens.
        assertEquals(8, sub());
    }

    @Test
    public void aBuildingNeedsItsRequirementAndTheGold() throws Exception {
        newGame(0);
        openRow(2, 2);
        choose(0, () -> sub() == 6);
        assertTrue(screen().contains("议会升级条件\n金钱： 2000\n其他： 酒吧\n"));
        assertEquals("您的条件不足！", buy());
        openRow(2, 2);
        choose(5, () -> sub() == 6);
        assertEquals("您的条件不足！", buy());
        set("gold", 499);
        openRow(2, 2);
        choose(2, () -> sub() == 6);
        assertEquals("您的条件不足！", buy());
        // None of the three refusals changed the starting levels or the gold as set.
        assertArrayEquals(new int[] {1, 1, 0}, array("buildingLevels"));
        assertArrayEquals(new int[5], array("territoryLevels"));
        assertEquals(499, get("gold"));
    }
}
