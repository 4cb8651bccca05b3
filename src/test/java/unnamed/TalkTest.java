/*
 * Runs hand-built scripts through the interpreter and talks to NPC 15. script builds a Script with
 * no actor and sets its op codes, int arguments and string arguments, one row per op. global reads
 * a named variable's value from the game's variables table. The talk test drives a whole
 * conversation with key presses until the mission is accepted and control returns. shown joins the
 * text-box lines and is also used by SaveTest.
 */
package unnamed;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.util.Vector;

import org.junit.Test;

/** Fire beside NPC 15 runs its shipped script, /talk15.sc, through ScInterpreter. */
public class TalkTest {
    static String shown(Object screen) throws Exception {
        StringBuffer text = new StringBuffer();
        Vector lines = (Vector) Phone.get(screen, "boxLines");
        for (int i = 0; i < lines.size(); i++) {
            text.append(lines.elementAt(i));
        }
        return text.toString();
    }

    static Object script(short[] codes, int[][] args, String[][] strings) throws Exception {
        Object script = Phone.type("Script").getConstructor(Phone.type("Actor")).newInstance(new Object[] { null });
        Phone.set(script, "codes", codes);
        Phone.set(script, "args", args);
        Phone.set(script, "strings", strings);
        Phone.set(script, "opCount", Integer.valueOf(codes.length));
        return script;
    }

    static int global(String name) throws Exception {
        return Phone.intOf(((java.util.Hashtable) Phone.stat("GameScreen", "variables")).get(name), "value");
    }

    /** Ops 4 (postfix arithmetic) and 30 (random in a range) on new names, then stopAll. */
    @Test
    public void scriptOpsAndStopAll() throws Exception {
        Object interpreter = Phone.get(Phone.onTheMap(), "sceneManager");
        // The postfix string "2 5 - 3 *" gives (2-5)*3 = -9 in sum, and op 30 with the range 7 to
        // 7 can only give 7 in roll.
        Object script = script(new short[] { 4, 30, 0 }, new int[][] { {}, { 7, 7 }, {} },
                new String[][] { { "sum", "2", "5", "-", "3", "*" }, { "roll" }, {} });
        // These flags are set by hand because the script was never started; one step call runs
        // both ops, as the asserts show.
        Phone.set(script, "isRunning", Boolean.TRUE);
        Phone.set(script, "looping", Boolean.TRUE);
        Phone.call(interpreter, "step", script);
        assertEquals(-9, global("sum"));
        assertEquals(7, global("roll"));

        for (int i = 0; i < 2; i++) {
            Object waiting = script(new short[] { 0, 0 }, new int[][] { {}, {} }, new String[][] { {}, {} });
            // Each script waits until Long.MAX_VALUE, so both are still active when stopAll runs.
            Phone.set(Phone.get(waiting, "timer"), "waiting", Boolean.TRUE);
            Phone.set(Phone.get(waiting, "timer"), "until", Long.valueOf(Long.MAX_VALUE));
            Phone.call(interpreter, "startScript", waiting);
        }
        Phone.call(interpreter, "stopAll");
        // stopAll must empty activeScripts.
        assertEquals(0, ((Vector) Phone.stat("ScInterpreter", "activeScripts")).size());
    }

    @Test
    public void talkingRunsTheNpcsScript() throws Exception {
        final Object screen = Phone.onTheMap();
        // Tile (16, 14), at pixel (264, 232), is beside the NPC.
        Phone.call(Phone.stat("GameScreen", "player"), "placeAt", 16 * 16 + 8, 14 * 16 + 8);
        Phone.press(Phone.FIRE);
        Phone.await("the text box", new Phone.Check() {
            public boolean holds() throws Exception {
                return ((Boolean) Phone.get(screen, "talking")).booleanValue();
            }
        });
        assertEquals("老妇", Phone.call(screen, "speakerName"));
        int pages = ((Integer) Phone.get(screen, "pageCount")).intValue();
        assertTrue(pages > 1);
        Phone.press(Phone.FIRE);
        Phone.press(Phone.FIRE);
        // The two fires move the box from page 0 to page 1.
        assertEquals(1, ((Integer) Phone.get(screen, "currentPage")).intValue());

        final Object mission = ((Object[]) Phone.stat("GameScreen", "tasks"))[4];
        boolean story = false;
        // Up to 60 presses: soft-right skips state 1510 whenever it appears, other states get
        // fire, and the loop stops once the mission's state is 1.
        for (int i = 0; i < 60 && ((Integer) Phone.get(mission, "state")).intValue() != 1; i++) {
            if (Phone.state() == 1510) {
                story = true;
                Phone.press(Phone.SOFT_RIGHT);
            } else {
                Phone.press(Phone.FIRE);
            }
        }
        assertTrue(story);
        assertEquals(1, ((Integer) Phone.get(mission, "state")).intValue());
        // Waits up to about 10 s for playerControl, closing any pending prompt on the way.
        for (int i = 0; i < 100 && !((Boolean) Phone.stat("GameScreen", "playerControl")).booleanValue(); i++) {
            if (((Boolean) Phone.get(screen, "actionPending")).booleanValue()) {
                Phone.press(Phone.FIRE);
            }
            Thread.sleep(100);
        }
        // Key 7 shows the current task, whose text must contain the mission's description.
        Phone.press('7');
        assertTrue(shown(screen).indexOf((String) Phone.get(mission, "description")) >= 0);
    }
}
