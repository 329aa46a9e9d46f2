/*
 * Exercises Lina's staves on Aren and Aren's item menu on stage 0, in order on one map prepared
 * once: Lina is put next to Aren and given three more staves for the staff tests. Each test clears
 * the acting unit's flags so it may act again, walks the menus through Battle, and checks hit
 * points, use counts, slots and the text of the map message. press() ties a key to the message it
 * must produce and waits until that message shows and the queues drain. The last two tests fight
 * with BattleAttackTest.attack to reach a level-up.
 */
import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertSame;
import static org.junit.jupiter.api.Assertions.assertTrue;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.MethodOrderer;
import org.junit.jupiter.api.Order;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.TestMethodOrder;

/** Stage 0: support staves, the item menu (use, give, equip, drop) and a level-up with stat gains. */
@TestMethodOrder(MethodOrderer.OrderAnnotation.class)
class BattleItemTest {
    /**
     * Shared by the ordered tests: unit 0 and unit 1, fetched once after the map starts.
     */
    static Object aren, lina;

    @BeforeAll
    static void start() throws Exception {
        Battle.start();
        Emulator.set("GameScreen", "random", new Battle.Fixed(49)); // every roll 50: hits, no criticals
        aren = Battle.unit(0);
        lina = Battle.unit(1);
        Battle.place(1, 3, 12); // next to Aren (3,11)
        // Ids 38 to 40 are the staves of tests 2 to 4, each with 5 uses; the warp test checks one
        // is spent, 5 to 4.
        for (int id = 38; id <= 40; id++) {
            Battle.list(lina, "skills").addElement(new byte[] {(byte) id, 5});
        }
    }

    /** Lina (new turn) picks the staff from her Staff entry; its target list opens on Aren. */
    static void staff(int id) throws Exception {
        // Clearing flags drops the acted bit, so each staff test starts Lina on a fresh turn.
        Battle.set(lina, "flags", (byte) 0);
        Battle.actionMenu(1);
        Battle.choose(41);
        Battle.choose(166 + id);
        assertEquals(12, Battle.slot());
        // The target list must open on Aren, kept as Lina's parent, and choosing the staff makes
        // it her weapon.
        assertSame(aren, Emulator.get(lina, "parent"));
        assertEquals(id, Battle.f(lina, "weaponId"));
    }

    /** Aren (new turn) opens Items and the entry with text id. */
    static void items(int id) throws Exception {
        Battle.set(aren, "flags", (byte) 0);
        Battle.actionMenu(0);
        Battle.choose(26);
        Battle.choose(id);
    }

    static void press(int key, String message) throws Exception {
        Emulator.press(key);
        // Both sides are compared with all whitespace removed; waiting for idle afterwards lets
        // the effect finish before the next step reads state.
        Emulator.waitFor(() -> Battle.plain(message).equals(Battle.message()), 5000);
        Battle.waitIdle();
    }

    /**
     * Items as id x uses pairs, so Aren's stack 41 with 3 uses reads 41x3; an empty list gives the
     * empty string.
     */
    static String items(Object unit) throws Exception {
        StringBuilder b = new StringBuilder();
        for (byte[] e : Battle.list(unit, "items")) {
            b.append(e[0]).append('x').append(e[1]).append(' ');
        }
        return b.toString().trim();
    }

    @Test
    @Order(1)
    void healStaffRestoresAnAllysHp() throws Exception {
        Battle.set(aren, "hitPoints", (byte) 10);
        // Read before the heal: with a staff user getNetDamage is positive, the hit points given
        // back.
        int heal = (Integer) Emulator.call("Unit", "getNetDamage", lina, aren, false);
        staff(36);
        Emulator.press(Emulator.FIRE);
        Battle.waitReady();
        assertEquals(10 + heal, Battle.f(aren, "hitPoints"));
        assertTrue(Battle.acted(lina));
        // The heal grants 15 experience; the test expects exactly 15, so Lina must start with
        // none.
        assertEquals(15, Battle.f(lina, "expPoints"), "experience for the heal");
    }

    @Test
    @Order(2)
    void mightStaffRaisesAttackByTen() throws Exception {
        int attack = Battle.f(aren, "attack");
        staff(38);
        press(Emulator.FIRE, "Aren" + Battle.str(83));
        assertEquals(attack + 10, Battle.f(aren, "attack"));
        assertTrue(Battle.acted(lina));
    }

