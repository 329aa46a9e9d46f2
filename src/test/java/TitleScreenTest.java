/*
 * Drives the game MIDlet end to end inside a headless emulator host. One start-up run in start
 * records which screen states appear and the loading figures seen. The tests then press keys
 * through Emulator and check GameScreen fields read by reflection. All tests share that single
 * running MIDlet, so OrderAnnotation fixes their order, and each test leaves the game on state 4,
 * the title menu, for the next. Exit runs last because it ends the MIDlet; the small helpers turn
 * raw field values into ints, booleans and strings, and expect polls because a key acts on a later
 * frame.
 */
import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Form;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.MethodOrderer;
import org.junit.jupiter.api.Order;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.TestMethodOrder;
import org.microemu.MIDletBridge;
import org.microemu.app.Headless;

/** Start, the title menu and every screen it opens, an interruption, the settings and exit. */
@TestMethodOrder(MethodOrderer.OrderAnnotation.class)
class TitleScreenTest {
    /**
     * Distinct state numbers in the order seen. A state equal to the last recorded one is not
     * added again, so [1, 2, 3, 4] means each screen appeared once, in turn.
     */
    static final List<Integer> states = new ArrayList<Integer>();
    /**
     * Every progress value sampled while the state was 3, one per poll, duplicates included.
     */
    static final List<Integer> loading = new ArrayList<Integer>();

    /** Starts the MIDlet like Emulator.startToTitle, noting every state and loading figure on the way. */
    @BeforeAll
    static void start() throws Exception {
        // Set before the host thread starts, so AWT runs without a display.
        System.setProperty("java.awt.headless", "true");
        // The emulator runs on its own thread so this method can keep polling; the arguments ask
        // for in-memory record stores and name the MIDlet class.
        Thread host = new Thread(() -> Headless.main(new String[] {"--rms", "memory", "GameMIDlet"}));
        // A daemon thread does not keep the JVM alive once the tests end.
        host.setDaemon(true);
        host.start();
        // Polled every 5 ms: the loading screen may pass quickly.
        long end = System.currentTimeMillis() + 40000;
        int s = 0;
        // Stops once the title menu, state 4, shows, or after 40 s; if the deadline comes first,
        // test 1's state check fails rather than this method.
        while (s != 4 && System.currentTimeMillis() < end) {
            Thread.sleep(5);
            // Until the MIDlet and its display exist, the poll skips reading the state.
            if (MIDletBridge.getMIDletAccess() == null || MIDletBridge.getMIDletAccess().getDisplayAccess() == null) {
                continue;
            }
            s = Emulator.state();
            // State 0 is never recorded, and a repeat of the last entry is skipped; for example
            // polls 1, 1, 0, 2, 2, 3 give [1, 2, 3].
            if (s != 0 && (states.isEmpty() || states.get(states.size() - 1) != s)) {
                states.add(s);
            }
            if (s == 3) {
                loading.add(num("progress"));
            }
        }
    }

    /**
     * Reads a GameScreen field as an int whatever its numeric type, so it compares with int
     * literals.
     */
    static int num(String field) throws Exception {
        return ((Number) Emulator.get("GameScreen", field)).intValue();
    }

    /**
     * Unboxes a Boolean field; any other type fails with ClassCastException.
     */
    static boolean flag(String field) throws Exception {
        return (Boolean) Emulator.get("GameScreen", field);
    }

    /**
     * Maps a text id to its string through the TextResources strings table, so the tests compare
     * by id rather than by literal text.
     */
    static String string(int id) throws Exception {
        return ((String[]) Emulator.get("TextResources", "strings"))[id];
    }

    /**
     * Joins the lines now held in nameStrings with spaces, so a page can be checked with
     * startsWith or contains.
     */
    static String page() throws Exception {
        return String.join(" ", (String[]) Emulator.get("TextResources", "nameStrings"));
    }

    /**
     * Calls the first public method of the GameMIDlet instance object with this name and argument
     * count; overloads of the same arity are not told apart.
     */
    static Object invoke(String method, Object... args) throws Exception {
        Object canvas = Emulator.get("GameMIDlet", "instance");
        for (Method m : canvas.getClass().getMethods()) {
            if (m.getName().equals(method) && m.getParameterTypes().length == args.length) {
                return m.invoke(canvas, args);
            }
        }
        throw new NoSuchMethodException(method);
    }

