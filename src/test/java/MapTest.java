/*
 * Checks exploring and attacking cells of the 6×6 exploration map, whose codes the tests read and
 * write directly: 0 unexplored, 1 explored, -1 a hidden base, 2 a discovered base and 20 an
 * attacked one. fixRandom replaces the game's Random, so what exploring finds is known in advance.
 */
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;

import java.util.Random;

import org.junit.Test;

public class MapTest extends HeadlessGame {

    /** Makes every roll of the game's random numbers come out as value >>> 1. */
    private void fixRandom(int value) throws Exception {
        set("random", new Random() {
            public int nextInt() {
                return value;
            }
        });
    }

    @Test
    public void exploringFindsGoldAndABaseOnceADayAndCellsOnlyOnce() throws Exception {
        newGame(0);
        fixRandom(0);
        final int[] empty = findCell(0);
        // With rolls of 0 an unexplored cell holds a gold mine: 20000 + 2000 = 22000, and the cell
        // becomes 1.
        explore(empty);
        assertEquals("报告，发现一处金矿，开采金矿增加了2000G。", message());
        dismiss(0);
        assertEquals(22000, get("gold"));
        assertEquals(1, ((int[][]) field("grid"))[empty[0]][empty[1]]);

        endDay();
        final int[] base = findCell(-1);
        explore(base);
        assertEquals("发现敌人基地！", message());
        dismiss(0);
        assertEquals(2, ((int[][]) field("grid"))[base[0]][base[1]]);

        endDay();
        // Exploring the discovered base again is refused, returns to the map cursor (subState 4)
        // and leaves missionFlag at 0, so the day's mission is not spent.
        explore(base);
        assertEquals("此地已被探索过了！", message());
        dismiss(4);
        assertEquals(0, get("missionFlag"));
    }

    @Test
    public void aFieldArmyFleesJoinsOrFightsWithItsRolledCounts() throws Exception {
        newGame(0);
        // Rolls of 8: a field army of 9 + 4 soldiers in month 1.
        fixRandom(16);
        set("armyCounts", new int[] {30, 0, 0, 0, 0});
        // The field army is the same each time, so our own counts decide the outcome: 30 skeletons
        // see it flee.
        explore(findCell(0));
        assertEquals("报告，发现一支野外军队，他们惧怕我军实力逃跑了。", message());
        dismiss(0);
        assertArrayEquals(new int[] {30, 0, 0, 0, 0}, array("armyCounts"));

        endDay();
        set("armyCounts", new int[] {40, 0, 0, 0, 0});
        // 40 skeletons win it over and its 9 and 4 join: 40 + 9 = 49 and 0 + 4 = 4.
        explore(findCell(0));
        assertEquals("报告，发现一支野外军队，他们仰慕我军实力，加入了我军。", message());
        dismiss(0);
        assertArrayEquals(new int[] {49, 4, 0, 0, 0}, array("armyCounts"));

        endDay();
        set("armyCounts", new int[] {2, 2, 0, 0, 0});
        // An army of 2 and 2 is challenged, and select starts a battle against the rolled 9 and 4.
        explore(findCell(0));
        assertEquals("报告，发现一支野外军队，他们向我们发起来挑战。", message());
        key(SELECT, () -> sub() > 20);
        assertArrayEquals(new int[] {9, 4, 0, 0, 0}, array("enemyStartCounts"));
    }

    @Test
    public void onlyADiscoveredBaseWithAnArmyCanBeAttacked() throws Exception {
        newGame(0);
        // set hands the game this same array, so the later check of grid[2][0] sees the game's own
        // write.
        final int[][] grid = new int[6][6];
        grid[1][0] = 1;
        grid[2][0] = 2;
        grid[3][0] = 20;
        grid[4][0] = -1;
        set("grid", grid);
        attack(0, 0);
        assertEquals("此处还没有被探索！", message());
        // Unexplored cells, 0 and hidden -1 alike, are refused, and the dismiss returns to the
        // attack cursor (subState 9).
        dismiss(9);
        moveTo("unitX", "unitY", 4, 0);
        key(SELECT, () -> state() == 23);
        assertEquals("此处还没有被探索！", message());
        dismiss(9);
        moveTo("unitX", "unitY", 1, 0);
        key(SELECT, () -> state() == 23);
        assertEquals("此处没有发现敌人！", message());
        dismiss(9);
        moveTo("unitX", "unitY", 3, 0);
        key(SELECT, () -> state() == 23);
        assertEquals("此处已经攻打完毕！", message());
        dismiss(9);
        set("armyCounts", new int[5]);
        moveTo("unitX", "unitY", 2, 0);
        key(SELECT, () -> state() == 23);
        // With no army the refusal leaves the attack screen for subState 0 and the base stays at
        // 2.
        assertEquals("无兵攻打！", message());
        dismiss(0);
        assertEquals(2, grid[2][0]);

        set("armyCounts", new int[] {2, 2, 0, 0, 0});
        // With an army the base is marked 20 as the battle starts, and the day's mission is spent.
        attack(2, 0);
        assertEquals(20, grid[2][0]);
        assertEquals(1, get("missionFlag"));
    }
}
