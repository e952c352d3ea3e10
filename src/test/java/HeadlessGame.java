import static org.junit.Assert.fail;

import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.util.Vector;
import java.util.concurrent.Callable;

import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

import org.junit.After;
import org.junit.Before;
import org.microemu.DisplayAccess;
import org.microemu.MIDletBridge;
import org.microemu.app.Headless;

/**
 * Runs the real HeroMIDlet in MicroEmulator's headless host, sends keys the way the phone's
 * buttons do and reads the canvas's private state. Each test starts a new MIDlet.
 */
public abstract class HeadlessGame {

    // MicroEmulator's default device
    static final int SOFT_LEFT = -6;
    static final int SOFT_RIGHT = -7;
    static final int UP = -1;
    static final int DOWN = -2;
    static final int LEFT = -3;
    static final int RIGHT = -4;
    static final int SELECT = -5;
    static final int KEY_9 = 57;

    private static final long TIMEOUT = 30000;

    protected WarGameCanvas game;
    private Thread host;

    @Before
    public void startMidlet() throws Exception {
        System.setProperty("java.awt.headless", "true");
        HeroMIDlet.game = null;
        // startApp holds its thread until the MIDlet ends, so the host runs on its own thread.
        host = new Thread(() -> Headless.main(new String[] {"--rms", "memory", "--appclassloader", "system", "HeroMIDlet"}));
        host.setDaemon(true);
        host.start();
        waitFor("the canvas", () -> HeroMIDlet.game != null);
        game = HeroMIDlet.game;
    }

    @After
    public void stopMidlet() throws Exception {
        if (HeroMIDlet.game != null) {
            Method exit = WarGameCanvas.class.getDeclaredMethod("exitGame");
            exit.setAccessible(true);
            exit.invoke(game);
        }
        host.join(TIMEOUT);
    }

    static void waitFor(String what, Callable<Boolean> condition) throws Exception {
        final long end = System.currentTimeMillis() + TIMEOUT;
        while (!condition.call()) {
            if (System.currentTimeMillis() > end) {
                fail("timed out waiting for " + what);
            }
            Thread.sleep(5);
        }
    }

    /**
     * Holds a key until the game shows it has acted on it, then lets it go and waits for the frame
     * to end, since a handler may still clear the key after its visible change.
     */
    void key(int code, Callable<Boolean> acted) throws Exception {
        final DisplayAccess display = MIDletBridge.getMIDletAccess().getDisplayAccess();
        display.keyPressed(code);
        waitFor("key " + code + " to act in state " + state() + "/" + sub(), acted);
        final Object frame = field("frameStartTime");
        display.keyReleased(code);
        waitFor("key " + code + " to be released", () -> get("key") == 0);
        waitFor("the frame to end", () -> !field("frameStartTime").equals(frame) || (Boolean) field("paused"));
    }

    /** Waits until the game loop has begun the given number of frames. */
    void waitFrames(int count) throws Exception {
        for (int i = 0; i < count; i++) {
            final Object frame = field("frameStartTime");
            waitFor("a frame", () -> !field("frameStartTime").equals(frame));
        }
    }

    /** Holds a key for two frames, for keys that must leave the game as it is. */
    void keyIgnored(int code) throws Exception {
        key(code, () -> {
            waitFrames(2);
            return true;
        });
    }

    /** Presses a key until the named field reaches the value; wrapping lists and maps get there. */
    void keyUntil(int code, String field, int value) throws Exception {
        for (int i = 0; i < 20 && get(field) != value; i++) {
            final int before = get(field);
            key(code, () -> get(field) != before);
        }
        if (get(field) != value) {
            fail(field + " did not reach " + value);
        }
    }

    int state() throws Exception {
        return get("playState");
    }

    int sub() throws Exception {
        return get("subState");
    }

    void waitState(int playState, int subState) throws Exception {
        waitFor("state " + playState + "/" + subState, () -> state() == playState && sub() == subState);
    }

    Object field(String name) throws Exception {
        final Field f = WarGameCanvas.class.getDeclaredField(name);
        f.setAccessible(true);
        return f.get(game);
    }

