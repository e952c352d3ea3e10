import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

public class BattleTest extends HeadlessGame {

    private static final int[] NO_DAMAGE = {0, 0, 0, 0, 0};

    /** A new game whose first base is found on day 1; day 2 attacks it with the given army. */
    private int[] attackFirstBase(int[] army) throws Exception {
        newGame(0);
        final int[] base = findCell(-1);
        openRow(0, 1);
        choose(0, () -> sub() == 4);
        moveTo("unitX", "unitY", base[0], base[1]);
        key(SELECT, () -> state() == 23);
        waitState(20, 0);
        endDay();
        set("armyCounts", army);
        openRow(0, 1);
        choose(1, () -> sub() == 9);
        moveTo("unitX", "unitY", base[0], base[1]);
        key(SELECT, () -> sub() >= 20);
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

        // The next battle, from a field army, begins with none of the last one's damage.
        set("loadedFromSave", true);
        set("enemyCounts", new int[] {9, 4, 0, 0, 0});
        set("subState", 20);
        waitFor("the player's turn", () -> sub() == 21 || sub() == 23);
        assertArrayEquals(NO_DAMAGE, array("enemyDamage"));
        assertArrayEquals(NO_DAMAGE, array("playerDamage"));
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

    @Test
    public void theThirdBaseWonEndsAtTheTitle() throws Exception {
        newGame(0);
        final int[][] grid = new int[6][6];
        grid[0][0] = 20;
        grid[1][0] = 20;
        grid[2][0] = 2;
        set("grid", grid);
        set("armyCounts", new int[] {0, 50, 0, 0, 0});
        openRow(0, 1);
        choose(1, () -> sub() == 9);
        moveTo("unitX", "unitY", 2, 0);
        key(SELECT, () -> sub() >= 20);
        shootUntil(41);
        waitFor("the title", () -> state() == 1 && get("nextState") == 1);
    }
}
