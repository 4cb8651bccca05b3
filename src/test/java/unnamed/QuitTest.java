/*
 * From the title, sets the menu cursor to entry 6, confirms, accepts with soft-left, and expects
 * the MIDlet to be marked destroyed.
 */
package unnamed;

import static org.junit.Assert.assertEquals;

import org.junit.Test;

public class QuitTest {
    @Test
    public void quitOnYesEndsTheMIDlet() throws Exception {
        Object screen = Phone.screen();
        Phone.toTitle();
        Phone.set(screen, "menuIndex", Integer.valueOf(6));
        Phone.press(Phone.FIRE);
        Phone.press(Phone.SOFT_LEFT);
        assertEquals(Boolean.TRUE, Phone.get(Phone.stat("mee.GameMIDlet", "instance"), "destroyed"));
    }
}
