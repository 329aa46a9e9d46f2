/*
 * Drives the camp's shop screens with key presses on the running game, then checks the game's
 * static fields and texts. One shared setup reaches the camp hub once, and every test starts again
 * from the hub through shop or riderMenu. The tests depend on running in their Order and on the
 * state each one leaves behind, such as the rider's weapon list, his weapon and the budget.
 * storage refills the game's own storage vector in place, so the vector it returns shows every
 * later purchase, sale, equip and unequip.
 */
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.Vector;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.MethodOrderer;
import org.junit.jupiter.api.Order;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.TestMethodOrder;

/** The camp's shop jobs (buy, sell, equip, unequip), played with keys from the camp hub. */
@TestMethodOrder(MethodOrderer.OrderAnnotation.class)
class CampTest {
    /**
     * Unit id the equip grid must reach after two LEFT presses from its start; the tests change
     * this unit's weapon and item vectors.
     */
    static final int RIDER = 3;

    /**
     * Runs once for the class, so all tests share one emulator and one game; later tests carry on
     * from where earlier ones stopped.
     */
    @BeforeAll
    static void start() throws Exception {
        toCamp();
    }

    /** New Game (second title entry), skip the prologue, wait for the camp hub. */
    static void toCamp() throws Exception {
        // Returns only once the title menu is up, so the keys below reach the title menu.
        Emulator.startToTitle();
        // RIGHT then FIRE picks the second title entry.
        Emulator.press(Emulator.RIGHT);
        Emulator.press(Emulator.FIRE);
        // The press before the wait for state 8 skips the prologue text; the camp screens then run
        // in state 7, which can take up to 20 seconds to reach.
        Emulator.waitForState(8, 10000);
        Emulator.press(Emulator.FIRE);
        Emulator.waitForState(7, 20000);
        waitMenu(1);
    }

    static int num(String cls, String field) throws Exception {
        // Number covers byte, short and int fields alike, so callers always compare plain ints.
        return ((Number) Emulator.get(cls, field)).intValue();
    }

    static int num(Object target, String field) throws Exception {
        return ((Number) Emulator.get(target, field)).intValue();
    }

    static void waitMenu(int screen) throws Exception {
        // Requires both the screen number and top-level state 7, and polls for up to 10 seconds; a
        // RuntimeException while the fields are read counts as not yet.
        Emulator.waitFor(() -> num("GameScreen", "menuType") == screen && Emulator.state() == 7, 10000);
    }

    /** Presses a key and waits for the camp screen it leads to. */
    static void key(int keyCode, int screen) throws Exception {
        Emulator.press(keyCode);
        waitMenu(screen);
    }

    /** Moves a list cursor down to the given entry (a press may first scroll a long text). */
    static void select(int entry) throws Exception {
        // At most 8 presses, and none if the cursor already sits on the entry; the assert then
        // fails if 8 were not enough.
        for (int i = 0; i < 8 && num("GameScreen", "selectedIndex") != entry; i++) {
            Emulator.press(Emulator.DOWN);
        }
        assertEquals(entry, num("GameScreen", "selectedIndex"));
    }

    /** Backs out to the camp hub. */
    static void hub() throws Exception {
        // Presses nothing when already at the hub; otherwise backs out one screen per press, at
        // most 8 times.
        for (int i = 0; i < 8 && num("GameScreen", "menuType") != 1; i++) {
            Emulator.press(Emulator.SOFT_RIGHT);
        }
        waitMenu(1);
    }

    /** Hub -> shop menu (third button) -> the given shop entry. */
    static void shop(int entry) throws Exception {
        hub();
        // Two RIGHT presses move the hub cursor from its first button to the third.
        Emulator.press(Emulator.RIGHT);
        Emulator.press(Emulator.RIGHT);
        key(Emulator.SOFT_LEFT, 2);
        select(entry);
        // This press opens the entry without waiting, so each caller waits for the screen it
        // expects: 5 for buy, 6 for sell, 7 for the grid, or 2 when the shop refuses.
        Emulator.press(Emulator.SOFT_LEFT);
    }

    /** The text panel's lines joined, without blanks (wrapping drops them). */
    static String panel() throws Exception {
        StringBuffer b = new StringBuffer();
        for (String line : (String[]) Emulator.get("TextResources", "nameStrings")) {
            b.append(line);
        }
        // Removing spaces lets contains match a phrase that the wrap split over two lines.
        return b.toString().replace(" ", "");
    }

