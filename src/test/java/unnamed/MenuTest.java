/*
 * Exercises the in-game menu tab by tab through key presses. openTab presses soft-left on the map,
 * then Down once per tab. closeMenu backs out with soft-right until menuFocus is 0, then presses
 * once more to return to state 1511. Each test but the last closes the menu, because @Before only
 * waits for the map and later runs do not start a new game. Tests change shared game state
 * (inventory, equipment, unlocked heroes) directly, and c relies on the coat that b leaves in the
 * inventory.
 */
package unnamed;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import java.util.Vector;

import org.junit.Before;
import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runners.MethodSorters;

/** The in-game menu (state 104, soft-left on the map) and pause; 主选单 runs last. */
@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class MenuTest {
    /**
     * Also assigned by SaveTest before it calls openTab and closeMenu.
     */
    static Object screen;

    @Before
    public void onTheMap() throws Exception {
        screen = Phone.onTheMap();
    }

    static Object inventory() throws Exception {
        return Phone.get(screen, "inventory");
    }

    /** Soft-left opens the menu; down walks the tab bar. */
    static void openTab(int tab) throws Exception {
        Phone.press(Phone.SOFT_LEFT);
        assertEquals(104, Phone.state());
        // Down moves along the tab bar from tab 0, and the assertion checks that buttonSelected
        // landed on the requested tab.
        for (int i = 0; i < tab; i++) {
            Phone.press(Phone.DOWN);
        }
        assertEquals(tab, Phone.intOf(screen, "buttonSelected"));
    }

    static void closeMenu() throws Exception {
        // Each soft-right backs out one level of focus; the extra press once focus is 0 closes the
        // menu.
        while (Phone.intOf(screen, "menuFocus") != 0) {
            Phone.press(Phone.SOFT_RIGHT);
        }
        Phone.press(Phone.SOFT_RIGHT);
        assertEquals(1511, Phone.state());
    }

    @Test
    public void a_characterTabSwitchesBetweenUnlockedHeroes() throws Exception {
        // The array is changed in place, so setting slot 1 unlocks hero 1 for this test; it is
        // reset to 0 before closing.
        int[] unlocked = (int[]) Phone.stat("GameScreen", "heroUnlocked");
        unlocked[1] = 1;
        openTab(0);
        // Right cycles through unlocked heroes: with two unlocked it goes from 0 to 1, then wraps
        // back to 0.
        Phone.press(Phone.RIGHT);
        assertEquals(1, Phone.intOf(screen, "selectedHero"));
        Phone.press(Phone.RIGHT);
        assertEquals(0, Phone.intOf(screen, "selectedHero"));
        unlocked[1] = 0;
        closeMenu();
    }

    @Test
    public void b_equipmentTabPutsOnAndTakesOff() throws Exception {
        // abilityRefs[1] serves as the coat used here and in the item and save tests.
        Object coat = ((Object[]) Phone.stat("GameScreen", "abilityRefs"))[1];
        Phone.call(inventory(), "add", coat);
        Object hero = Phone.hero();
        int hp = ((Integer) Phone.call(hero, "bonusHp")).intValue();
        openTab(1);
        // These keys enter the list, move to the second piece and confirm; the coat then sits in
        // equipped[0][1], adds 30 to bonusHp and leaves the card list.
        Phone.press(Phone.FIRE);
        Phone.press(Phone.DOWN);
        Phone.press(Phone.FIRE);
        Phone.press(Phone.FIRE);
        Phone.press(Phone.FIRE);
        Object[][] worn = (Object[][]) Phone.stat("GameScreen", "equipped");
        assertEquals(coat, worn[0][1]);
        assertEquals(hp + 30, ((Integer) Phone.call(hero, "bonusHp")).intValue());
        assertEquals(0, ((Vector) Phone.get(inventory(), "cardItems")).size());
        // Fire, Down, Fire takes it off again: the slot becomes null, bonusHp is back to its old
        // value, and the card returns to the inventory.
        Phone.press(Phone.FIRE);
        Phone.press(Phone.DOWN);
        Phone.press(Phone.FIRE);
        assertNull(worn[0][1]);
        assertEquals(hp, ((Integer) Phone.call(hero, "bonusHp")).intValue());
        assertEquals(1, ((Vector) Phone.get(inventory(), "cardItems")).size());
        closeMenu();
    }

    @Test
    public void c_itemTabUsesAPotionAndEquipsAPiece() throws Exception {
        Object hero = Phone.hero();
        // Starting from 50 hp makes the potion's effect visible; the test expects 100 afterwards.
        Phone.set(hero, "hp", Integer.valueOf(50));
        Vector potions = (Vector) Phone.get(inventory(), "groupItems");
        Object entry = potions.elementAt(0);
        int count = Phone.intOf(entry, "count");
        openTab(2);
        Phone.press(Phone.FIRE);
        // Right switches to sub-tab 1, where Down selects the first group entry, the potion entry
        // read above.
        Phone.press(Phone.RIGHT);
        assertEquals(1, Phone.intOf(screen, "tabIndex"));
        Phone.press(Phone.DOWN);
        assertEquals(entry, Phone.get(screen, "selectedInventoryItem"));
        Phone.press(Phone.FIRE);
        Phone.press(Phone.FIRE);
        Phone.press(Phone.FIRE);
        assertEquals(100, Phone.intOf(hero, "hp"));
        // The same entry object is decremented in place, so its count drops by one.
        assertEquals(count - 1, Phone.intOf(entry, "count"));
        Phone.press(Phone.FIRE);

        // The coat comes from the inventory left by b; Left returns to sub-tab 0, and equipping
        // from there fills equipped[0][1].
        Object coat = ((Object[]) Phone.stat("GameScreen", "abilityRefs"))[1];
        Phone.press(Phone.UP);
        Phone.press(Phone.LEFT);
        assertEquals(0, Phone.intOf(screen, "tabIndex"));
        Phone.press(Phone.DOWN);
        Phone.press(Phone.FIRE);
        Phone.press(Phone.FIRE);
        Phone.press(Phone.FIRE);
        assertEquals(coat, ((Object[][]) Phone.stat("GameScreen", "equipped"))[0][1]);
        Phone.press(Phone.FIRE);
        closeMenu();
    }

    @Test
    public void d_taskTabShowsTheCurrentMission() throws Exception {
        Object mission = ((Object[]) Phone.stat("GameScreen", "tasks"))[4];
        // Accepting tasks[4] gives the task tab a current mission; its description lines, joined,
        // must equal the whole description.
        Phone.call(mission, "accept");
        openTab(3);
        Vector lines = (Vector) Phone.get(screen, "descLines");
        StringBuffer text = new StringBuffer();
        for (int i = 0; i < lines.size(); i++) {
            text.append(lines.elementAt(i));
        }
        assertEquals(Phone.get(mission, "description"), text.toString());
        assertNotNull(Phone.get(screen, "currentTitle"));
        closeMenu();
    }

    @Test
    public void e_systemTabMusicAndHelp() throws Exception {
        openTab(4);
        // These presses end with musicOn false and then open help, which must have more than one
        // line; soft-right closes help before the menu is left.
        Phone.press(Phone.FIRE);
        Phone.press(Phone.DOWN);
        Phone.press(Phone.FIRE);
        Phone.press(Phone.DOWN);
        Phone.press(Phone.FIRE);
        assertEquals(Boolean.FALSE, Phone.stat("GameScreen", "musicOn"));
        Phone.press(Phone.DOWN);
        Phone.press(Phone.FIRE);
        assertEquals(Boolean.TRUE, Phone.get(screen, "helpOpen"));
        assertTrue(((Vector) Phone.get(screen, "lines")).size() > 1);
        Phone.press(Phone.SOFT_RIGHT);
        assertEquals(Boolean.FALSE, Phone.get(screen, "helpOpen"));
        closeMenu();
    }

    @Test
    public void f_pauseShowsThePauseScreenAndResumes() throws Exception {
        openTab(0);
        // pauseApp is called directly on the MIDlet instance; in state 48 fire is ignored and
        // soft-right resumes to the menu that was open, state 104.
        Phone.call(Phone.stat("mee.GameMIDlet", "instance"), "pauseApp");
        assertEquals(48, Phone.state());
        Phone.press(Phone.FIRE);
        assertEquals(48, Phone.state());
        Phone.press(Phone.SOFT_RIGHT);
        assertEquals(104, Phone.state());
        closeMenu();
    }

    @Test
    public void g_mainMenuAsksThenGoesToAWorkingTitle() throws Exception {
        openTab(4);
        Phone.press(Phone.FIRE);
        // Up moves the cursor to systemIndex 0, the top entry of the system list.
        while (Phone.intOf(screen, "systemIndex") > 0) {
            Phone.press(Phone.UP);
        }
        Phone.press(Phone.FIRE);
        // Fire only raises a confirmation, shown by actionPending; soft-left accepts it and leads
        // to the title.
        assertEquals(Boolean.TRUE, Phone.get(screen, "actionPending"));
        Phone.press(Phone.SOFT_LEFT);
        Phone.awaitState(101);
        assertNotNull(Phone.get(screen, "backImage"));
        assertNotNull(Phone.get(screen, "titleAnim"));
    }
}