    @Test
    @Order(3)
    void repairStaffRefillsTheChosenItemsUses() throws Exception {
        // Aren's first weapon is cut to 3 uses so the refill to 50 is visible.
        Battle.list(aren, "skills").firstElement()[1] = 3;
        staff(39);
        Emulator.press(Emulator.FIRE);
        // Slot 15 lists the target's items, to pick the one the staff refills.
        assertEquals(15, Battle.slot());
        assertEquals(Battle.str(166 + 1), ((String[]) Emulator.get("GameScreen", "menuItems"))[0], "Aren's items listed");
        press(Emulator.FIRE, Battle.str(166 + 1) + Battle.str(85));
        assertEquals(50, Battle.list(aren, "skills").firstElement()[1]);
        Battle.waitReady();
        assertTrue(Battle.acted(lina));
    }

    @Test
    @Order(4)
    void warpStaffMovesTheAllyButNotOntoAnOccupiedTile() throws Exception {
        staff(40);
        Emulator.press(Emulator.FIRE);
        // Slot 16 chooses the destination tile.
        assertEquals(16, Battle.slot());
        Battle.cursorTo(4, 12); // Brom stands there
        // An occupied tile gives message 84 and keeps slot 16 so another tile can be picked; Aren
        // stays at x 3.
        press(Emulator.FIRE, Battle.str(84));
        assertEquals(16, Battle.slot());
        assertEquals(3, Battle.f(aren, "gridX"));
        Battle.cursorTo(6, 9);
        Emulator.press(Emulator.FIRE);
        Battle.waitReady();
        assertEquals("6,9", Battle.f(aren, "gridX") + "," + Battle.f(aren, "gridY"));
        assertSame(lina, Emulator.get("Unit", "selected"));
        assertTrue(Battle.acted(lina));
        // Choosing the staff moved it to the front of Lina's list, so its 5 uses are now 4.
        assertEquals(4, Battle.list(lina, "skills").firstElement()[1]);
        Emulator.paint(); // the map draws the warped ally and its staff user
        // Aren goes back to (3, 11), next to Lina, as the give test needs them adjacent.
        Battle.place(0, 3, 11);
    }

    @Test
    @Order(5)
    void potionIsRefusedAtFullHpThenRestoresTen() throws Exception {
        // Full hit points make the item refuse to be used.
        Battle.set(aren, "hitPoints", Emulator.get(aren, "maxHitPoints"));
        items(17);
        assertEquals(5, Battle.slot());
        press(Emulator.FIRE, Battle.str(53));
        // A refusal shows message 53 and leaves the item menu open, with the stack untouched and
        // no action spent.
        assertEquals(5, Battle.slot(), "no action spent");
        assertFalse(Battle.acted(aren));
        assertEquals("41x3", items(aren));
        // At 10 hit points the same entry is confirmed again and restores ten, to 20.
        Battle.set(aren, "hitPoints", (byte) 10);
        Emulator.press(Emulator.FIRE);
        Battle.waitReady();
        assertEquals(20, Battle.f(aren, "hitPoints"));
        assertEquals("41x2", items(aren));
        assertTrue(Battle.acted(aren));
    }

    @Test
    @Order(6)
    void givingAnItemToAnAdjacentAllyIsRefusedWhenItHoldsThree() throws Exception {
        // Three items fill Lina's places, so the give must be refused.
        for (int i = 0; i < 3; i++) {
            Battle.list(lina, "items").addElement(new byte[] {42, 1});
        }
        items(31);
        // Slot 20 picks the receiver, with Lina preselected as Aren's parent.
        assertEquals(20, Battle.slot());
        assertSame(lina, Emulator.get(aren, "parent"));
        Emulator.press(Emulator.FIRE);
        assertEquals(7, Battle.slot());
        press(Emulator.FIRE, Battle.str(57));
        assertEquals(7, Battle.slot());
        assertEquals("41x2", items(aren));
        assertFalse(Battle.acted(aren));
        // Emptying Lina's items lets the same confirm succeed: Aren's whole stack, 41x2, moves to
        // her.
        Battle.list(lina, "items").removeAllElements();
        Emulator.press(Emulator.FIRE);
        Battle.waitReady();
        assertEquals("", items(aren));
        assertEquals("41x2", items(lina));
        assertTrue(Battle.acted(aren));
    }

