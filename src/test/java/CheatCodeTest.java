/*
 * Types the two key sequences on the running game and checks what they change: a flag and a longer
 * buy list in the camp shop, then markers and defeated enemies on the battle map. Test 1 goes from
 * the title to the camp shop; test 2 leaves the buy list test 1 opened, departs and plays into the
 * first battle, so they must run in Order. Before keys are pressed, the tests wait for idle, which
 * needs both the drawCommands and the effects vectors to be empty.
 */
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.Vector;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.MethodOrderer;
import org.junit.jupiter.api.Order;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.TestMethodOrder;

/**
 * The two key sequences of cheatCodes, typed where the code looks for them: up, right, down, left
 * twice in the camp shop menu; up, down, left, right twice, then down, up on the battle map.
 */
@TestMethodOrder(MethodOrderer.OrderAnnotation.class)
class CheatCodeTest {
    /**
     * Eight keys; Emulator.press sleeps 300 ms per key, so typing takes at least 2.4 seconds.
     */
    static final int[] SHOP = {Emulator.UP, Emulator.RIGHT, Emulator.DOWN, Emulator.LEFT, Emulator.UP, Emulator.RIGHT, Emulator.DOWN, Emulator.LEFT};
    /**
     * Ten keys, so at least 3 seconds of typing.
     */
    static final int[] BATTLE = {Emulator.UP, Emulator.DOWN, Emulator.LEFT, Emulator.RIGHT, Emulator.UP, Emulator.DOWN, Emulator.LEFT, Emulator.RIGHT, Emulator.DOWN, Emulator.UP};

    @BeforeAll
    static void start() throws Exception {
        Emulator.startToTitle();
    }

    static int num(String cls, String field) throws Exception {
        return ((Number) Emulator.get(cls, field)).intValue();
    }

    static void type(int[] keys) throws Exception {
        for (int k : keys) {
            Emulator.press(k);
        }
    }

    static boolean idle() throws Exception {
        return ((Vector<?>) Emulator.get("ActionEvent", "drawCommands")).isEmpty() && ((Vector<?>) Emulator.get("ActionEvent", "effects")).isEmpty();
    }

    /** The caption the last queued message shows. */
    static String caption() throws Exception {
        // Joins the lines of the current message so one contains check covers text split over
        // lines.
        return String.join(" ", (String[]) Emulator.get("TextResources", "extraStrings"));
    }

    static String string(int id) throws Exception {
        // Reads the raw array, spaces kept, unlike the getString calls in CampTest.
        return ((String[]) Emulator.get("TextResources", "strings"))[id];
    }

    static int countMarkers() throws Exception {
        int n = 0;
        for (Object c : (Vector<?>) Emulator.get("ActionEvent", "drawCommands")) {
            // A draw command counts as a marker when its first short is 3.
            n += ((short[]) c)[0] == 3 ? 1 : 0;
        }
        return n;
    }

    static int activeEnemies() throws Exception {
        int n = 0;
        for (Object u : (Vector<?>) Emulator.get("Unit", "allUnits")) {
            // Counts active units whose variant is 2, the side PhaseTest's activate calls enemies.
            n += (Boolean) Emulator.get(u, "active") && ((Number) Emulator.get(u, "variant")).intValue() == 2 ? 1 : 0;
        }
        return n;
    }

