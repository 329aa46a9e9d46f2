/*
 * Drives cursor movement, selection, walking, Wait, the system menu, a village visit and map
 * pickups on stage 0, in order on one shared map. reach() reads the game's range table, indexed
 * row then column, so reach()[y][x] is non-zero where the shown range covers tile (x, y).
 * stepAndWait places a unit, walks it one tile and ends its turn, which sets off whatever lies on
 * the tile it stops on. The tests check the results through Battle: slots, cursor cells, flags,
 * bit masks and the map message.
 */
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNotEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.Vector;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.MethodOrderer;
import org.junit.jupiter.api.Order;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.TestMethodOrder;

/** Stage 0 map: look around, move, wait, the objective, a visit and the pickups. */
@TestMethodOrder(MethodOrderer.OrderAnnotation.class)
class BattleMoveTest {
    @BeforeAll
    static void start() throws Exception {
        Battle.start();
    }

    static byte[][] reach() throws Exception {
        return (byte[][]) Emulator.get("Unit", "cachedTable");
    }

    /** Puts the unit on the cell, walks it to the next cell and lets it Wait there. */
    static void stepAndWait(int id, int x, int y, int toX, int toY) throws Exception {
        // Placing first fixes the start tile whatever earlier tests did; slot 2 is the menu shown
        // after the walk.
        Battle.place(id, x, y);
        Battle.cursorTo(x, y);
        Emulator.press(Emulator.FIRE);
        Battle.cursorTo(toX, toY);
        Emulator.press(Emulator.FIRE);
        Battle.waitSlot(2);
        Battle.choose(27);
    }

    @Test
    @Order(1)
    void cursorStepsRepeatsWithTheCameraShowsTheUnitJumpsToTheNextUnitAndShowsAnEnemyRange() throws Exception {
        Object aren = Battle.unit(0);
        assertEquals(3, Battle.cursor("gridX"));
        // The unit under the cursor is set as spare, which can trail the cursor by a frame, so the
        // test waits for it.
        Emulator.waitFor(() -> Emulator.get("Unit", "spare") == aren, 2000);
        assertTrue((Boolean) Emulator.get("GameScreen", "canInteract"), "bar shows the unit under the cursor");
        Emulator.press(Emulator.RIGHT);
        assertEquals(4, Battle.cursor("gridX"));
        assertFalse((Boolean) Emulator.get("GameScreen", "canInteract"), "bar shows the terrain");
        // Press and release are sent directly so the key stays held for 1.2 s; one press moves one
        // tile, so 7 or more means repeats fired.
        Emulator.display().keyPressed(Emulator.RIGHT);
        Thread.sleep(1200);
        Emulator.display().keyReleased(Emulator.RIGHT);
        Thread.sleep(200);
        assertTrue(Battle.cursor("gridX") >= 7, "held key repeats");
        int x = Battle.cursor("pixelX") + ((Number) Emulator.get("GameScreen", "originX")).intValue();
        // Pixel x plus the camera origin is the cursor's screen x; with 24-pixel tiles it must lie
        // within 0 to 176.
        assertTrue(x >= 0 && x + 24 <= 176, "the camera follows the cursor, drawn at " + x);

        Emulator.press(Emulator.STAR);
        Object next = Emulator.get("Unit", "spare");
        assertEquals(0, Battle.f(next, "variant"));
        assertEquals(Battle.f(next, "gridX"), Battle.cursor("gridX"));
        assertEquals(Battle.f(next, "gridY"), Battle.cursor("gridY"));

        Object bandit = Battle.unit(21);
        Battle.cursorTo(9, 8);
        Emulator.press(Emulator.FIRE);
        assertEquals(10, Battle.slot());
        // Selecting an enemy shows its reach without moving it: row 8 is covered at columns 9 and
        // 11.
        assertTrue(reach()[8][9] > 0 && reach()[8][11] > 0, "enemy reach shown");
        Emulator.press(Emulator.FIRE);
        assertEquals(0, Battle.slot());
        // A second FIRE closes the view, clearing the table and leaving the bandit on column 9.
        assertEquals(0, reach()[8][11]);
        assertEquals(9, Battle.f(bandit, "gridX"));
    }

    @Test
    @Order(2)
    void selectedUnitWalksToAReachableTileIgnoresOthersAndBackPutsItBack() throws Exception {
        Object aren = Battle.unit(0);
        Battle.cursorTo(3, 11);
        Emulator.press(Emulator.FIRE);
        assertEquals(10, Battle.slot());
        // From (3, 11), column 8 is five tiles away and in reach; column 9, six away, is not.
        assertTrue(reach()[11][8] > 0, "five tiles away is in reach");
        assertEquals(0, reach()[11][9], "six tiles away is not");
        Battle.cursorTo(9, 11);
        Emulator.press(Emulator.FIRE);
        assertEquals(10, Battle.slot(), "unreachable tile ignored");
        Battle.cursorTo(4, 12);
        Emulator.press(Emulator.FIRE);
        assertEquals(10, Battle.slot(), "occupied tile ignored");
        Battle.cursorTo(5, 11);
        Emulator.press(Emulator.FIRE);
        Battle.waitSlot(2);
        assertEquals(5, Battle.f(aren, "gridX"));
        // Back from the action menu returns Aren to (3, 11) in slot 10; a second back deselects
        // him, and he has not acted.
        Emulator.press(Emulator.SOFT_RIGHT);
        assertEquals(10, Battle.slot());
        assertEquals(3, Battle.f(aren, "gridX"));
        assertEquals(11, Battle.f(aren, "gridY"));
        Emulator.press(Emulator.SOFT_RIGHT);
        assertEquals(0, Battle.slot());
        assertFalse(Battle.acted(aren));
    }

