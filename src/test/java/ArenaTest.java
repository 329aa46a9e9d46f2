import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.Vector;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.MethodOrderer;
import org.junit.jupiter.api.Order;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.TestMethodOrder;

/** The camp arena: pick a fighter, read the match card, pay the fee, watch the fight, get the prize. */
@TestMethodOrder(MethodOrderer.OrderAnnotation.class)
class ArenaTest {
    @BeforeAll
    static void start() throws Exception {
        CampTest.toCamp();
    }

    static int budget() throws Exception {
        return CampTest.num("Unit", "budget");
    }

    /** Hub -> arena (first button) -> LEFT on the grid until the cursor is on the unit -> fire. */
    static void pick(int unit) throws Exception {
        CampTest.hub();
        CampTest.key(Emulator.SOFT_LEFT, 13);
        for (int i = 0; i < 6 && CampTest.num("GameScreen", "campUnitId") != unit; i++) {
            Emulator.press(Emulator.LEFT);
        }
        assertEquals(unit, CampTest.num("GameScreen", "campUnitId"));
        Emulator.press(Emulator.SOFT_LEFT);
    }

    /** From the match card: the third entry (fight). */
    static void fight() throws Exception {
        CampTest.waitMenu(3);
        CampTest.select(2);
        Emulator.press(Emulator.SOFT_LEFT);
    }

    static void setByte(Object unit, String field, int value) throws Exception {
        java.lang.reflect.Field f = unit.getClass().getDeclaredField(field);
        f.setAccessible(true);
        f.setByte(unit, (byte) value);
    }

    /** Waits out the battle scene until the camp shows the result (screen 15). */
    static void result() throws Exception {
        Emulator.waitForState(12, 20000);
        assertTrue(((Vector<?>) Emulator.get("ActionEvent", "activeEvents")).size() > 0, "strikes queued");
        // The host paints the scene; its effects advance as they are drawn, so a drawing fault
        // keeps the scene from ending.
        Emulator.waitFor(() -> Emulator.state() == 7 && CampTest.num("GameScreen", "menuType") == 15, 60000);
    }

    @Test
    @Order(1)
    void fightTakesTheFeeCountsUpThePrizeAndHealsTheFighter() throws Exception {
        Object hero = CampTest.unit(0);
        int maxHp = CampTest.num(hero, "maxHitPoints");
        setByte(hero, "hitPoints", maxHp - 5);
        pick(0);
        CampTest.waitMenu(3);
        Object opponent = Emulator.get("Unit", "lastGenerated");
        int fee = CampTest.num("Unit", "minCost");
        int prize = CampTest.num("Unit", "maxCost");
        assertEquals(1100, fee);
        String card = CampTest.panel();
        assertTrue(card.contains(((String) Emulator.get(opponent, "name")).replace(" ", "")) && card.contains(fee + "") && card.contains(prize + ""), card);
        setByte(opponent, "weaponId", 0); // the opponent cannot strike: the fighter survives
        int money = budget();
        fight();
        result();
        assertTrue(CampTest.panel().contains(CampTest.text(87) + prize), CampTest.panel());
        assertEquals(money - fee + prize, CampTest.num("Unit", "turnCounter"));
        int seen = budget();
        assertTrue(seen < money - fee + prize, "counting up from " + seen);
        CampTest.waitMenu(13);
        assertEquals(money - fee + prize, budget());
        assertEquals(maxHp, CampTest.num(hero, "hitPoints"));
    }

    @Test
    @Order(2)
    void fallenFighterWinsNoPrizeAndIsHealed() throws Exception {
        Object hero = CampTest.unit(0);
        Vector<byte[]> weapons = CampTest.list(hero, "skills");
        Vector<byte[]> kept = new Vector<byte[]>(weapons);
        weapons.removeAllElements(); // the fighter cannot strike back
        setByte(hero, "hitPoints", 1);
        Emulator.set("Unit", "budget", 3000);
        pick(0);
        CampTest.waitMenu(3);
        setByte(Emulator.get("Unit", "lastGenerated"), "weaponId", 30); // a spell: its hits draw sparks
        fight();
        result();
        assertTrue(CampTest.panel().contains(CampTest.text(88)), CampTest.panel());
        CampTest.waitMenu(13);
        assertEquals(3000 - 1100, budget());
        assertEquals(CampTest.num(hero, "maxHitPoints"), CampTest.num(hero, "hitPoints"));
        weapons.addAll(kept);
        Emulator.call("Unit", "equipFirstUsableWeapon", hero, false);
    }

    @Test
    @Order(3)
    void unitType1IsRefused() throws Exception {
        pick(1);
        CampTest.waitMenu(16);
        assertTrue(CampTest.panel().contains(CampTest.text(80)), CampTest.panel());
        CampTest.waitMenu(13);
    }

    @Test
    @Order(4)
    void feeIsRefusedWhenMoneyIsShort() throws Exception {
        Emulator.set("Unit", "budget", 1099);
        pick(0);
        fight();
        CampTest.waitMenu(16);
        assertTrue(CampTest.panel().contains(CampTest.text(101)), CampTest.panel());
        assertEquals(1099, budget());
        CampTest.waitMenu(13);
    }
}