    static String text(int id) throws Exception {
        // Stripped the same way as panel so the two can be compared with contains.
        return ((String) Emulator.call("TextResources", "getString", id)).replace(" ", "");
    }

    static String full() throws Exception {
        // String 59 filled with string 45 as its argument: the refusal text both 40-item tests
        // look for.
        return ((String) Emulator.call("TextResources", "getStringWithArg", 59, Emulator.call("TextResources", "getString", 45))).replace(" ", "");
    }

    @SuppressWarnings("unchecked")
    static Vector<Object> storage(int... codes) throws Exception {
        // The game's own vector is emptied and refilled, not replaced, so the reference returned
        // stays the one the game changes.
        Vector<Object> shop = (Vector<Object>) Emulator.get("Unit", "storageItems");
        shop.removeAllElements();
        for (int code : codes) {
            // Each entry is two bytes, the item code first; the code goes through a byte cast.
            shop.addElement(new byte[] {(byte) code, 3});
        }
        return shop;
    }

    static Object unit(int id) throws Exception {
        return Emulator.call("Unit", "findById", id);
    }

    @SuppressWarnings("unchecked")
    static Vector<byte[]> list(Object unit, String field) throws Exception {
        // Returns the unit's live vector, so adding or removing entries here changes the unit
        // inside the game.
        return (Vector<byte[]>) Emulator.get(unit, field);
    }

    /** Hub -> shop -> Equip -> the rider on the camp grid -> his equipment menu. */
    static void riderMenu() throws Exception {
        shop(2);
        // Shop entry 2 leads to the unit grid, screen 7.
        waitMenu(7);
        Emulator.press(Emulator.LEFT);
        Emulator.press(Emulator.LEFT);
        assertEquals(RIDER, num("GameScreen", "campUnitId"));
        // Opens the rider's equipment menu, screen 10; its entry 0 equips from storage and entry 1
        // unequips.
        key(Emulator.SOFT_LEFT, 10);
    }

    @Test
    @Order(1)
    void buyShowsTheStageListAndPaysForTheItemIntoStorage() throws Exception {
        // Emptied first so that exactly one entry is present after the purchase.
        Vector<Object> shop = storage();
        shop(0);
        waitMenu(5);
        Vector<?> list = (Vector<?>) Emulator.get("GameScreen", "itemList");
        // Item codes of the stage 0 buy list, in list order.
        int[] stage0 = {41, 1, 10, 16, 22};
        assertEquals(stage0.length, list.size());
        for (int i = 0; i < stage0.length; i++) {
            assertEquals(stage0[i], ((byte[]) list.elementAt(i))[0]);
        }
        // The description of an item is text 222 plus its code, so the first entry, 41, shows text
        // 263.
        assertTrue(panel().contains(text(222 + 41)), "description of the first entry");
        select(1);
        int money = num("Unit", "budget");
        // Budget and price are both read before confirming, so the later assert checks an exact
        // deduction.
        int price = ((Number) Emulator.call("Unit", "getPrice", (byte) 1)).intValue();
        key(Emulator.SOFT_LEFT, 8);
        // The confirmation screen 8 shows the price followed by text 102.
        assertTrue(panel().contains(price + text(102)), panel());
        key(Emulator.SOFT_LEFT, 5);
        assertEquals(money - price, num("Unit", "budget"));
        assertEquals(1, shop.size());
        assertEquals(1, ((byte[]) shop.elementAt(0))[0]);
    }

    @Test
    @Order(2)
    void buyIsRefusedWhenMoneyIsShort() throws Exception {
        shop(0);
        waitMenu(5);
        // A budget of 10 is set below the price of entry 0, the cursor's position after the list
        // opens.
        Emulator.set("Unit", "budget", 10);
        // The key is refused on screen 5 itself: no confirmation screen follows.
        key(Emulator.SOFT_LEFT, 5);
        assertTrue(panel().contains(text(101)), panel());
        assertEquals(10, num("Unit", "budget"));
        // Reached only if the refusal left the budget unchanged; it gives the later tests a budget
        // of 3000.
        Emulator.set("Unit", "budget", 3000);
    }

