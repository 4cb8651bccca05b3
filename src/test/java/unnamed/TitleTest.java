/*
 * Drives the title menu through the Phone helper. Each test starts from the title screen, steps
 * the menu to an entry, fires it, waits for the resulting numeric state, then checks fields read
 * from the screen object or from static fields.
 */
package unnamed;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.junit.Before;
import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runners.MethodSorters;

/** The title menu's entries, chosen with the keys; the entry that ends the MIDlet runs last. */
@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class TitleTest {
    private Object screen;

    @Before
    public void toTitle() throws Exception {
        screen = Phone.screen();
        Phone.toTitle();
    }

    /** Right moves to the entry, fire selects it. */
    private void choose(int entry) throws Exception {
        // Reads menuIndex again after every press, so an entry that is already selected needs no
        // Right press.
        while (((Integer) Phone.get(screen, "menuIndex")).intValue() != entry) {
            Phone.press(Phone.RIGHT);
        }
        Phone.press(Phone.FIRE);
    }

    @Test
    public void a_musicTurnsOffAndOn() throws Exception {
        choose(3);
        Phone.awaitState(102);
        // Down then Fire turns the music off. Up then Soft Left below turns it back on, and both
        // paths return to state 101.
        Phone.press(Phone.DOWN);
        Phone.press(Phone.FIRE);
        Phone.awaitState(101);
        assertEquals(Boolean.FALSE, Phone.stat("GameScreen", "musicOn"));
        choose(3);
        Phone.awaitState(102);
        Phone.press(Phone.UP);
        Phone.press(Phone.SOFT_LEFT);
        Phone.awaitState(101);
        assertEquals(Boolean.TRUE, Phone.stat("GameScreen", "musicOn"));
    }

    @Test
    public void b_helpAndAboutShowTheirTextAndGoBack() throws Exception {
        for (int entry = 4; entry <= 5; entry++) {
            choose(entry);
            // Entry 4 waits for state 106 and entry 5 for state 107. Each page must hold more than
            // one line of text.
            Phone.awaitState(102 + entry);
            assertTrue(((java.util.Vector) Phone.get(screen, "lines")).size() > 1);
            Phone.press(Phone.SOFT_RIGHT);
            Phone.awaitState(101);
        }
    }

    @Test
    public void c_quitAsksFirstAndStaysOnNo() throws Exception {
        choose(6);
        // Quitting only sets actionPending. Soft Right clears it and leaves the menu at state 101.
        assertEquals(Boolean.TRUE, Phone.get(screen, "actionPending"));
        Phone.press(Phone.SOFT_RIGHT);
        assertEquals(Boolean.FALSE, Phone.get(screen, "actionPending"));
        assertEquals(101, Phone.state());
    }

    @Test
    public void d_moreGamesShowsItsPageThenLeavesTheMIDlet() throws Exception {
        choose(2);
        Phone.awaitState(2010);
        Phone.press(Phone.SOFT_RIGHT);
        Phone.awaitState(101);
        choose(2);
        Phone.awaitState(2010);
        // Soft Left on the page at state 2010 leaves the MIDlet, seen as the destroyed flag on the
        // static instance.
        Phone.press(Phone.SOFT_LEFT);
        assertEquals(Boolean.TRUE, Phone.get(Phone.stat("mee.GameMIDlet", "instance"), "destroyed"));
    }
}