    static Object read(String field) throws Exception {
        Object v = Emulator.get("GameScreen", field);
        // Numbers become Integer so that equals in expect matches int literals; a Byte 3, for
        // example, is not equal to Integer 3.
        return v instanceof Number ? (Object) ((Number) v).intValue() : v;
    }

    /** Waits up to 3 s for a GameScreen field to take a value: a key acts on a later frame. */
    static void expect(Object value, String field) throws Exception {
        // If the wait runs out, assertEquals reports the expected and actual values with the field
        // name instead of a bare timeout.
        try {
            Emulator.waitFor(() -> value.equals(read(field)), 3000);
        } catch (AssertionError slow) {
            assertEquals(value, read(field), field);
        }
    }

    /** Turns the title menu right until the entry with string textId is shown. */
    static void select(int textId) throws Exception {
        // At most seven turns, one full round of the seven-entry menu; each press waits for the
        // index to move, so the next check sees the new entry.
        for (int i = 0; i < 7 && !((String[]) Emulator.get("GameScreen", "menuItems"))[num("selectedIndex")].equals(string(textId)); i++) {
            int next = (num("selectedIndex") + 1) % 7;
            Emulator.press(Emulator.RIGHT);
            expect(next, "selectedIndex");
        }
        // Fails here if no entry matched textId after a full round.
        assertEquals(string(textId), ((String[]) Emulator.get("GameScreen", "menuItems"))[num("selectedIndex")]);
    }

    @Test
    @Order(1)
    void startShowsBothLogosThenTheLoadingBarThenTheTitleMenu() throws Exception {
        // states was filled in start, before any test ran.
        assertEquals(Arrays.asList(1, 2, 3, 4), states);
        // The bar's figure runs from 18 to 100 while the images load.
        assertTrue(loading.stream().anyMatch(p -> p >= 18 && p <= 100), "" + loading);
        String[] items = (String[]) Emulator.get("GameScreen", "menuItems");
        // The seven entries by text id in display order; select and the entry table in test 3 use
        // these same ids.
        String[] expected = {string(2), string(0), string(4), string(3), string(42), string(36), string(5)};
        assertArrayEquals(expected, items);
        // The reveal opens the clip from phase 3 on; then the chosen entry is drawn in orange.
        Emulator.waitFor(() -> num("animFrame") >= 6, 5000);
        // More than ten pixels of that colour in the sampled band count as the chosen entry being
        // drawn.
        assertTrue(Emulator.count(Emulator.band(150, 60), 0xf7941d) > 10, "menu entry not drawn");
    }

    @Test
    @Order(2)
    void startShowsTheTitleMenuAndRightMovesToTheNextEntry() throws Exception {
        String[] items = (String[]) Emulator.get("GameScreen", "menuItems");
        assertEquals(7, items.length);
        int before = num("selectedIndex");
        Emulator.press(Emulator.RIGHT);
        // The modulo wraps, so Right from the last entry, 6, goes to 0.
        expect((before + 1) % items.length, "selectedIndex");
        assertTrue(items[num("selectedIndex")].length() > 0);
        Emulator.press(Emulator.LEFT);
        Emulator.press(Emulator.LEFT);
        // One Right and two Lefts leave one step left of the start: (before + 6) % 7 equals before
        // - 1, so 0 becomes 6.
        expect((before + 6) % items.length, "selectedIndex");
    }

