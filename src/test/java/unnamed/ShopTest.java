package unnamed;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.util.Vector;

import org.junit.Test;

/** NPC 23's shipped script, /shop23.sc, opens the shop (state 49). */
public class ShopTest {
    static Object screen;

    static int gold() throws Exception {
        return ((Integer) Phone.stat("Hero", "gold")).intValue();
    }

    static int potions() throws Exception {
        Object potion = ((Object[]) Phone.stat("GameScreen", "enemyGroups"))[0];
        Vector items = (Vector) Phone.get(Phone.get(screen, "inventory"), "groupItems");
        for (int i = 0; i < items.size(); i++) {
            if (Phone.get(items.elementAt(i), "item") == potion) {
                return ((Integer) Phone.get(items.elementAt(i), "count")).intValue();
            }
        }
        return 0;
    }

    static void openShop() throws Exception {
        Phone.onTheMap();
        Phone.call(Phone.stat("GameScreen", "player"), "onResize", 18 * 16 + 8, 17 * 16 + 8);
        Phone.press(Phone.FIRE);
        for (int i = 0; i < 20 && Phone.state() != 49; i++) {
            Phone.press(Phone.FIRE);
        }
        assertEquals(49, Phone.state());
    }

    @Test
    public void buyRefuseAndSell() throws Exception {
        screen = Phone.screen();
        openShop();
        Phone.setStatic("Hero", "gold", Integer.valueOf(50));
        int potions = potions();
        Phone.press(Phone.FIRE);
        assertEquals("止血草", Phone.get(Phone.get(screen, "selectedItem"), "name"));
        Phone.press(Phone.FIRE);
        Phone.press(Phone.RIGHT);
        Phone.press(Phone.SOFT_LEFT);
        assertEquals(30, gold());
        assertEquals(potions + 2, potions());

        Phone.setStatic("Hero", "gold", Integer.valueOf(15));
        Phone.press(Phone.FIRE);
        Phone.press(Phone.RIGHT);
        Phone.press(Phone.SOFT_LEFT);
        assertEquals(Boolean.TRUE, Phone.get(screen, "actionPending"));
        assertEquals(15, gold());
        assertEquals(potions + 2, potions());
        Phone.press(Phone.FIRE);
        Phone.press(Phone.SOFT_RIGHT);
        Phone.awaitState(1511);

        openShop();
        Phone.press(Phone.DOWN);
        Phone.press(Phone.FIRE);
        assertEquals("止血草", Phone.get(Phone.get(screen, "selectedItem"), "name"));
        Phone.press(Phone.FIRE);
        Phone.press(Phone.SOFT_LEFT);
        assertEquals(15 + 10 / 4, gold());
        assertEquals(potions + 1, potions());
        Phone.press(Phone.SOFT_RIGHT);
        Phone.awaitState(1511);
        assertTrue(((Boolean) Phone.get(screen, "canBuy")).booleanValue());
    }
}
