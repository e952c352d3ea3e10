/*
 * Starts games from the main menu and checks what the difficulty screen (state 5) and the story
 * (state 6) leave behind: starting gold set by the difficulty row, three hidden bases on the map,
 * and day 1 on the main screen whether the story ends, is sped up or is skipped.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

public class NewGameTest extends HeadlessGame {

    /**
     * Counts the map cells holding -1, the code of a hidden base.
     */
    private int hiddenBases() throws Exception {
        int bases = 0;
        for (int[] column : (int[][]) field("grid")) {
            for (int cell : column) {
                bases += cell == -1 ? 1 : 0;
            }
        }
        return bases;
    }

    @Test
    public void theRowChosenSetsTheGoldAndThreeBasesHideWhileTheStoryScrolls() throws Exception {
        mainMenu();
        key(SELECT, () -> state() == 5);
        assertTrue(screen().contains("容易\n中等\n困难"));
        keyUntil(DOWN, "selectedIndex", 1);
        key(SELECT, () -> state() == 6);
        // Row 1 starts with 10000 gold; row 0 gives 20000 and row 2 7000.
        assertEquals(10000, get("gold"));
        assertEquals(3, hiddenBases());
        waitFor("the story to scroll", () -> get("scrollOffset") > 5);
        assertTrue(message().contains("亡灵梦想"));
    }

    @Test
    public void downSpeedsTheStoryToTheMainScreenOfDayOne() throws Exception {
        mainMenu();
        key(SELECT, () -> state() == 5);
        key(SELECT, () -> state() == 6);
        // Down in the story goes straight to the main screen.
        key(DOWN, () -> state() == 20);
        assertEquals(0, sub());
        assertEquals(1, get("day"));
        assertEquals(1000, get("income"));
        assertEquals(20000, get("gold"));
    }

    @Test
    public void theStoryLeftToEndLeavesHelpReturningToThePauseMenu() throws Exception {
        mainMenu();
        key(SELECT, () -> state() == 5);
        key(SELECT, () -> state() == 6);
        // Most of the story has scrolled by; the rest ends by itself.
        set("scrollOffset", 150);
        waitState(20, 0);
        key(SOFT_LEFT, () -> state() == 10);
        choose(3, () -> state() == 3);
        // Help opened from the pause menu returns to it even after the story ended by itself.
        key(SOFT_RIGHT, () -> state() != 3);
        assertEquals(10, state());
    }

    @Test
    public void aNewGameTakesTheDifficultyUnderTheCursor() throws Exception {
        newGame(2);
        assertEquals(7000, get("gold"));
        key(SOFT_LEFT, () -> state() == 10);
        choose(5, () -> state() == 1);
        key(SELECT, () -> state() == 2);
        key(SELECT, () -> state() == 5);
        // The difficulty cursor is back at row 0, so this game gets 20000 and not the last game's
        // 7000.
        assertEquals(0, get("selectedIndex"));
        key(SELECT, () -> state() == 6);
        assertEquals(20000, get("gold"));
    }
}
