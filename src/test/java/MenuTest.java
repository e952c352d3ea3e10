/*
 * Walks the title's main menu and the in-game pause menu (state 10): the item list wraps, help
 * (state 3) and contact (state 4) return with right soft to whichever menu opened them, and the
 * pause items resume or end the game.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

public class MenuTest extends HeadlessGame {

    @Test
    public void upAndDownWrapOverTheFiveItemsAndExitDestroysTheMidlet() throws Exception {
        mainMenu();
        // Up from item 0 wraps to the last of the five items, item 4.
        key(UP, () -> get("selectedIndex") == 4);
        key(DOWN, () -> get("selectedIndex") == 0);
        key(UP, () -> get("selectedIndex") == 4);
        assertTrue(screen().contains("退出游戏"));
        // Exit clears HeroMIDlet.game, so stopMidlet does not call exitGame.
        key(SELECT, () -> HeroMIDlet.game == null);
    }

    @Test
    public void helpAndContactReturnToTheMenuTheyCameFrom() throws Exception {
        mainMenu();
        choose(2, () -> state() == 3);
        assertTrue(screen().startsWith("游戏帮助\n游戏简介"));
        // One step down scrolls the help's first heading off the screen.
        key(DOWN, () -> get("scrollOffset") > 0);
        assertTrue(!screen().contains("游戏简介"));
        keyUntil(UP, "scrollOffset", 0);
        key(SOFT_RIGHT, () -> state() == 2);
        choose(3, () -> state() == 4);
        assertTrue(screen().contains("客服电话"));
        key(SOFT_RIGHT, () -> state() == 2);

        keyUntil(UP, "selectedIndex", 0);
        key(SELECT, () -> state() == 5);
        key(SELECT, () -> state() == 6);
        key(SOFT_RIGHT, () -> state() == 20);
        key(SOFT_LEFT, () -> state() == 10);
        // In the pause menu help and contact are items 3 and 4, where the main menu has them at 2
        // and 3.
        choose(3, () -> state() == 3);
        key(SOFT_RIGHT, () -> state() == 10);
        choose(4, () -> state() == 4);
        assertTrue(screen().contains("客服电话"));
        key(SOFT_RIGHT, () -> state() == 10);
    }

    @Test
    public void thePauseMenuResumesAndEndsTheGame() throws Exception {
        newGame(0);
        key(SOFT_LEFT, () -> state() == 10);
        assertTrue(screen().contains("返回游戏"));
        key(SELECT, () -> state() == 20);
        key(SOFT_LEFT, () -> state() == 10);
        // Right soft resumes just as item 0 does, back at subState 0.
        key(SOFT_RIGHT, () -> state() == 20);
        assertEquals(0, sub());
        key(SOFT_LEFT, () -> state() == 10);
        // Item 5 ends the game and goes to the title.
        choose(5, () -> state() == 1);
        key(SELECT, () -> state() == 2);
    }
}