    @Test
    @Order(1)
    void shopCodeInTheCampShopMenuPutsTheFullListOnSale() throws Exception {
        // RIGHT moves to the second title entry and SOFT_LEFT chooses it.
        Emulator.press(Emulator.RIGHT);
        Emulator.press(Emulator.SOFT_LEFT);
        Emulator.waitForState(8, 3000);
        Emulator.press(Emulator.FIRE);
        Emulator.waitForState(7, 30000);
        // Both the hub screen and an empty queue are needed before the next keys count.
        Emulator.waitFor(() -> num("GameScreen", "menuType") == 1 && idle(), 10000);
        Emulator.press(Emulator.RIGHT);
        Emulator.press(Emulator.RIGHT);
        Emulator.press(Emulator.SOFT_LEFT);
        Emulator.waitFor(() -> num("GameScreen", "menuType") == 2, 3000);
        type(SHOP);
        // Polls for up to 3 seconds for the flag the shop sequence sets.
        Emulator.waitFor(() -> (Boolean) Emulator.get("GameScreen", "allowAll"), 3000);
        // The caption starts with string 93 and holds the first ten characters of string 95;
        // substring throws if string 95 is shorter.
        assertTrue(caption().startsWith(string(93).trim()) && caption().contains(string(95).substring(0, 10)), caption());
        Emulator.waitFor(CheatCodeTest::idle, 10000);
        // The cursor is back on entry 0, so SOFT_LEFT opens Buy.
        assertEquals(0, num("GameScreen", "selectedIndex"));
        Emulator.press(Emulator.SOFT_LEFT);
        Emulator.waitFor(() -> num("GameScreen", "menuType") == 5, 3000);
        Vector<?> list = (Vector<?>) Emulator.get("GameScreen", "itemList");
        // Fifteen entries instead of five, with code 8 first.
        assertEquals(15, list.size(), "the whole list, not the five of stage 0");
        assertEquals(8, ((byte[]) list.elementAt(0))[0]);
    }

    @Test
    @Order(2)
    void battleCodeActsOnlyOnceTheMapTakesInputThenDefeatsEveryEnemy() throws Exception {
        Emulator.press(Emulator.SOFT_RIGHT);
        Emulator.waitFor(() -> num("GameScreen", "menuType") == 2, 3000);
        // Two SOFT_RIGHT presses back out of the buy list and the shop menu to the hub.
        Emulator.press(Emulator.SOFT_RIGHT);
        Emulator.waitFor(() -> num("GameScreen", "menuType") == 1 && idle(), 5000);
        // Here the second hub button is chosen, not the shop's third.
        Emulator.press(Emulator.RIGHT);
        Emulator.press(Emulator.SOFT_LEFT);
        Emulator.waitForState(8, 3000);
        Emulator.press(Emulator.FIRE);
        Emulator.waitFor(() -> {
            if (Emulator.state() == 10) {
                // Screen 10 needs FIRE to go on; the loop presses it whenever it sees that state
                // until state 11 comes.
                Emulator.press(Emulator.FIRE);
            }
            return Emulator.state() == 11;
        }, 20000);
        // The opening script runs in sub-state -1: the code is not taken there.
        assertEquals(-1, num("Unit", "emptySlot"));
        type(BATTLE);
        // Typed during sub-state -1, the sequence shows no caption with string 94 and places no
        // markers.
        assertFalse(caption().contains(string(94)), caption());
        assertEquals(0, countMarkers());
        // Read the opening dialogue and tips until the map cursor is free (sub-state 0).
        Emulator.waitFor(() -> {
            // FIRE is pressed only while a dialogue is loaded, so no stray key moves the map
            // cursor.
            if ((Boolean) Emulator.get("Unit", "loaded")) {
                Emulator.press(Emulator.FIRE);
            }
            return num("Unit", "emptySlot") == 0 && (Boolean) Emulator.get("GameScreen", "battleActive")
                    && !(Boolean) Emulator.get("Unit", "loaded") && idle();
        }, 90000);
        // The count taken now must match the markers placed later.
        int enemies = activeEnemies();
        assertTrue(enemies > 0);
        type(BATTLE);
        Emulator.waitFor(() -> countMarkers() > 0, 3000);
        assertTrue(caption().startsWith(string(93).trim()) && caption().contains(string(94)), caption());
        // One marker for each active enemy.
        assertEquals(enemies, countMarkers());
        // A tip the cursor moves brought up is read first; then the markers fall on every enemy.
        Emulator.waitFor(() -> {
            if ((Boolean) Emulator.get("Unit", "loaded")) {
                Emulator.press(Emulator.FIRE);
            }
            return activeEnemies() == 0;
        }, 30000);
    }
}