    int get(String name) throws Exception {
        final Object value = field(name);
        return value instanceof Byte ? ((Byte) value).intValue() : (Integer) value;
    }

    int[] array(String name) throws Exception {
        return (int[]) field(name);
    }

    void set(String name, Object value) throws Exception {
        final Field f = WarGameCanvas.class.getDeclaredField(name);
        f.setAccessible(true);
        f.set(game, value);
    }

    /** The text of the current message, its wrapped lines joined again. */
    String message() throws Exception {
        final StringBuilder text = new StringBuilder();
        for (Object line : (Vector) field("messageLines")) {
            text.append(line);
        }
        return text.toString();
    }

    /** Dismisses the message over the game with select and returns to the given subState. */
    void dismiss(int subState) throws Exception {
        key(SELECT, () -> state() == 20 && sub() == subState);
    }

    /** The strings that paint draws for the current screen, one a line. */
    String screen() {
        final StringBuilder text = new StringBuilder();
        game.paint(new Graphics() {
            public void drawString(String s, int x, int y, int anchor) {
                text.append(s).append('\n');
            }

            public void drawImage(Image image, int x, int y, int anchor) {}

            public void setClip(int x, int y, int width, int height) {}

            public void setColor(int rgb) {}

            public void setColor(int red, int green, int blue) {}

            public void setFont(Font font) {}

            public void setStrokeStyle(int style) {}

            public void fillRect(int x, int y, int width, int height) {}
        });
        return text.toString();
    }

    /** Waits out the logos, then any key opens the main menu. */
    void mainMenu() throws Exception {
        waitFor("the title", () -> state() == 1 && get("nextState") == 1);
        key(SELECT, () -> state() == 2);
    }

    /** From the title: main menu, 开始游戏, the difficulty row, then the story skipped. */
    void newGame(int difficulty) throws Exception {
        mainMenu();
        key(SELECT, () -> state() == 5);
        keyUntil(DOWN, "selectedIndex", difficulty);
        key(SELECT, () -> state() == 6);
        key(SOFT_RIGHT, () -> state() == 20);
    }

    /** On the main screen: picks a row (0 missions, 1 skills, 2 buildings) and opens it. */
    void openRow(int row, int subState) throws Exception {
        keyUntil(get("menuRow") < row ? DOWN : UP, "menuRow", row);
        key(SELECT, () -> sub() == subState || state() == 23);
    }

    /** Picks an item of the open list and selects it. */
    void choose(int index, Callable<Boolean> acted) throws Exception {
        keyUntil(DOWN, "selectedIndex", index);
        key(SELECT, acted);
    }

    /** Moves a cursor pair (unitX/unitY on the map, cursorX/cursorY in battle) to a cell. */
    void moveTo(String xField, String yField, int x, int y) throws Exception {
        keyUntil(RIGHT, xField, x);
        keyUntil(DOWN, yField, y);
    }

    /** Explores a cell from the main screen; the outcome's message is left showing. */
    void explore(int[] cell) throws Exception {
        openRow(0, 1);
        choose(0, () -> sub() == 4);
        moveTo("unitX", "unitY", cell[0], cell[1]);
        key(SELECT, () -> state() == 23);
    }

    /** Attacks a cell from the main screen; a message or the battle follows. */
    void attack(int x, int y) throws Exception {
        openRow(0, 1);
        choose(1, () -> sub() == 9);
        moveTo("unitX", "unitY", x, y);
        key(SELECT, () -> state() == 23 || sub() >= 20);
    }

    /** Right soft, then select: the day ends and its report is dismissed. */
    void endDay() throws Exception {
        final int day = get("day");
        key(SOFT_RIGHT, () -> state() == 21);
        key(SELECT, () -> state() == 22);
        key(SELECT, () -> state() == 20);
        if (get("day") == day) {
            fail("the day did not end");
        }
    }

    /** Finds a cell of the exploration map holding the code, or fails. */
    int[] findCell(int code) throws Exception {
        final int[][] grid = (int[][]) field("grid");
        for (int x = 0; x < 6; x++) {
            for (int y = 0; y < 6; y++) {
                if (grid[x][y] == code) {
                    return new int[] {x, y};
                }
            }
        }
        fail("no cell holds " + code);
        return null;
    }
}