    @Test
    @Order(3)
    void buyIsRefusedWhenStorageHolds40() throws Exception {
        int[] codes = new int[40];
        java.util.Arrays.fill(codes, 41);
        // Forty entries of code 41 fill storage before the shop is entered.
        Vector<Object> shop = storage(codes);
        int money = num("Unit", "budget");
        shop(0);
        // With storage full, choosing Buy stays on the shop menu, screen 2, and shows the refusal
        // there.
        waitMenu(2);
        assertTrue(panel().contains(full()), panel());
        // Down to 39 entries the buy list opens; refilling to 40 before the next key checks the
        // refusal from inside the list as well.
        storage(java.util.Arrays.copyOf(codes, 39));
        key(Emulator.SOFT_LEFT, 5);
        storage(codes);
        key(Emulator.SOFT_LEFT, 5);
        assertTrue(panel().contains(full()), panel());
        assertEquals(money, num("Unit", "budget"));
        assertEquals(40, shop.size());
    }

    @Test
    @Order(4)
    void sellGivesHalfThePriceAndEmptyStorageShowsItsMessage() throws Exception {
        // One entry of item code 1, the only thing to sell.
        Vector<Object> shop = storage(1);
        int money = num("Unit", "budget");
        shop(1);
        waitMenu(6);
        key(Emulator.SOFT_LEFT, 8);
        // Selling asks first: text 103 on confirmation screen 8.
        assertTrue(panel().contains(text(103)), panel());
        key(Emulator.SOFT_LEFT, 6);
        int price = ((Number) Emulator.call("Unit", "getPrice", (byte) 1)).intValue();
        // The payout is half the price with integer division, so a price of 75 would pay 37.
        assertEquals(money + price / 2, num("Unit", "budget"));
        assertEquals(0, shop.size());
        // Storage is now empty, so text 106 appears right after the sale.
        assertTrue(panel().contains(text(106)), panel());
        shop(1);
        waitMenu(2);
        // Reopening Sell with empty storage stays on the shop menu with the same text.
        assertTrue(panel().contains(text(106)), panel());
    }

    @Test
    @Order(5)
    void campGridSkipsUnitsTheStageDoesNotOffer() throws Exception {
        shop(2);
        waitMenu(7);
        // The grid cursor starts on unit 0.
        assertEquals(0, num("GameScreen", "campUnitId"));
        Emulator.press(Emulator.RIGHT);
        Emulator.press(Emulator.RIGHT);
        assertEquals(RIDER, num("GameScreen", "campUnitId"), "unit 4 is not in the party");
        // Two more RIGHT presses lead back to unit 0.
        Emulator.press(Emulator.RIGHT);
        Emulator.press(Emulator.RIGHT);
        assertEquals(0, num("GameScreen", "campUnitId"));
        Object rider = unit(RIDER);
        // typeId is private, so it is written through reflection on the rider object found before
        // the change.
        java.lang.reflect.Field type = rider.getClass().getDeclaredField("typeId");
        type.setAccessible(true);
        type.setByte(rider, (byte) 5);
        Emulator.press(Emulator.DOWN);
        assertEquals(5, num("GameScreen", "campUnitId"), "second row holds unit 5");
        Emulator.press(Emulator.UP);
        // Setting the stage to 1 makes the same DOWN press leave the cursor on 0.
        Emulator.set("GameScreen", "campStage", (byte) 1);
        Emulator.press(Emulator.DOWN);
        assertEquals(0, num("GameScreen", "campUnitId"), "stage 1 does not offer unit 5");
        Emulator.set("GameScreen", "campStage", (byte) 0);
        // The stage and typeId are restored so the later tests find the rider as id 3 again; a
        // failed assert above skips this.
        type.setByte(rider, (byte) RIDER);
    }

    @Test
    @Order(6)
    void unequipPutsTheWeaponIntoStorage() throws Exception {
        // Emptied so the unequipped weapon becomes storage entry 0.
        Vector<Object> shop = storage();
        Object rider = unit(RIDER);
        riderMenu();
        select(1);
        // Entry 1 leads to screen 12, and confirming there shows text 107 with text 45 filled in
        // on screen 8.
        key(Emulator.SOFT_LEFT, 12);
        key(Emulator.SOFT_LEFT, 8);
        assertTrue(panel().contains(((String) Emulator.call("TextResources", "getStringWithArg", 107, Emulator.call("TextResources", "getString", 45))).replace(" ", "")), panel());
        key(Emulator.SOFT_LEFT, 11);
        assertEquals(0, list(rider, "skills").size());
        assertEquals(10, ((byte[]) shop.elementAt(0))[0]);
        // After the rider's only weapon, code 10, leaves, weaponId drops to 0.
        assertEquals(0, num(rider, "weaponId"));
    }

