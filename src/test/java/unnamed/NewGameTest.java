/*
 * Checks a new game on the first map by moving the hero. hold presses a key for a set time through
 * the screen's key handlers. placeAt puts the hero on a tile centre, and awaitMap waits for state
 * 1511 with a given map stageId. The tests run in name order on one shared game, so a_ must run
 * first, while the hero still stands at its start; later tests place the hero directly.
 */
package unnamed;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.util.Vector;

import org.junit.Before;
import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runners.MethodSorters;

/** A new game from the title, then the hero on the first map. */
@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class NewGameTest {
    static Object screen;

    @Before
    public void onTheMap() throws Exception {
        screen = Phone.onTheMap();
    }

    static Object player() throws Exception {
        return Phone.stat("GameScreen", "player");
    }

    static int pos(String axis) throws Exception {
        return ((Integer) Phone.get(player(), axis)).intValue();
    }

    /**
     * Unlike Phone.press, the key stays down for ms, so the hero keeps walking that long; the 300
     * ms after release lets movement settle before positions are read.
     */
    static void hold(int key, long ms) throws Exception {
        Phone.call(screen, "keyPressed", key);
        Thread.sleep(ms);
        Phone.call(screen, "keyReleased", key);
        Thread.sleep(300);
    }

    /** Puts the hero at the centre of a tile, as a loaded save does. */
    static void placeAt(int tx, int ty) throws Exception {
        // Tile (tx, ty) becomes pixel (tx*16+8, ty*16+8); tile (12, 16) gives (200, 264).
        Phone.call(player(), "placeAt", tx * 16 + 8, ty * 16 + 8);
        Thread.sleep(200);
    }

    @Test
    public void a_walksAndStopsAtWalls() throws Exception {
        // The start is the centre of tile (15, 14): 15*16+8 = 248 and 14*16+8 = 232.
        assertEquals(248, pos("posX"));
        assertEquals(232, pos("posY"));
        hold(Phone.LEFT, 500);
        assertTrue(pos("posX") < 248);
        assertEquals(232, pos("posY"));
        // Six seconds to the right is taken to reach a wall; 800 ms more must not move the hero,
        // and the tile right of the stop on row 14 must be blocked.
        hold(Phone.RIGHT, 6000);
        int stop = pos("posX");
        hold(Phone.RIGHT, 800);
        assertEquals(stop, pos("posX"));
        Object map = Phone.stat("GameScreen", "map");
        assertTrue(((Boolean) Phone.call(map, "isBlocked", stop / 16 + 1, 14)).booleanValue());
    }

    @Test
    public void b_keySevenShowsTheCurrentTask() throws Exception {
        Phone.press('7');
        assertEquals(Boolean.TRUE, Phone.get(screen, "actionPending"));
        Phone.press(Phone.FIRE);
        assertEquals(Boolean.FALSE, Phone.get(screen, "actionPending"));
    }

    @Test
    public void c_fireBesideTheTreasureTakesItsItemsAndMoney() throws Exception {
        Object inventory = Phone.get(screen, "inventory");
        int kinds = ((Vector) Phone.get(inventory, "groupItems")).size() + ((Vector) Phone.get(inventory, "cardItems")).size();
        int gold = ((Integer) Phone.stat("Hero", "gold")).intValue();
        placeAt(12, 16);
        Phone.press(Phone.FIRE);
        assertEquals(Boolean.TRUE, Phone.get(screen, "actionPending"));
        // The treasure beside tile (12, 16) adds 50 gold and one new item kind, and its message is
        // closed by the next fire.
        assertEquals(gold + 50, ((Integer) Phone.stat("Hero", "gold")).intValue());
        assertEquals(kinds + 1, ((Vector) Phone.get(inventory, "groupItems")).size() + ((Vector) Phone.get(inventory, "cardItems")).size());
        Phone.press(Phone.FIRE);
    }

    @Test
    public void d_theDoorsLoadTheOtherMapAndBack() throws Exception {
        placeAt(11, 2);
        hold(Phone.UP, 600);
        awaitMap(1);
        // Waits for control on the new map before the hero is placed beside its door back.
        onTheMap();
        placeAt(8, 19);
        hold(Phone.DOWN, 600);
        awaitMap(0);
    }

    @Test
    public void e_touchingTheMonsterStartsABattle() throws Exception {
        Vector monsters = (Vector) Phone.stat("GameScreen", "monsters");
        Object monster = monsters.elementAt(0);
        // Placing the hero on the monster's own coordinates causes the contact that starts the
        // battle, state 50.
        Phone.call(player(), "placeAt", Phone.get(monster, "posX"), Phone.get(monster, "posY"));
        Phone.awaitState(50);
    }

    static void awaitMap(final int stageId) throws Exception {
        Phone.await("map " + stageId, new Phone.Check() {
            public boolean holds() throws Exception {
                return Phone.state() == 1511
                        && ((Integer) Phone.get(Phone.stat("GameScreen", "map"), "stageId")).intValue() == stageId;
            }
        });
    }
}
