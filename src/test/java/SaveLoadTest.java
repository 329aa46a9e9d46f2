/*
 * Plays a save into a slot from the battle system menu, a quit to the title, and two loads, one
 * from the title and one from the battle menu, and checks that each load gives back the saved game
 * byte for byte. The tests run in their @Order sequence on one live game: the first stores record
 * 2 in saved, and the last two compare the reloaded game's saveState output against it. Game
 * fields are read and written by class and field name through Emulator, and methods of
 * GameMIDlet.instance are reached by reflection through callOn.
 */
import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.lang.reflect.Method;
import java.util.Vector;
import java.util.concurrent.Callable;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.MethodOrderer;
import org.junit.jupiter.api.Order;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.TestMethodOrder;

/** Jobs 31 (save), 32 (quit to the title) and 4 (load), played through the battle system menu. */
@TestMethodOrder(MethodOrderer.OrderAnnotation.class)
class SaveLoadTest {
    /**
     * Bytes of record 2 read right after the save; both load tests expect saveState to return
     * exactly these bytes, so they depend on the first test having run.
     */
    static byte[] saved;

    /**
     * Reaches the camp through CampTest, then presses right and fire and waits for state 8, so
     * every test starts on a map that accepts input.
     */
    @BeforeAll
    static void startToMap() throws Exception {
        CampTest.toCamp();
        Emulator.press(Emulator.RIGHT);
        Emulator.press(Emulator.FIRE);
        Emulator.waitForState(8, 5000);
        // Each fire press may close a dialogue or a tip; the bound of 120 presses ends the loop in
        // a stuck game, and the assertion after it then fails.
        for (int i = 0; i < 120 && !(inControl() && settled()); i++) {
            Emulator.press(Emulator.FIRE);
        }
        assertTrue(inControl());
    }

    /**
     * Player control means state 11, a battle active, Unit.loaded not true and Unit.emptySlot 0;
     * Boolean.TRUE.equals counts a null field as false instead of throwing.
     */
    static boolean inControl() throws Exception {
        return Emulator.state() == 11 && Boolean.TRUE.equals(Emulator.get("GameScreen", "battleActive"))
                && !Boolean.TRUE.equals(Emulator.get("Unit", "loaded")) && num("Unit", "emptySlot") == 0;
    }

    /** True when the map stays under player control for a while (no tip pops up). */
    static boolean settled() throws Exception {
        if (!inControl()) {
            return false;
        }
        // Checking again 1.5 s later catches a tip that opens just after control first returns.
        Thread.sleep(1500);
        return inControl();
    }

    /**
     * Unboxes any numeric field type, byte, short or int, so the tests compare against plain int
     * literals.
     */
    static int num(String cls, String field) throws Exception {
        return ((Number) Emulator.get(cls, field)).intValue();
    }

    static Object screen() throws Exception {
        return Emulator.get("GameMIDlet", "instance");
    }

    /**
     * Invokes the first public method with this name and argument count on the running instance;
     * overloads of the same arity are not told apart by type, and no match throws
     * NoSuchMethodException.
     */
    static Object callOn(String method, Object... args) throws Exception {
        for (Method m : screen().getClass().getMethods()) {
            if (m.getName().equals(method) && m.getParameterTypes().length == args.length) {
                return m.invoke(screen(), args);
            }
        }
        throw new NoSuchMethodException(method);
    }

    /**
     * Reads a record of the store named slg; in these tests record 0 holds the slot summary and
     * record 2 the game saved in slot 1.
     */
    static byte[] record(int id) throws Exception {
        return (byte[]) Emulator.call("GameScreen", "readRecord", "slg", id);
    }

    /** Opens the battle system menu and confirms the entry showing string textId. */
    static void systemMenu(int textId) throws Exception {
        Emulator.press(Emulator.SOFT_LEFT);
        // The menu on the map is expected to set emptySlot 1, the same value assertRestored checks
        // after soft-left.
        assertEquals(1, num("Unit", "emptySlot"));
        String label = (String) Emulator.call("TextResources", "getString", textId);
        String[] items = (String[]) Emulator.get("GameScreen", "menuItems");
        // Presses down until the highlighted entry equals the label, at most items.length times; a
        // label never reached then fails the next assertion.
        for (int i = 0; i < items.length && !items[num("GameScreen", "selectedIndex")].equals(label); i++) {
            Emulator.press(Emulator.DOWN);
        }
        assertEquals(label, items[num("GameScreen", "selectedIndex")]);
        Emulator.press(Emulator.FIRE);
    }

    static void waitForControl() throws Exception {
        Emulator.waitFor(SaveLoadTest::inControl, 10000);
    }

    static void spoilLiveGame() throws Exception {
        // Changes budget, turn, claimed mask, storage, the first unit's items and level, and drops
        // the last unit, so a load that left any of these live values in place would give
        // saveState bytes different from saved.
        Emulator.set("Unit", "budget", num("Unit", "budget") + 777);
        Emulator.set("GameScreen", "turnNumber", (byte) 9);
        Emulator.set("ActionEvent", "claimedMask", 0x5a5a);
        ((Vector<?>) Emulator.get("Unit", "storageItems")).removeAllElements();
        Vector<?> units = (Vector<?>) Emulator.get("Unit", "allUnits");
        if (!units.isEmpty()) {
            ((Vector<?>) Emulator.get(units.elementAt(0), "items")).removeAllElements();
            // level is written through Java reflection on the element's public field.
            units.elementAt(0).getClass().getField("level").setByte(units.elementAt(0), (byte) 20);
            units.removeElementAt(units.size() - 1);
        }
    }

