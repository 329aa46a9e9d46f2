import static org.junit.jupiter.api.Assertions.assertEquals;

import java.util.Random;
import java.util.Vector;
import java.util.concurrent.Callable;

/** Drives the battle map of stage 0 as a player does; reads units and state through the game. */
final class Battle {
    private Battle() {
    }

    /** A random source whose every draw is the same, so hits and criticals are known. */
    static final class Fixed extends Random {
        final int value;

        Fixed(int value) {
            this.value = value;
        }

        public int nextInt() {
            return value;
        }
    }

    /** Title, New Game, prologue, camp Depart, story and opening dialogue: the map with control. */
    static void start() throws Exception {
        CampTest.toCamp();
        Emulator.set("GameScreen", "tutorialOn", false); // the tips setting off
        Emulator.press(Emulator.RIGHT);
        Emulator.press(Emulator.FIRE);
        long end = System.currentTimeMillis() + 60000;
        while (!ready()) {
            int s = Emulator.state();
            if (s == 8 || s == 10 || s == 11 && loaded()) {
                Emulator.press(Emulator.FIRE);
            } else {
                Thread.sleep(100);
            }
            if (System.currentTimeMillis() > end) {
                throw new AssertionError("battle map not reached");
            }
        }
    }

    static boolean loaded() throws Exception {
        return (Boolean) Emulator.get("Unit", "loaded");
    }

    /** Player control on the map: no text, no event, no message running, no fight left to settle. */
    static boolean ready() throws Exception {
        return Emulator.state() == 11 && (Boolean) Emulator.get("GameScreen", "battleActive") && slot() == 0 && !loaded()
                && !(Boolean) Emulator.get("GameScreen", "objectiveShowing") && idle();
    }

    /** No event, draw command or message queued, and no fight waiting for its experience (the frame after the last strike). */
    static boolean idle() throws Exception {
        return size("activeEvents") + size("drawCommands") + size("effects") == 0 && !(Boolean) Emulator.get("ActionEvent", "inputLocked");
    }

    static void waitIdle() throws Exception {
        Emulator.waitFor(Battle::idle, 30000);
    }

    static int size(String field) throws Exception {
        return ((Vector<?>) Emulator.get("ActionEvent", field)).size();
    }

    static void waitReady() throws Exception {
        Emulator.waitFor(Battle::ready, 30000);
    }

    static int slot() throws Exception {
        return ((Number) Emulator.get("Unit", "emptySlot")).intValue();
    }

    /* Fields only: a method called often by reflection gets a generated accessor, which the
       emulator's class loader cannot load. */
    static Object unit(int id) throws Exception {
        for (Object u : (Vector<?>) Emulator.get("Unit", "allUnits")) {
            if (f(u, "typeId") == id) {
                return u;
            }
        }
        return null;
    }

    static int f(Object unit, String field) throws Exception {
        return ((Number) Emulator.get(unit, field)).intValue();
    }

    static void set(Object unit, String field, Object value) throws Exception {
        java.lang.reflect.Field fl = unit.getClass().getDeclaredField(field);
        fl.setAccessible(true);
        fl.set(unit, value);
    }

    static void place(int id, int x, int y) throws Exception {
        Object u = unit(id);
        set(u, "gridX", (byte) x);
        set(u, "gridY", (byte) y);
        set(u, "pixelX", x * 24);
        set(u, "pixelY", y * 24);
    }

    /** Flag 7 (bit 6): the unit has acted this turn. */
    static boolean acted(Object unit) throws Exception {
        return (f(unit, "flags") & 64) != 0;
    }

    @SuppressWarnings("unchecked")
    static Vector<byte[]> list(Object unit, String field) throws Exception {
        return (Vector<byte[]>) Emulator.get(unit, field);
    }

    static int cursor(String axis) throws Exception {
        return f(Emulator.get("Unit", "player"), axis);
    }

    /** Moves the map cursor with the arrow keys. */
    static void cursorTo(int x, int y) throws Exception {
        for (int i = 0; i < 40 && cursor("gridX") != x; i++) {
            Emulator.press(cursor("gridX") < x ? Emulator.RIGHT : Emulator.LEFT);
        }
        for (int i = 0; i < 40 && cursor("gridY") != y; i++) {
            Emulator.press(cursor("gridY") < y ? Emulator.DOWN : Emulator.UP);
        }
        assertEquals(x + "," + y, cursor("gridX") + "," + cursor("gridY"), "cursor, in state " + Emulator.state() + "/" + slot());
    }

    static String str(int id) throws Exception {
        return ((String[]) Emulator.get("TextResources", "strings"))[id];
    }

    /** Steps the open menu down to the entry with text id, then confirms it. */
    static void choose(int id) throws Exception {
        String[] items = (String[]) Emulator.get("GameScreen", "menuItems");
        for (int i = 0; i < items.length && !items[index()].equals(str(id)); i++) {
            Emulator.press(Emulator.DOWN);
        }
        assertEquals(str(id), items[index()]);
        Emulator.press(Emulator.FIRE);
    }

    static int index() throws Exception {
        return ((Number) Emulator.get("GameScreen", "selectedIndex")).intValue();
    }

    /** Cursor onto the unit, select it and open its action menu on its own tile. */
    static void actionMenu(int id) throws Exception {
        Object u = unit(id);
        cursorTo(f(u, "gridX"), f(u, "gridY"));
        Emulator.waitFor(() -> Emulator.get("Unit", "spare") == u && (Boolean) Emulator.get("GameScreen", "canInteract"), 3000);
        Emulator.press(Emulator.FIRE);
        assertEquals(10, slot());
        Emulator.press(Emulator.FIRE);
        assertEquals(2, slot());
    }

    /** The text of the last map message, without its line breaks. */
    static String message() throws Exception {
        return join((String[]) Emulator.get("TextResources", "extraStrings"));
    }

    static String join(String[] lines) {
        StringBuilder b = new StringBuilder();
        for (String l : lines) {
            b.append(l);
        }
        return b.toString().replaceAll("\\s", "");
    }

    static String plain(String s) {
        return s.replaceAll("\\s", "");
    }

    static void waitSlot(final int slot) throws Exception {
        Emulator.waitFor(new Callable<Boolean>() {
            public Boolean call() throws Exception {
                return slot() == slot;
            }
        }, 15000);
    }
}
