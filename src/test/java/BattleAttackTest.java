/*
 * Plays stage 0 fights through the real key path and checks the outcome against the game's own
 * formulas: expected damage is read from Unit.getNetDamage by reflection before each fight, so the
 * assertions follow whatever it computes. The tests run in order on one map started once, and
 * later tests rely on units that earlier ones moved or hurt. Each test places units with
 * Battle.place so only one enemy is in reach, and fixes the random source with Battle.Fixed so
 * hits and criticals are known. attack() is the shared menu walk that BattleItemTest also calls.
 */
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertSame;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.Arrays;
import java.util.List;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.MethodOrderer;
import org.junit.jupiter.api.Order;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.TestMethodOrder;

/** Stage 0: attacks in the battle scene and on the map, deaths, experience, level-up, class change. */
@TestMethodOrder(MethodOrderer.OrderAnnotation.class)
class BattleAttackTest {
    @BeforeAll
    static void start() throws Exception {
        Battle.start();
    }

    static int damage(Object attacker, Object defender, boolean critical) throws Exception {
        // getNetDamage is read as a change to the defender's hit points, negative for a hit, so
        // the sign is flipped: a result of -7 gives 7, and a defender at 25 then ends at 18.
        return -((Number) Emulator.call("Unit", "getNetDamage", attacker, defender, critical)).intValue();
    }

    /** Weapon list, target, forecast, confirm; the unit attacks the enemy next to it. */
    static void attack(int id, Object target) throws Exception {
        Battle.actionMenu(id);
        Battle.choose(24);
        // Slots 3, 12 and 14 follow each FIRE in turn, so a mismatch stops the test at the step
        // that went wrong.
        assertEquals(3, Battle.slot());
        Emulator.press(Emulator.FIRE);
        assertEquals(12, Battle.slot());
        // The preselected target is kept in the attacker's parent field, so the caller must leave
        // target as the only enemy in reach or this FIRE would aim elsewhere.
        assertSame(target, Emulator.get(Battle.unit(id), "parent"));
        assertSame(Battle.unit(id), Emulator.get("Unit", "selected"));
        Emulator.press(Emulator.FIRE);
        assertEquals(14, Battle.slot());
        Emulator.press(Emulator.FIRE);
    }

    @Test
    @Order(1)
    void attackPlaysTheBattleSceneWithHitAndCounterThenGivesExperience() throws Exception {
        Emulator.set("GameScreen", "random", new Battle.Fixed(49)); // every roll 50: hits, no criticals
        Object aren = Battle.unit(0);
        Object bandit = Battle.unit(21);
        Battle.place(21, 4, 11);
        // The lance gets 60 uses yet must not be offered: the weapon menu is filtered to what the
        // class can use.
        Battle.list(aren, "skills").addElement(new byte[] {10, 60}); // a lance: not for his class
        int hit = damage(aren, bandit, false);
        int counter = damage(bandit, aren, false);
        Battle.actionMenu(0);
        Battle.choose(24);
        List<String> weapons = Arrays.asList((String[]) Emulator.get("GameScreen", "menuItems"));
        // Text 166 + item id names an item, so text 167 is weapon 1, the only weapon Aren may
        // pick.
        assertEquals(Arrays.asList(Battle.str(166 + 1)), weapons, "only weapons the class can use");
        Emulator.press(Emulator.FIRE);
        assertEquals(12, Battle.slot());
        Emulator.press(Emulator.FIRE);
        assertEquals(14, Battle.slot());
        assertSame(aren, Emulator.get("Unit", "selected"));
        assertTrue(((String[]) Emulator.get("GameScreen", "statValues")).length > 0, "forecast filled");
        Emulator.press(Emulator.FIRE);
        // The scene runs in state 19; the map only returns after state 12, so the test waits for
        // that before waiting for control.
        assertEquals(19, Emulator.state());
        Emulator.waitForState(12, 10000);
        Battle.waitReady();
        // Each side strikes once at roll 50: the bandit starts at 25, Aren at 28, and each first
        // weapon loses one use, to 49.
        assertEquals(25 - hit, Battle.f(bandit, "hitPoints"));
        assertEquals(28 - counter, Battle.f(aren, "hitPoints"));
        assertEquals(49, Battle.list(aren, "skills").firstElement()[1]);
        assertEquals(49, Battle.list(bandit, "skills").firstElement()[1]);
        assertTrue(Battle.acted(aren));
        assertTrue(Battle.f(aren, "expPoints") > 0, "experience gained");
    }

