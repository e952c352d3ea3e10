import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

public class BattleTest extends HeadlessGame {

    private static final int[] NO_DAMAGE = {0, 0, 0, 0, 0};

    /** Explores the base on one day and attacks it with the armies the next. */
    private void findAndAttack(int[] base) throws Exception {
        explore(base);
        waitState(20, 0);
        endDay();
        attack(base[0], base[1]);
    }

    /** A new game whose first base is found on day 1 and attacked on day 2 by the given army. */
    private int[] attackFirstBase(int[] army) throws Exception {
        newGame(0);
        set("armyCounts", army);
        final int[] base = findCell(-1);
        findAndAttack(base);
        return base;
    }

    /** On each of the player's turns, the ranged army shoots the first enemy on the board. */
    private void shootUntil(int end) throws Exception {
        while (true) {
            waitFor("the player's turn or the end", () -> sub() == 23 || sub() == end);
            if (sub() == end) {
                return;
            }
            final int[][] board = (int[][]) field("boardGrid");
            int target = 0;
            while (board[target / 5][target % 5] < 5) {
                target++;
            }
            moveTo("cursorX", "cursorY", target / 5, target % 5);
            key(SELECT, () -> sub() != 23);
        }
    }

    @Test
    public void aBattleWonReturnsToTheMainScreenAndTheNextStartsWithoutDamage() throws Exception {
        final int[] base = attackFirstBase(new int[] {0, 50, 0, 0, 0});
        shootUntil(41);
        assertArrayEquals(NO_DAMAGE, array("enemyCounts"));
        waitState(20, 0);
        assertEquals(20, ((int[][]) field("grid"))[base[0]][base[1]]);
        assertTrue(array("armyCounts")[1] > 0);

        // The next base's battle begins with none of the last one's damage: the enemy's opening
        // shot, one lich's 13, is all there is.
        endDay();
        findAndAttack(findCell(-1));
        waitFor("the player's turn", () -> sub() == 23);
        assertArrayEquals(NO_DAMAGE, array("enemyDamage"));
        assertArrayEquals(new int[] {0, 13, 0, 0, 0}, array("playerDamage"));
    }

    @Test
    public void everyArmyLostEndsAtTheTitleAndANewGameCarriesNoDamage() throws Exception {
        attackFirstBase(new int[] {0, 1, 0, 0, 0});
        shootUntil(40);
        assertArrayEquals(NO_DAMAGE, array("armyCounts"));
        waitFor("the title", () -> state() == 1 && get("nextState") == 1);

        newGame(0);
        assertArrayEquals(NO_DAMAGE, array("playerDamage"));
        assertArrayEquals(NO_DAMAGE, array("enemyDamage"));
    }

    /** Attacks the discovered base at (2, 0) of a map whose other cells are the given codes. */
    private void attackBase(int otherCells, int[] army) throws Exception {
        newGame(0);
        final int[][] grid = new int[6][6];
        grid[0][0] = otherCells;
        grid[1][0] = otherCells;
        grid[2][0] = 2;
        set("grid", grid);
        set("armyCounts", army);
        attack(2, 0);
    }

    @Test
    public void theThirdBaseWonEndsAtTheTitle() throws Exception {
        attackBase(20, new int[] {0, 50, 0, 0, 0});
        shootUntil(41);
        waitFor("the title", () -> state() == 1 && get("nextState") == 1);
    }

    @Test
    public void meleeArmiesMoveOneCellAndTypes3And4Two() throws Exception {
        // The dark knights outrank the enemy's best and open at (0, 3).
        attackBase(0, new int[] {5, 0, 0, 3, 0});
        waitState(20, 21);
        moveTo("cursorX", "cursorY", 3, 3);
        keyIgnored(SELECT);
        assertEquals(21, sub());
        moveTo("cursorX", "cursorY", 2, 3);
        key(SELECT, () -> sub() == 22);
        waitFor("the skeletons' turn", () -> sub() == 21);
        assertEquals(3, ((int[][]) field("boardGrid"))[2][3]);
        assertEquals(0, get("unitY"));

        moveTo("cursorX", "cursorY", 2, 0);
        keyIgnored(SELECT);
        assertEquals(21, sub());
        moveTo("cursorX", "cursorY", 1, 0);
        key(SELECT, () -> sub() == 22);
        waitFor("the move", () -> sub() != 22);
        assertEquals(0, ((int[][]) field("boardGrid"))[1][0]);
    }
}