    @Test
    @Order(7)
    void equipSwitchesWeaponsButNotToOneTheClassCannotUse() throws Exception {
        // Aren now holds weapon 1, the lance and the silver sword in that order, so one DOWN lands
        // on the lance and a second on the sword.
        Battle.list(aren, "skills").addElement(new byte[] {10, 60}); // a lance
        Battle.list(aren, "skills").addElement(new byte[] {3, 20}); // a silver sword
        items(30);
        Emulator.press(Emulator.DOWN);
        Emulator.press(Emulator.FIRE);
        // The refused lance keeps slot 6 open and weapon 1 equipped.
        assertEquals(6, Battle.slot(), "the lance is refused");
        assertEquals(1, Battle.f(aren, "weaponId"));
        Emulator.press(Emulator.DOWN);
        Emulator.press(Emulator.FIRE);
        Battle.waitReady();
        assertEquals(3, Battle.f(aren, "weaponId"));
        // Equipping moves the weapon to the front of the list.
        assertEquals(3, Battle.list(aren, "skills").firstElement()[0]);
        assertTrue(Battle.acted(aren));
    }

    @Test
    @Order(8)
    void droppingAsksFirstAndCancelKeepsTheItem() throws Exception {
        // Aren's items are empty after the give, so this is the only item the drop can remove.
        Battle.list(aren, "items").addElement(new byte[] {43, 1});
        items(32);
        Emulator.press(Emulator.FIRE);
        // Slot 9 asks first: text 7 returns to slot 8 with the item kept; text 6 drops it and
        // leaves slot 4.
        assertEquals(9, Battle.slot());
        Battle.choose(7);
        assertEquals(8, Battle.slot());
        assertEquals("43x1", items(aren));
        Emulator.press(Emulator.FIRE);
        Battle.choose(6);
        assertEquals(4, Battle.slot());
        assertEquals("", items(aren));
        assertFalse(Battle.acted(aren), "dropping spends no action");
        // Three backs unwind the menus to slots 2, 10 and 0, with Aren still free to act.
        for (int slot : new int[] {2, 10, 0}) {
            Emulator.press(Emulator.SOFT_RIGHT);
            assertEquals(slot, Battle.slot());
        }
    }

    @Test
    @Order(9)
    void aMapKillGivesExperienceAndALevelUpRaisesStats() throws Exception {
        Emulator.set("GameScreen", "battleScenesOn", false); // battle animation off
        Emulator.set("GameScreen", "random", new Battle.Fixed(0)); // every roll 1: each stat gains
        Object galen = Battle.unit(3);
        Object bandit = Battle.unit(21);
        Battle.place(21, 2, 9);
        Battle.set(bandit, "hitPoints", (byte) 1);
        // At 90 the kill passes 100: a gain of 25 would give 115, level 1 with 15 left, the (90 +
        // exp) % 100 checked below.
        Battle.set(galen, "expPoints", (byte) 90);
        int[] before = {Battle.f(galen, "maxHitPoints"), Battle.f(galen, "attack"), Battle.f(galen, "armor")};
        // The gain is read before the fight, while both units are as set.
        int exp = (Integer) Emulator.call("Unit", "getExpGain", galen, bandit, true);
        BattleAttackTest.attack(3, bandit);
        Battle.waitReady();
        assertFalse(Battle.f(bandit, "hitPoints") > 0);
        assertEquals(1, Battle.f(galen, "level"));
        assertEquals((90 + exp) % 100, Battle.f(galen, "expPoints"));
        // With every roll 1, each of the three stats rises by one.
        assertArrayEquals(new int[] {before[0] + 1, before[1] + 1, before[2] + 1},
                new int[] {Battle.f(galen, "maxHitPoints"), Battle.f(galen, "attack"), Battle.f(galen, "armor")});
    }

    @Test
    @Order(10)
    void aLevelUpAddsTheGainAfterTwoStatsWithout() throws Exception {
        Emulator.set("GameScreen", "random", new Battle.Fixed(0));
        Object galen = Battle.unit(3);
        Object bandit = Battle.unit(20);
        Battle.place(20, 2, 9);
        Battle.set(bandit, "hitPoints", (byte) 1);
        // Galen acted in the previous test, so his flags are cleared.
        Battle.set(galen, "flags", (byte) 0);
        Battle.set(galen, "expPoints", (byte) 99);
        Battle.set(galen, "maxHitPoints", (byte) 60); // the first two stats shown are at their caps
        Battle.set(galen, "attack", (byte) 30);
        int skillStat = Battle.f(galen, "skillStat");
        BattleAttackTest.attack(3, bandit);
        Battle.waitReady();
        assertEquals(2, Battle.f(galen, "level"));
        // With the first two stats unable to rise, the gain must land on skillStat, one above its
        // value before.
        assertEquals(skillStat + 1, Battle.f(galen, "skillStat"));
    }
}