    /** The game after a load writes the very bytes of the record it was loaded from. */
    static void assertRestored() throws Exception {
        waitForControl();
        // turnNumber was spoiled to 9 beforehand, so turn 1 here shows that it came from the
        // record.
        assertEquals(0, num("GameScreen", "campStage"));
        assertEquals(1, num("GameScreen", "turnNumber"));
        assertArrayEquals(saved, (byte[]) callOn("saveState"));
        // Soft-left opens the menu (emptySlot 1) and soft-right closes it (0), which shows the
        // restored map takes input again.
        Emulator.press(Emulator.SOFT_LEFT);
        assertEquals(1, num("Unit", "emptySlot"));
        Emulator.press(Emulator.SOFT_RIGHT);
        assertEquals(0, num("Unit", "emptySlot"));
    }

    @Test
    @Order(1)
    void saveWritesThePickedSlotAndItsSummary() throws Exception {
        // The game as serialized just before saving; the record written must equal it byte for
        // byte.
        byte[] before = (byte[]) callOn("saveState");
        systemMenu(1);
        Emulator.waitForState(22, 3000);
        assertEquals(0, ((byte[][]) Emulator.get("GameScreen", "saveSlotInfo"))[1][0]);
        // Right moves to slot 1, which selectedIndex confirms later; fire is held with keyPressed
        // so that state 20 and its progress bar can be sampled before the key is released.
        Emulator.press(Emulator.RIGHT);
        Emulator.display().keyPressed(Emulator.FIRE);
        Emulator.waitForState(20, 3000);
        // The progress bar's frame (colour 0x6ecc) is painted left of the 100 px bar.
        assertEquals(0x6ecc, Emulator.band(122, 1)[37]);
        Emulator.display().keyReleased(Emulator.FIRE);
        // The save counts as finished once state 22 is back and slot 1's first summary byte has
        // changed from 0 to 1.
        Emulator.waitFor(new Callable<Boolean>() {
            public Boolean call() throws Exception {
                return Emulator.state() == 22 && ((byte[][]) Emulator.get("GameScreen", "saveSlotInfo"))[1][0] == 1;
            }
        }, 5000);
        assertEquals(1, num("GameScreen", "selectedIndex"));
        saved = record(2);
        assertArrayEquals(before, saved);
        byte[] summary = record(0);
        // copyOfRange(summary, 3, 12) takes the nine bytes at offsets 3 to 11; only those at
        // offsets 6 and 8 must be 1.
        assertArrayEquals(new byte[] {0, 0, 0, 1, 0, 1, 0, 0, 0}, java.util.Arrays.copyOfRange(summary, 3, 12));
        Emulator.press(Emulator.SOFT_RIGHT);
        Emulator.waitForState(11, 3000);
        assertEquals(0, num("Unit", "emptySlot"));
    }

    @Test
    @Order(2)
    void quitAsksFirstThenGoesToTheTitle() throws Exception {
        // Text 22 is the quit entry; choosing it gives emptySlot 9, and soft-right cancels back to
        // the open menu (emptySlot 1) without leaving state 11.
        systemMenu(22);
        assertEquals(9, num("Unit", "emptySlot"));
        Emulator.press(Emulator.SOFT_RIGHT);
        assertEquals(11, Emulator.state());
        assertEquals(1, num("Unit", "emptySlot"));
        // Closes the menu, reopens quit and confirms with fire this time; the title, state 4, must
        // come with no units left.
        Emulator.press(Emulator.SOFT_RIGHT);
        systemMenu(22);
        Emulator.press(Emulator.FIRE);
        Emulator.waitForState(4, 5000);
        assertEquals(0, ((Vector<?>) Emulator.get("Unit", "allUnits")).size());
    }

    @Test
    @Order(3)
    void loadFromTheTitleRestoresTheSavedGame() throws Exception {
        // A restart: the slot summary comes back from record 0 as the game's start reads it.
        byte[][] slots = (byte[][]) Emulator.get("GameScreen", "saveSlotInfo");
        // Clearing slot 1's summary and calling loadSettings must reread 1, 0, 1 from the stored
        // record.
        slots[1] = new byte[3];
        callOn("loadSettings");
        assertArrayEquals(new byte[] {1, 0, 1}, slots[1]);
        // Spoiling the game and moving campStage to 3 means only a successful load can give back
        // stage 0 and the saved bytes.
        spoilLiveGame();
        Emulator.set("GameScreen", "campStage", (byte) 3);
        // Text 2 is the load entry, first on the title menu and also chosen from the battle menu
        // in the last test.
        assertEquals((String) Emulator.call("TextResources", "getString", 2),
                ((String[]) Emulator.get("GameScreen", "menuItems"))[0]);
        Emulator.press(Emulator.FIRE);
        Emulator.waitForState(23, 3000);
        Emulator.press(Emulator.RIGHT);
        Emulator.press(Emulator.FIRE);
        Emulator.waitForState(11, 8000);
        assertRestored();
    }

    @Test
    @Order(4)
    void loadFromTheBattleMenuRefusesAnEmptySlot() throws Exception {
        spoilLiveGame();
        systemMenu(2);
        Emulator.waitForState(23, 3000);
        // Fire on the starting slot, never saved, must leave state 23 unchanged; only after right
        // to slot 1 does the load go ahead.
        Emulator.press(Emulator.FIRE);
        assertEquals(23, Emulator.state());
        Emulator.press(Emulator.RIGHT);
        Emulator.press(Emulator.FIRE);
        Emulator.waitForState(11, 8000);
        assertRestored();
    }
}