    @Test
    @Order(7)
    void equipGivesTheStoredWeaponAndRepicksTheBest() throws Exception {
        Object rider = unit(RIDER);
        // Puts back the weapon the previous test unequipped.
        Vector<Object> shop = storage(10);
        riderMenu();
        key(Emulator.SOFT_LEFT, 11);
        key(Emulator.SOFT_LEFT, 8);
        // The confirmation on screen 8 reads text 110, the unit's name and a question mark.
        assertTrue(panel().contains(text(110) + Emulator.get(rider, "name") + "?"), panel());
        key(Emulator.SOFT_LEFT, 12);
        assertEquals(0, shop.size());
        assertEquals(10, list(rider, "skills").elementAt(0)[0]);
        // weaponId is set from the equipped list again, not left at 0.
        assertEquals(10, num(rider, "weaponId"));
    }

    @Test
    @Order(8)
    void equipKeepsToThreeWeaponsAndThreeItems() throws Exception {
        Object rider = unit(RIDER);
        Vector<byte[]> weapons = list(rider, "skills");
        Vector<byte[]> items = list(rider, "items");
        weapons.addElement(new byte[] {1, 3});
        // With these two the rider holds three weapons: 10, 1 and 16.
        weapons.addElement(new byte[] {16, 3});
        Vector<Object> shop = storage(22, 41);
        riderMenu();
        key(Emulator.SOFT_LEFT, 11);
        // The second press tries to equip entry 0, code 22, and stays on screen 11 with text 108.
        key(Emulator.SOFT_LEFT, 11);
        assertTrue(panel().contains(text(108)), panel());
        // Back to one weapon, while three items below fill the item limit.
        weapons.setSize(1);
        for (int i = 0; i < 3; i++) {
            items.addElement(new byte[] {41, 3});
        }
        // Entry 1 is code 41, which the full item list refuses with text 109.
        select(1);
        key(Emulator.SOFT_LEFT, 11);
        assertTrue(panel().contains(text(109)), panel());
        assertEquals(2, shop.size());
        assertEquals(1, weapons.size());
        // Cleared so later tests start with no items; storage keeps both entries until the next
        // storage call.
        items.removeAllElements();
    }

    @Test
    @Order(9)
    void equipAndUnequipShowTheirMessageWhenThereIsNothingToMove() throws Exception {
        Object rider = unit(RIDER);
        Vector<byte[]> weapons = list(rider, "skills");
        // Kept so the weapon can be put back at the end.
        byte[] lance = weapons.elementAt(0);
        storage();
        riderMenu();
        // Equip with empty storage stays on screen 10 and shows text 106.
        key(Emulator.SOFT_LEFT, 10);
        assertTrue(panel().contains(text(106)), panel());
        weapons.removeAllElements();
        select(1);
        key(Emulator.SOFT_LEFT, 10);
        // Unequip with no weapons shows the unit's name before the same text.
        assertTrue(panel().contains(Emulator.get(rider, "name") + text(106)), panel());
        // Restores the single weapon that the next test unequips.
        weapons.addElement(lance);
    }

    @Test
    @Order(10)
    void unequipIsRefusedWhenStorageHolds40() throws Exception {
        int[] codes = new int[40];
        java.util.Arrays.fill(codes, 41);
        Vector<Object> shop = storage(codes);
        riderMenu();
        select(1);
        // The second press is refused while storage holds 40, so the screen stays at 12 and the
        // weapon stays with the rider.
        key(Emulator.SOFT_LEFT, 12);
        key(Emulator.SOFT_LEFT, 12);
        assertTrue(panel().contains(full()), panel());
        assertEquals(1, list(unit(RIDER), "skills").size());
        assertEquals(40, shop.size());
        // Leaves storage empty once the asserts have passed.
        storage();
    }
}
