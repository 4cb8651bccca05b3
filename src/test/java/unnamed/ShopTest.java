/*
 * Places the hero beside NPC 23 and presses fire until the shop, state 49, opens; openShop allows
 * 20 extra presses for the script steps before it. Gold is set directly before each purchase so
 * the outcome depends only on the price.
 */
package unnamed;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

/** NPC 23's shipped script, /shop23.sc, opens the shop (state 49). */
public class ShopTest {
    static Object screen;

    static void openShop() throws Exception {
        Phone.onTheMap();
        Phone.call(Phone.stat("GameScreen", "player"), "placeAt", 18 * 16 + 8, 17 * 16 + 8);
        Phone.press(Phone.FIRE);
        for (int i = 0; i < 20 && Phone.state() != 49; i++) {
            Phone.press(Phone.FIRE);
        }
        assertEquals(49, Phone.state());
    }

    @Test
    public void buyRefuseBuyAllTheGoldAndSell() throws Exception {
        screen = Phone.screen();
        openShop();
        // 50 gold minus two bought leaves 30, so the item costs 10; Right raises the quantity to
        // 2.
        Phone.setStatic("Hero", "gold", Integer.valueOf(50));
        int potions = Phone.potions();
        Phone.press(Phone.FIRE);
        assertEquals("止血草", Phone.get(Phone.get(screen, "selectedItem"), "name"));
        Phone.press(Phone.FIRE);
        Phone.press(Phone.RIGHT);
        Phone.press(Phone.SOFT_LEFT);
        assertEquals(30, Phone.gold());
        assertEquals(potions + 2, Phone.potions());

        // With 15 gold two would cost 20, so the purchase is refused with a message and gold and
        // potions stay unchanged.
        Phone.setStatic("Hero", "gold", Integer.valueOf(15));
        Phone.press(Phone.FIRE);
        Phone.press(Phone.RIGHT);
        Phone.press(Phone.SOFT_LEFT);
        assertEquals(Boolean.TRUE, Phone.get(screen, "actionPending"));
        assertEquals(15, Phone.gold());
        assertEquals(potions + 2, Phone.potions());
        Phone.press(Phone.FIRE);
        // 10 gold buys exactly one, leaving 0.
        Phone.setStatic("Hero", "gold", Integer.valueOf(10));
        Phone.press(Phone.FIRE);
        Phone.press(Phone.SOFT_LEFT);
        assertEquals(0, Phone.gold());
        assertEquals(potions + 3, Phone.potions());
        Phone.press(Phone.SOFT_RIGHT);
        Phone.awaitState(1511);

        openShop();
        Phone.press(Phone.DOWN);
        Phone.press(Phone.FIRE);
        assertEquals("止血草", Phone.get(Phone.get(screen, "selectedItem"), "name"));
        Phone.press(Phone.FIRE);
        Phone.press(Phone.SOFT_LEFT);
        // Selling one potion at 0 gold gives 10/4 = 2, a quarter of its price rounded down, and
        // the potion count drops back to two over the start.
        assertEquals(10 / 4, Phone.gold());
        assertEquals(potions + 2, Phone.potions());
        Phone.press(Phone.SOFT_RIGHT);
        Phone.awaitState(1511);
        // shopMenuOpen is still true after the shop is left and the map is back.
        assertTrue(((Boolean) Phone.get(screen, "shopMenuOpen")).booleanValue());
    }
}
