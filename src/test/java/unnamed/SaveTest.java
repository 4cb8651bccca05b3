/*
 * Saves a changed game to slot 1 through the menu, changes it again, then loads it twice: once
 * from the save tab and once from the title's continue entry. assertSavedGame checks the saved
 * values each time. saveTab reuses MenuTest's helpers by first copying this class's screen into
 * MenuTest.screen.
 */
package unnamed;

import static org.junit.Assert.assertEquals;

import java.util.Vector;

import org.junit.Test;

/** The 存档 tab saves a changed game to slot 1; loading it, from the menu and from 继续游戏, brings it back. */
public class SaveTest {
    static Object screen;

    /** Opens the 存档 tab on the save (0) or load (1) side with the cursor on the slot. */
    static void saveTab(int side, int slot) throws Exception {
        // MenuTest.openTab reads MenuTest.screen, so it must be set before the call.
        MenuTest.screen = screen;
        MenuTest.openTab(5);
        Phone.press(Phone.FIRE);
        Phone.press(side == 0 ? Phone.LEFT : Phone.RIGHT);
        Phone.press(Phone.DOWN);
        // Down moves through the slots until saveSlot reaches the requested one.
        while (Phone.intOf(screen, "saveSlot") < slot) {
            Phone.press(Phone.DOWN);
        }
        Phone.press(Phone.FIRE);
    }

    static Object mission() throws Exception {
        return ((Object[]) Phone.stat("GameScreen", "tasks"))[4];
    }

    static Vector cards() throws Exception {
        return (Vector) Phone.get(Phone.get(screen, "inventory"), "cardItems");
    }

    static void assertSavedGame() throws Exception {
        Phone.onTheMap();
        Object player = Phone.stat("GameScreen", "player");
        // The saved position is the centre of tile (10, 16): 168 and 264.
        assertEquals(10 * 16 + 8, Phone.intOf(player, "posX"));
        assertEquals(16 * 16 + 8, Phone.intOf(player, "posY"));
        assertEquals(77, Phone.gold());
        assertEquals(1, Phone.intOf(mission(), "state"));
        assertEquals(1, cards().size());
        // The two coats added before saving stack into one card entry with count 2.
        assertEquals(2, Phone.intOf(cards().elementAt(0), "count"));
    }

    @Test
    public void aChangedGameComesBackFromSlot1() throws Exception {
        screen = Phone.onTheMap();
        Object coat = ((Object[]) Phone.stat("GameScreen", "abilityRefs"))[1];
        Object inventory = Phone.get(screen, "inventory");
        Phone.call(inventory, "add", coat);
        Phone.call(inventory, "add", coat);
        Phone.setStatic("Hero", "gold", Integer.valueOf(77));
        Phone.call(mission(), "accept");
        Phone.call(Phone.stat("GameScreen", "player"), "placeAt", 10 * 16 + 8, 16 * 16 + 8);
        saveTab(0, 1);
        assertEquals("存档成功", TalkTest.shown(screen));
        Phone.press(Phone.FIRE);
        MenuTest.closeMenu();

        Phone.call(Phone.stat("GameScreen", "player"), "placeAt", 3 * 16 + 8, 3 * 16 + 8);
        Phone.setStatic("Hero", "gold", Integer.valueOf(5));
        Phone.set(mission(), "state", Integer.valueOf(3));
        Phone.call(inventory, "remove", coat);
        // Loading slot 0 shows the no-save message; fire closes it, Down moves to slot 1, and
        // soft-left confirms the load.
        saveTab(1, 0);
        assertEquals("无存档", TalkTest.shown(screen));
        Phone.press(Phone.FIRE);
        Phone.press(Phone.DOWN);
        Phone.press(Phone.FIRE);
        Phone.press(Phone.SOFT_LEFT);
        assertSavedGame();

        // The system tab's first entry leads to the title; Right and fire there open state 45,
        // where Down and fire load slot 1.
        MenuTest.openTab(4);
        Phone.press(Phone.FIRE);
        Phone.press(Phone.FIRE);
        Phone.press(Phone.SOFT_LEFT);
        Phone.awaitState(101);
        Phone.press(Phone.RIGHT);
        Phone.press(Phone.FIRE);
        Phone.awaitState(45);
        Phone.press(Phone.DOWN);
        Phone.press(Phone.FIRE);
        assertSavedGame();
    }
}