    @Test
    @Order(3)
    void eachEntryOpensItsScreenAndBackReturnsToTheTitle() throws Exception {
        // Each pair is a menu text id and the state its screen should reach.
        int[][] entries = {{2, 23}, {4, 5}, {3, 18}, {42, 6}, {36, 28}};
        for (int i = 0; i < entries.length; i++) {
            select(entries[i][0]);
            // Alternates the keys so both open an entry: i = 0, 2 and 4 use FIRE, i = 1 and 3 use
            // SOFT_LEFT.
            Emulator.press(i % 2 == 0 ? Emulator.FIRE : Emulator.SOFT_LEFT);
            Emulator.waitForState(entries[i][1], 3000);
            // changeState keeps the state it left in previousState; Back goes there.
            assertEquals(4, num("previousState"));
            // Only states 6 and 28 get the paging and scrolling checks.
            if (entries[i][1] == 6 || entries[i][1] == 28) {
                String first = ((String[]) Emulator.get("TextResources", "nameStrings"))[0];
                Emulator.press(Emulator.RIGHT);
                assertEquals(0, num("selectedIndex"), "only the help pages turn");
                // Down scrolls one line while lines remain below the window.
                int room = ((String[]) Emulator.get("TextResources", "nameStrings")).length - num("visibleLines");
                Emulator.press(Emulator.DOWN);
                expect(room > 0 ? 1 : 0, "scrollPos");
                Emulator.press(Emulator.UP);
                expect(0, "scrollPos");
                // Scrolling must not rewrite nameStrings, so its first line is unchanged.
                assertEquals(first, ((String[]) Emulator.get("TextResources", "nameStrings"))[0]);
            }
            // SOFT_RIGHT acts as Back; waiting for state 4 lets the next select read the title
            // menu.
            Emulator.press(Emulator.SOFT_RIGHT);
            Emulator.waitForState(4, 3000);
        }
    }

    @Test
    @Order(4)
    void helpHasElevenPagesThatTurnScrollAndNameTheRealKeys() throws Exception {
        select(4);
        Emulator.press(Emulator.FIRE);
        Emulator.waitForState(5, 3000);
        // Each page is recognised by the first eight characters of its text string.
        assertTrue(page().startsWith(string(10).substring(0, 8)));
        Emulator.press(Emulator.DOWN);
        expect(1, "scrollPos");
        Emulator.press(Emulator.UP);
        // Two Ups from 1 check that scrolling stops at 0.
        Emulator.press(Emulator.UP);
        expect(0, "scrollPos");
        // Left from the first page wraps to the last, index 10 of the eleven.
        Emulator.press(Emulator.LEFT);
        expect(10, "selectedIndex");
        Emulator.waitFor(() -> page().startsWith(string(288).substring(0, 8)), 3000);
        String last = page();
        Emulator.press(Emulator.DOWN);
        assertEquals(0, num("scrollPos"), "the short last page does not scroll");
        // Right from the last page wraps to 0, and one more Right reaches page 1.
        Emulator.press(Emulator.RIGHT);
        expect(0, "selectedIndex");
        Emulator.press(Emulator.RIGHT);
        expect(1, "selectedIndex");
        Emulator.waitFor(() -> page().startsWith(string(279).substring(0, 8)), 3000);
        // keyLabel is called with the single-bit values 1, 2, 4, 8 and then 16. The page must show
        // these labels joined by commas and slashes and hold no unreplaced %K marker.
        String keys = invoke("keyLabel", 1) + "," + invoke("keyLabel", 2) + "," + invoke("keyLabel", 4) + "," + invoke("keyLabel", 8);
        assertEquals("2,8,4,6", keys);
        assertEquals("5", invoke("keyLabel", 16));
        String text = page();
        assertTrue(text.contains(keys + "/") && text.contains("5/") && !text.contains("%K"), text);
        assertFalse(text.equals(last));
        Emulator.press(Emulator.SOFT_RIGHT);
        Emulator.waitForState(4, 3000);
    }