    @Test
    @Order(2)
    void mapFightWithCriticalCounterAndFollowUp() throws Exception {
        // With scenes off the fight resolves on the map, so the state stays 11 after the confirm
        // instead of going to 19.
        Emulator.set("GameScreen", "battleScenesOn", false); // battle animation setting off
        Emulator.set("GameScreen", "random", new Battle.Fixed(0)); // every roll 1: criticals where possible
        Object brom = Battle.unit(2);
        Object bandit = Battle.unit(20);
        Battle.place(21, 9, 8); // the first bandit steps away: one target only
        Battle.place(20, 5, 12);
        Battle.set(bandit, "maxHitPoints", (byte) 60); // a tough one: it survives the critical
        Battle.set(bandit, "hitPoints", (byte) 60);
        // Both amounts are read before the fight, while hit points and weapons are as just set.
        int crit = damage(brom, bandit, true);
        int counter = damage(bandit, brom, false);
        assertTrue(crit > damage(brom, bandit, false));
        attack(2, bandit);
        assertEquals(11, Emulator.state());
        Battle.waitReady();
        assertEquals(60 - crit, Battle.f(bandit, "hitPoints"));
        // The bandit is the faster side and strikes twice, so Brom loses 2 * counter and the
        // bandit's weapon drops two uses, to 48.
        assertEquals(28 - 2 * counter, Battle.f(brom, "hitPoints"), "counter and the faster side's follow-up");
        assertEquals(48, Battle.list(bandit, "skills").firstElement()[1]);
    }

    @Test
    @Order(3)
    void killingAnEnemyRemovesItFromTheMap() throws Exception {
        Object archer = Battle.unit(22);
        Battle.place(22, 2, 9);
        // One hit point makes the first strike kill, whatever the damage.
        Battle.set(archer, "hitPoints", (byte) 1);
        attack(3, archer);
        Battle.waitReady();
        assertTrue(Battle.f(archer, "hitPoints") <= 0);
        assertFalse((Boolean) Emulator.get(archer, "active"));
        // A null from findUnitAt shows the tile is free again, not only that the unit is inactive.
        assertNull(Emulator.call("Unit", "findUnitAt", 2, 9), "the fallen enemy leaves the map");
    }

    @Test
    @Order(4)
    void aRecruitReachingLevelTwoChoosesItsNewClass() throws Exception {
        Object brom = Battle.unit(2);
        Object bandit = Battle.unit(50);
        // Clearing flags drops bit 6, so Brom, who attacked in test 2, may act again.
        Battle.set(brom, "flags", (byte) 0); // a new turn for him
        Battle.set(brom, "jobType", (byte) 2);
        // At 99 experience any gain reaches 100 and levels him up.
        Battle.set(brom, "expPoints", (byte) 99);
        // Bandit 20 is moved off so bandit 50 at (3, 12) is the only target.
        Battle.place(20, 10, 6);
        Battle.place(50, 3, 12);
        Battle.set(bandit, "hitPoints", (byte) 1);
        attack(2, bandit);
        Battle.waitSlot(18);
        // Slot 18 is the class choice with four entries, the first being text 159; DOWN then FIRE
        // takes the second, which sets jobType 6 and restarts level at 0.
        assertEquals(4, ((String[]) Emulator.get("GameScreen", "menuItems")).length);
        assertEquals(Battle.str(159), ((String[]) Emulator.get("GameScreen", "menuItems"))[0]);
        Emulator.press(Emulator.DOWN);
        Emulator.press(Emulator.FIRE);
        assertEquals(0, Battle.slot());
        assertEquals(6, Battle.f(brom, "jobType"));
        assertEquals(0, Battle.f(brom, "level"));
        assertFalse(Battle.f(bandit, "hitPoints") > 0);
    }
}
