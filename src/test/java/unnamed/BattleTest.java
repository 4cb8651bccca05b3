/*
 * Drives battles from the map through reflection on the running game. battle starts one against an
 * enemy record and waits for state 50 and the party's turn. command opens the command menu and
 * steps its cursor to an entry. fight repeats the attack command until the game leaves state 50 or
 * the battle's own state reaches 10. Tests run in name order and each starts from the map through
 * the shared screen. The last one loses on purpose, which ends on the title, so it must come after
 * the others.
 */
package unnamed;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import java.util.Vector;

import org.junit.Before;
import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runners.MethodSorters;

/** Battles started from the map the way script op 71 starts them; the lost one runs last. */
@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class BattleTest {
    /**
     * Set before each test by onTheMap and read by the static helpers, which issue their calls on
     * this screen.
     */
    static Object screen;

    @Before
    public void onTheMap() throws Exception {
        screen = Phone.onTheMap();
    }

    /** Party "1,0" (hero 0) against the enemy record. */
    static Object battle(int record) throws Exception {
        // The argument string is "1,0,1," followed by the record, so record 3 gives "1,0,1,3"; the
        // "F" is passed as given.
        Phone.call(screen, "startBattle", "1,0,1," + record, "F");
        Phone.awaitState(50);
        final Object battle = Phone.get(screen, "battleScreen");
        // Returns only once input is accepted, so callers can press keys at once.
        awaitMenu(battle);
        return battle;
    }

    /** Waits for the party's turn (or the end of the battle), closing messages on the way. */
    static void awaitMenu(final Object battle) throws Exception {
        Phone.await("the party's turn", new Phone.Check() {
            public boolean holds() throws Exception {
                // Leaving state 50, or reaching battle state 10, also ends the wait, so fight's
                // loop can stop instead of timing out.
                if (Phone.state() != 50 || Phone.intOf(battle, "state") == 10) {
                    return true;
                }
                // An open message would hold the battle back from state 0, so each 50 ms poll
                // closes it with fire.
                if (((Boolean) Phone.get(battle, "messageActive")).booleanValue()) {
                    Phone.press(Phone.FIRE);
                }
                return Phone.intOf(battle, "state") == 0;
            }
        });
    }

    /** From the party's turn: opens the command menu and picks a command. */
    static void command(Object battle, int entry) throws Exception {
        Phone.press(Phone.FIRE);
        // Fire from battle state 0 must open the command menu (state 1); this fails early if the
        // caller was not on the party's turn.
        assertEquals(1, Phone.intOf(battle, "state"));
        // Down steps the cursor until menuIndex equals entry, so entry must be one that Down can
        // reach.
        while (Phone.intOf(battle, "menuIndex") != entry) {
            Phone.press(Phone.DOWN);
        }
        Phone.press(Phone.FIRE);
    }

    /** Attacks until the battle is over; true when it ended on the results page. */
    static boolean fight(Object battle) throws Exception {
        // Each round gives command 0, confirms it with a second fire, then waits for the next turn
        // or the end.
        while (Phone.state() == 50 && Phone.intOf(battle, "state") != 10) {
            command(battle, 0);
            Phone.press(Phone.FIRE);
            awaitMenu(battle);
        }
        // True when the battle reached its state 10 while the game stayed in state 50, that is, on
        // the results page; a loss leaves state 50.
        return Phone.state() == 50;
    }

    @Test
    public void a_skillCostRageAndFlee() throws Exception {
        Object battle = battle(0);
        Object hero = Phone.hero();
        // an enemy that outlasts the test's own hits
        Object enemy = ((Vector) Phone.get(battle, "battlers")).elementAt(1);
        // With 5000 hp the enemy stays alive through the skill and rage turns below, so the battle
        // is still running when flight is tried.
        Phone.set(Phone.get(enemy, "stats"), "hp", Integer.valueOf(5000));
        // skill 0 usable, skill 1 locked: Down onto it is undone and fire uses skill 0
        Phone.call(screen, "setItemSelected", -1);
        Phone.call(screen, "setItemSelected", 0);
        Phone.set(hero, "magic", Integer.valueOf(40));
        command(battle, 1);
        Phone.press(Phone.DOWN);
        Phone.press(Phone.FIRE);
        // State 2 is reached with selectedIndex still 0, which shows the Down onto the locked
        // skill had no effect.
        assertEquals(2, Phone.intOf(battle, "state"));
        assertEquals(0, Phone.intOf(battle, "selectedIndex"));
        Phone.press(Phone.FIRE);
        awaitMenu(battle);

        Phone.call(screen, "setItemSelected", 4);
        Phone.set(hero, "magic", Integer.valueOf(5));
        command(battle, 1);
        // With only 5 magic the command stays in the skill list, state 11, instead of moving on to
        // state 2.
        assertEquals(11, Phone.intOf(battle, "state"));
        Phone.press(Phone.DOWN);
        Object skill = Phone.get(battle, "currentSkill");
        // After Down the cursor is on the skill with subKind 10.
        assertEquals(10, Phone.intOf(skill, "subKind"));
        Phone.press(Phone.FIRE);
        // With too little magic, fire shows a message, and closing it returns to the list (state
        // 11).
        assertEquals(Boolean.TRUE, Phone.get(battle, "messageActive"));
        Phone.press(Phone.FIRE);
        assertEquals(11, Phone.intOf(battle, "state"));
        // Once magic is raised to 40 the same fire reaches state 2, and the cast costs 10, leaving
        // 30.
        Phone.set(hero, "magic", Integer.valueOf(40));
        Phone.press(Phone.FIRE);
        assertEquals(2, Phone.intOf(battle, "state"));
        Phone.press(Phone.FIRE);
        assertEquals(30, Phone.intOf(hero, "magic"));
        awaitMenu(battle);

        // Entry 4 with 50 energy gives a message; after energy is set to 100 the command goes
        // through and spends it all, leaving 0.
        Phone.set(hero, "energy", Integer.valueOf(50));
        command(battle, 4);
        Phone.press(Phone.FIRE);
        assertEquals(Boolean.TRUE, Phone.get(battle, "messageActive"));
        Phone.press(Phone.FIRE);
        Phone.set(hero, "energy", Integer.valueOf(100));
        Phone.press(Phone.FIRE);
        Phone.press(Phone.FIRE);
        assertEquals(0, Phone.intOf(hero, "energy"));
        awaitMenu(battle);

        // Flight fails about four times in five; a failure costs the turn, a success ends it.
        int tries = 0;
        while (Phone.state() == 50 && Phone.intOf(battle, "state") == 0) {
            command(battle, 6);
            // fled is read right after the command and before the fire that carries it out, so the
            // branch knows which outcome to wait for.
            assertTrue(((Boolean) Phone.get(battle, "fleeRequested")).booleanValue());
            boolean fled = ((Boolean) Phone.get(battle, "fled")).booleanValue();
            Phone.press(Phone.FIRE);
            if (fled) {
                // A successful flight returns to the map, state 1511.
                Phone.awaitState(1511);
            } else {
                // A failed try must not leave the command menu (state 1) open; the loop then waits
                // for the next turn and tries again.
                assertTrue(Phone.intOf(battle, "state") != 1);
                awaitMenu(battle);
            }
            tries++;
        }
        // The flee loop must have run at least once.
        assertTrue(tries > 0);
    }

    @Test
    public void b_aWonBattleAddsExpGoldAndADrop() throws Exception {
        Object hero = Phone.hero();
        int exp = Phone.intOf(hero, "exp");
        int level = Phone.intOf(hero, "level");
        int gold = Phone.gold();
        int potions = Phone.potions();
        Object battle = battle(0);
        assertTrue(fight(battle));
        Phone.press(Phone.FIRE);
        Phone.press(Phone.FIRE);
        Phone.awaitState(1511);
        // Either a higher exp or a higher level passes, so a level-up that changes exp still
        // counts.
        assertTrue(Phone.intOf(hero, "exp") > exp || Phone.intOf(hero, "level") > level);
        // Enemy record 0 is expected to give exactly 15 gold and one more item-0 potion.
        assertEquals(gold + 15, Phone.gold());
        assertEquals(potions + 1, Phone.potions());
    }

    @Test
    public void c_aLostBattleEndsTheGameOnAWorkingTitle() throws Exception {
        // Enemy record 3 is one the party is expected to lose to, so fight must return false.
        Object battle = battle(3);
        assertTrue(!fight(battle));
        // After a loss the game reaches state 2000, and fire from there leads to the title, state
        // 101.
        Phone.awaitState(2000);
        Phone.press(Phone.FIRE);
        Phone.awaitState(101);
        // The title's background image and animation must be loaded again after the game over.
        assertNotNull(Phone.get(screen, "backImage"));
        assertNotNull(Phone.get(screen, "titleAnim"));
    }
}
