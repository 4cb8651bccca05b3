/*
 * Checks that the game first shows state 38, then reaches the title, state 101.
 */
package unnamed;

import static org.junit.Assert.assertEquals;

import org.junit.Test;

public class StartTest {
    @Test
    public void startsOnTheSplashAndReachesTheTitle() throws Exception {
        Phone.screen();
        assertEquals(38, Phone.state());
        Phone.toTitle();
        assertEquals(101, Phone.state());
    }
}