    @Test
    @Order(3)
    void waitEndsTheUnitsActionAndTheSystemMenuShowsTheObjective() throws Exception {
        Object aren = Battle.unit(0);
        Battle.actionMenu(0);
        Battle.choose(27);
        assertEquals(0, Battle.slot());
        assertTrue(Battle.acted(aren));
        Emulator.press(Emulator.STAR);
        // STAR jumps to the next unit that has not acted, so it must not return Aren.
        assertNotEquals(aren, Emulator.get("Unit", "spare"), "next unit skips one that acted");

        Emulator.press(Emulator.SOFT_LEFT);
        assertEquals(1, Battle.slot());
        // Slot 1 is the system menu; entry 33 shows the objective, whose text must match string
        // 122.
        Battle.choose(33);
        assertTrue((Boolean) Emulator.get("GameScreen", "objectiveShowing"));
        assertEquals(Battle.plain(Battle.str(122)), Battle.join((String[]) Emulator.get("TextResources", "nameStrings")));
        Battle.waitReady();
    }

    @Test
    @Order(4)
    void visitingTheVillageTalksOnceThenItsPickupGoesToTheUnit() throws Exception {
        Object galen = Battle.unit(3);
        // Galen walks from (7, 5) to (7, 3) and visits with entry 23; the dialogue runs in slot
        // 19, spoken by unit 19.
        Battle.place(3, 7, 5);
        Battle.cursorTo(7, 5);
        Emulator.press(Emulator.FIRE);
        Battle.cursorTo(7, 3);
        Emulator.press(Emulator.FIRE);
        Battle.waitSlot(2);
        Battle.choose(23);
        assertEquals(19, Battle.slot());
        assertTrue(Battle.loaded());
        assertEquals(19, Battle.f(Emulator.get("Unit", "speaker"), "typeId"));
        // FIRE advances each line until the dialogue is unloaded.
        while (Battle.loaded()) {
            Emulator.press(Emulator.FIRE);
        }
        Battle.waitReady();
        assertTrue(Battle.acted(galen));
        // Bit 0 of claimedMask marks the visit as done, and the gift, item 25, is appended last to
        // Galen's list.
        assertEquals(1, ((Number) Emulator.get("ActionEvent", "claimedMask")).intValue() & 1);
        assertEquals(25, Battle.list(galen, "skills").lastElement()[0]);
        assertTrue(Battle.message().startsWith(Battle.plain(Battle.str(55) + Battle.str(166 + 25))));
    }

    @Test
    @Order(5)
    void pickupsPayMoneyOrGoToStorageAndAFullStorageLeavesThePickup() throws Exception {
        Object lina = Battle.unit(1);
        // With Lina holding three items and storage filled to 40, the pickup can go neither to her
        // nor to storage.
        for (int i = 0; i < 3; i++) {
            Battle.list(lina, "items").addElement(new byte[] {42, 1});
        }
        @SuppressWarnings("unchecked")
        Vector<byte[]> storage = (Vector<byte[]>) Emulator.get("Unit", "storageItems");
        while (storage.size() < 40) {
            storage.addElement(new byte[] {1, 50});
        }
        stepAndWait(1, 14, 12, 15, 12);
        Battle.waitReady();
        String full = (String) Emulator.call("TextResources", "getStringWithArg", 59, Battle.str(45));
        assertEquals(Battle.plain(full), Battle.message());
        // Bit 3 of usedMask staying clear means the pickup is still on its tile.
        assertEquals(0, ((Number) Emulator.get("ActionEvent", "usedMask")).intValue() & 8, "pickup stays");
        assertEquals(40, storage.size());

        // Only a storage place is freed and no new move is made: the game takes the pickup on its
        // own.
        storage.removeElementAt(0);
        Battle.waitReady();
        // ready() can already hold before the pickup runs, so a short pause and a second wait let
        // it finish.
        Thread.sleep(300);
        Battle.waitReady();
        assertEquals(8, ((Number) Emulator.get("ActionEvent", "usedMask")).intValue() & 8);
        assertEquals(3, Battle.list(lina, "items").size());
        boolean stored = false;
        for (byte[] e : storage) {
            // Item 52 in storage is the pickup, while Lina still holds her three.
            stored |= e[0] == 52;
        }
        assertTrue(stored, "item sent to storage");
        assertTrue(Battle.message().contains(Battle.plain(Battle.str(57))));

        int money = ((Number) Emulator.get("Unit", "budget")).intValue();
        // Brom steps onto the money pickup at (2, 3); the message puts 3000 between texts 55 and
        // 56 and the budget grows by the same amount.
        stepAndWait(2, 2, 4, 2, 3);
        String paid = Battle.plain(Battle.str(55) + "3000" + Battle.str(56));
        Emulator.waitFor(() -> paid.equals(Battle.message()), 5000);
        assertEquals(money + 3000, ((Number) Emulator.get("Unit", "budget")).intValue());
    }
}