    @Test
    @Order(5)
    void hidingTheScreenPausesAndStopsTheMusicAndStarResumes() throws Exception {
        // After test 5's start, track 0, the title track, is playing.
        assertEquals(0, num("currentMusic"));
        Display display = Display.getDisplay(MIDletBridge.getCurrentMIDlet());
        Displayable canvas = display.getCurrent();
        // Showing another Displayable hides the game canvas, as an incoming call would.
        display.setCurrent(new Form("call"));
        Emulator.waitFor(() -> flag("screenSuspended"), 3000);
        assertNull(Emulator.get("GameScreen", "musicPlayer"));
        assertEquals(0, num("pendingMusic"), "the looping title track is kept for later");
        display.setCurrent(canvas);
        // The pause gives the canvas time to repaint before its pixels are sampled.
        Thread.sleep(300);
        int[] px = Emulator.band(85, 30);
        assertTrue(Emulator.count(px, 0xffffff) > 10 && px[0] == 0, "suspend message not drawn");
        int sel = num("selectedIndex");
        Emulator.press(Emulator.RIGHT);
        // Read straight after the press: Right must not end the pause.
        assertTrue(flag("screenSuspended"));
        Emulator.press(Emulator.STAR);
        expect(false, "screenSuspended");
        assertEquals(sel, num("selectedIndex"), "keys are dropped while paused");
        // pendingMusic -1 shows the kept track has been taken up again; the long wait allows
        // playback to restart.
        Emulator.waitFor(() -> num("currentMusic") == 0 && num("pendingMusic") == -1, 10000);
        Emulator.press(Emulator.RIGHT);
        expect((sel + 1) % 7, "selectedIndex");
    }

    @Test
    @Order(6)
    void settingsToggleSaveToRecordZeroAndLoadBack() throws Exception {
        select(3);
        Emulator.press(Emulator.FIRE);
        Emulator.waitForState(18, 3000);
        // Entering settings with music on creates a player.
        assertNotNull(Emulator.get("GameScreen", "musicPlayer"));
        // Right flips battleScenesOn on row 0, and Left flips musicOn on row 1, so either
        // direction toggles a row.
        Emulator.press(Emulator.RIGHT);
        expect(false, "battleScenesOn");
        Emulator.press(Emulator.DOWN);
        expect(1, "selectedIndex");
        Emulator.press(Emulator.LEFT);
        expect(false, "musicOn");
        assertNull(Emulator.get("GameScreen", "musicPlayer"), "music off stops the music");
        Emulator.press(Emulator.DOWN);
        expect(2, "selectedIndex");
        Emulator.press(Emulator.RIGHT);
        expect(false, "tutorialOn");
        Emulator.press(Emulator.UP);
        expect(1, "selectedIndex");
        Emulator.press(Emulator.SOFT_RIGHT);
        Emulator.waitForState(4, 3000);
        assertNull(Emulator.get("GameScreen", "musicPlayer"), "the title keeps quiet with music off");
        // Record 0 of the slg store holds 12 bytes, and its first three are all 0, matching the
        // three switched-off flags.
        byte[] record = (byte[]) Emulator.call("GameScreen", "readRecord", "slg", 0);
        assertEquals(12, record.length);
        assertArrayEquals(new byte[] {0, 0, 0}, Arrays.copyOf(record, 3));
        // As at start: the constructor's loader reads record 0 back.
        Emulator.set("GameScreen", "battleScenesOn", true);
        Emulator.set("GameScreen", "musicOn", true);
        Emulator.set("GameScreen", "tutorialOn", true);
        // loadSettings must overwrite the flags just set to true, which shows the values come from
        // the record.
        invoke("loadSettings");
        assertFalse(flag("battleScenesOn") || flag("musicOn") || flag("tutorialOn"));
    }

    @Test
    @Order(7)
    void exitEndsTheFrameLoopAndTheMidlet() throws Exception {
        // The Class objects are held so static fields can still be read after the instance is
        // gone.
        Class<?> midlet = Emulator.game("GameMIDlet");
        Class<?> screen = Emulator.game("GameScreen");
        select(5);
        // The MIDlet may be gone before the key is let go, so the press keeps its display.
        org.microemu.DisplayAccess display = Emulator.display();
        display.keyPressed(Emulator.FIRE);
        Thread.sleep(80);
        display.keyReleased(Emulator.FIRE);
        // GameMIDlet.instance turning null marks the end of the game.
        Emulator.waitFor(() -> midlet.getField("instance").get(null) == null, 5000);
        // loopRunning is static, so it is read with get(null); false shows the frame loop stopped.
        java.lang.reflect.Field pending = screen.getDeclaredField("loopRunning");
        pending.setAccessible(true);
        assertFalse((Boolean) pending.get(null));
        // Finally, the emulator's current MIDlet must no longer be a GameMIDlet.
        Emulator.waitFor(() -> !midlet.isInstance(MIDletBridge.getCurrentMIDlet()), 5000);
    }
}
