import java.io.File;
import java.io.FileWriter;

import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Form;
import javax.microedition.lcdui.List;

import org.microemu.DisplayAccess;
import org.microemu.MIDletBridge;
import org.microemu.app.Headless;

import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

/**
 * Test helper: runs the MIDlet in MicroEmulator's Headless mode, as the phone would, and drives
 * it with keys and commands.
 */
class Phone {

    Strategy game;

    /**
     * Starts Strategy with a jad that carries the suite's MIDlet-Version, so getAppProperty
     * answers as it does from the jar's manifest.
     */
    Phone() throws Exception {
        this("memory");
    }

    /** rms "file" keeps the record stores on disk, under target/home, from one start to the next. */
    Phone(String rms) throws Exception {
        File jad = File.createTempFile("strategy", ".jad");
        jad.deleteOnExit();
        FileWriter out = new FileWriter(jad);
        out.write("MIDlet-Name: Strategy\nMIDlet-Version: " + System.getProperty("midlet.version")
            + "\n");
        out.close();
        Headless.main(new String[] {"--rms", rms, "--propertiesjad", jad.getPath(),
            "--appclassloader", "system", "Strategy"});
        long end = System.currentTimeMillis() + 5000;
        // Headless returns before MicroEmulator makes the new MIDlet the current one.
        while ((MIDletBridge.getCurrentMIDlet() == last
                || !(MIDletBridge.getCurrentMIDlet() instanceof Strategy))
                && System.currentTimeMillis() < end) {
            Thread.sleep(20);
        }
        game = (Strategy) MIDletBridge.getCurrentMIDlet();
        last = game;
        awaitScreen(1, 2000);
    }

    private static Object last;

    DisplayAccess display() {
        return MIDletBridge.getMIDletAccess(game).getDisplayAccess();
    }

    Displayable current() {
        return Display.getDisplay(game).getCurrent();
    }

    /** Waits up to ms milliseconds for a screen of the given kind. */
    <T> T await(Class<T> kind, long ms) throws InterruptedException {
        long end = System.currentTimeMillis() + ms;
        while (System.currentTimeMillis() < end) {
            Displayable d = current();
            if (kind.isInstance(d)) {
                return kind.cast(d);
            }
            Thread.sleep(20);
        }
        fail("no " + kind.getSimpleName() + " shown, but " + current() + " on screen " + game.screenId);
        return null;
    }

    /**
     * Waits up to ms milliseconds for the outer screen id, and for the display to show that
     * screen's own Displayable: MicroEmulator shows a new screen only after its event queue.
     */
    void awaitScreen(int id, long ms) throws InterruptedException {
        long end = System.currentTimeMillis() + ms;
        while (game.screenId != id && System.currentTimeMillis() < end) {
            Thread.sleep(20);
        }
        assertTrue("screen " + id + " expected, at " + game.screenId, game.screenId == id);
        if (id != shownId) {
            while ((current() == null || current() == shown)
                    && System.currentTimeMillis() < end + 2000) {
                Thread.sleep(20);
            }
            shown = current();
            shownId = id;
        }
    }

    /** Notes the screen shown before an action, so awaitScreen waits for the next one. */
    private void leaving() {
        shown = current();
        shownId = game.screenId;
    }

    private Displayable shown;
    private int shownId = -1;

    /** Presses and releases a key, then gives the canvas two frames to take it. */
    void key(int code) throws InterruptedException {
        leaving();
        display().keyPressed(code);
        display().keyReleased(code);
        Thread.sleep(120);
    }

    /** Chooses item index of the list on screen, as the select key does. */
    void choose(int index) throws InterruptedException {
        List list = await(List.class, 2000);
        list.setSelectedIndex(index, true);
        leaving();
        display().commandAction(List.SELECT_COMMAND, list);
    }

    /** Runs the command whose label is the given string. */
    void command(int label) throws InterruptedException {
        Displayable d = current();
        for (Object c : commandsOf(d)) {
            if (((Command) c).getLabel().equals(Strategy.getString(label))) {
                leaving();
                display().commandAction((Command) c, d);
                return;
            }
        }
        fail("no command " + Strategy.getString(label) + " on " + d);
    }

    /** The commands a screen shows, read through MicroEmulator's own view of it. */
    static java.util.Vector commandsOf(Displayable d) {
        try {
            java.lang.reflect.Method m = Displayable.class.getDeclaredMethod("getCommands");
            m.setAccessible(true);
            return (java.util.Vector) m.invoke(d);
        } catch (Exception e) {
            throw new RuntimeException(e);
        }
    }

    /** The text of a form's items, one per line. */
    static String text(Form form) {
        StringBuilder b = new StringBuilder();
        for (int i = 0; i < form.size(); i++) {
            b.append(((javax.microedition.lcdui.StringItem) form.get(i)).getText()).append('\n');
        }
        return b.toString();
    }

    /** Reads one of the game's fields, for the tests' checks only. */
    Object field(String name) {
        try {
            java.lang.reflect.Field f = Strategy.class.getDeclaredField(name);
            f.setAccessible(true);
            return f.get(game);
        } catch (Exception e) {
            throw new RuntimeException(e);
        }
    }

    int intField(String name) {
        return ((Integer) field(name)).intValue();
    }

    /** Waits up to ms milliseconds for the play state on screen 12, and for its setup to end. */
    void awaitState(int state, long ms) throws InterruptedException {
        long end = System.currentTimeMillis() + ms;
        while ((intField("subState") != state || (Boolean) field("busy"))
                && System.currentTimeMillis() < end) {
            Thread.sleep(20);
        }
        assertTrue("state " + state + " expected, at " + intField("subState"),
            intField("subState") == state);
    }

    /**
     * From the start, or from a game through pause, to the main menu, then Play and the entry at
     * index of screen 10.
     */
    void play(int index) throws InterruptedException {
        if (game.screenId == 12) {
            key(-7);
            awaitScreen(13, 1000);
            command(67);
        } else if (game.screenId != 4) {
            awaitScreen(2, 5000);
            key(53);
        }
        awaitScreen(4, 4000);
        choose(0);
        awaitScreen(10, 1000);
        choose(index);
    }

    /** Moves the cursor with the 4/6 and 2/8 keys. */
    void cursorTo(int x, int y) throws InterruptedException {
        for (int i = 0; i < 40 && (intField("cursorX") != x || intField("cursorY") != y); i++) {
            int cx = intField("cursorX");
            int cy = intField("cursorY");
            key(cx < x ? 54 : cx > x ? 52 : cy < y ? 56 : 50);
        }
        assertTrue("cursor at " + x + "," + y, intField("cursorX") == x && intField("cursorY") == y);
    }

    /** Selects the piece on one cell with 5, then sends it with 5 to another, to move or attack. */
    void move(int fromX, int fromY, int toX, int toY) throws InterruptedException {
        cursorTo(fromX, fromY);
        key(53);
        cursorTo(toX, toY);
        key(53);
    }

    /** Puts a piece on another cell, as a test's setup. */
    void place(Unit unit, int x, int y) {
        game.cellGrid[unit.tileY][unit.tileX] = null;
        unit.tileX = x;
        unit.tileY = y;
        game.cellGrid[y][x] = unit;
        unit.placeSprite();
    }

    Unit piece(int side, int index) {
        return (Unit) (side == 0 ? game.mapPieces : game.extraPieces).elementAt(index);
    }
}
