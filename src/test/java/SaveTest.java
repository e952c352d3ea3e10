/*
 * Saves and loads a game through the pause menu and the main menu, and swaps MicroEmulator's
 * record store manager to make storage full. The game is saved on day 2 and then changed, so a
 * load that restores every checked field has read the saved record.
 */
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;

import org.junit.Test;
import org.microemu.MIDletBridge;
import org.microemu.app.Common;
import org.microemu.util.MemoryRecordStoreManager;
import org.microemu.util.RecordStoreImpl;

public class SaveTest extends HeadlessGame {

    /**
     * The state at the save: day 2, 20000 - 500 + 1100 gold, the starting army, building 2 at
     * level 1 with its 1100 income, and the discovered base.
     */
    private void assertSavedGame(int[] base) throws Exception {
        waitState(20, 0);
        assertEquals(2, get("day"));
        assertEquals(20600, get("gold"));
        assertArrayEquals(new int[] {2, 2, 0, 0, 0}, array("armyCounts"));
        assertArrayEquals(new int[] {1, 1, 1}, array("buildingLevels"));
        assertEquals(2, ((int[][]) field("grid"))[base[0]][base[1]]);
        assertEquals(1100, get("income"));
    }

    @Test
    public void aSavedGameComesBackFromThePauseAndTheMainMenu() throws Exception {
        newGame(0);
        openRow(2, 2);
        choose(2, () -> sub() == 6);
        key(SELECT, () -> state() == 23);
        dismiss(0);
        endDay();
        final int[] base = findCell(-1);
        explore(base);
        dismiss(0);

        key(SOFT_LEFT, () -> state() == 10);
        // Pause item 1 saves and shows the outcome in state 25's dialog.
        choose(1, () -> state() == 25);
        assertEquals("保存成功！", field("dialogText"));
        key(SELECT, () -> state() == 10);
        key(SOFT_RIGHT, () -> state() == 20);
        // Day, army and gold now differ from the save, so the load below has something to undo.
        endDay();
        set("armyCounts", new int[5]);
        set("gold", 7);

        key(SOFT_LEFT, () -> state() == 10);
        // Pause item 2 loads straight back to the main screen.
        choose(2, () -> state() == 20);
        assertSavedGame(base);

        endDay();
        key(SOFT_LEFT, () -> state() == 10);
        choose(5, () -> state() == 1);
        key(SELECT, () -> state() == 2);
        // From the title, main menu item 1 loads the same save.
        choose(1, () -> state() == 20);
        assertSavedGame(base);
    }

    @Test
    public void aSaveThatCannotBeWrittenSaysSo() throws Exception {
        newGame(0);
        // The phone's storage is full.
        ((Common) MIDletBridge.getMicroEmulator()).setRecordStoreManager(new MemoryRecordStoreManager() {
            public int getSizeAvailable(RecordStoreImpl recordStoreImpl) {
                return 0;
            }
        });
        key(SOFT_LEFT, () -> state() == 10);
        choose(1, () -> state() == 25);
        assertEquals("保存失败！", field("dialogText"));
    }

    @Test
    public void loadingWithNoSaveSaysSo() throws Exception {
        mainMenu();
        choose(1, () -> state() == 25);
        // With no saved game, loading shows a message and select returns to the main menu.
        assertEquals("没有进度！", field("dialogText"));
        key(SELECT, () -> state() == 2);
    }
}
