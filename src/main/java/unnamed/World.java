package unnamed;

import java.util.Hashtable;

/**
 * Static lookups for the script interpreter: variables by name (a script's own, then the globals
 * in GameScreen.variables), counters, missions (GameScreen.tasks) by id or title, actors spawned by
 * op 24 LoadEvent, and the text pre-pass that puts variable values into a text.
 */
public final class World {
    /** Named counters, keyed by name. */
    public static Hashtable counters = new Hashtable();

    public static Variable findGlobalVariable(String name) {
        return (Variable) GameScreen.variables.get(name);
    }

    /**
     * Looks in the script's current locals, then in its own variable list (the file's globals and
     * locals), then in the globals. The script may be null, which searches the globals only.
     */
    public static Variable findVariable(Script script, String name) {
        if (script != null) {
            Variable local = script.findLocal(name);
            if (local != null) {
                return local;
            }
            for (int i = 0; i < script.variables.size(); i++) {
                Variable v = (Variable) script.variables.elementAt(i);
                if (v.name.equals(name)) {
                    return v;
                }
            }
        }
        return findGlobalVariable(name);
    }

    public static Counter findCounter(String name) {
        return (Counter) counters.get(name);
    }

    /**
     * Returns the variable of that name, first creating it as a zero-valued global when none
     * exists.
     */
    public static Variable declareVariable(Script script, String name) {
        Variable v = findVariable(script, name);
        if (v == null) {
            v = new Variable(name, 0);
            GameScreen.variables.put(name, v);
        }
        return v;
    }

    /**
     * The variable an assignment (op 4 Const) writes to; a new name becomes a global.
     */
    public static Variable findResult(Script script, String name) {
        return declareVariable(script, name);
    }

    public static Mission findMission(int id) {
        for (int i = 0; i < GameScreen.tasks.length; i++) {
            if (GameScreen.tasks[i].id == id) {
                return GameScreen.tasks[i];
            }
        }
        return null;
    }

    public static Mission findMissionByName(String title) {
        for (int i = 0; i < GameScreen.tasks.length; i++) {
            if (GameScreen.tasks[i].title.equals(title)) {
                return GameScreen.tasks[i];
            }
        }
        return null;
    }

    /**
     * Op 24 LoadEvent: places actor id at the centre of tile (x, y) through GameScreen.addSprite
     * with the given group, then sets its visibility, facing (1 up, 2 down, 3 left, 4 right) and
     * solidity. A non-empty script name ("/name") also adds a map event of eventType (2 = talk)
     * bound to the actor.
     */
    public static void spawnActor(TileMap map, int x, int y, int eventType, int group, int id,
            boolean visible, String script, int facing, boolean solid) {
        GameScreen.addSprite(id, x * TileMap.tileWidth + TileMap.tileWidth / 2,
                y * TileMap.tileHeight + TileMap.tileHeight / 2, group);
        Actor actor = (Actor) GameScreen.allSprites.lastElement();
        actor.visible = visible;
        actor.facing = facing;
        actor.solid = solid;
        if (script.length() != 0) {
            map.events.addElement(new MapEvent(eventType, actor, script));
        }
    }

    /**
     * Text pre-pass: every "{name}" naming a variable is replaced by the variable's value; any
     * other text, including an unknown "{name}", is kept as it is.
     */
    public static String expandVariables(Script script, String text) {
        StringBuffer sb = new StringBuffer();
        int i = 0;
        while (i < text.length()) {
            char c = text.charAt(i);
            int end;
            if (c == '{' && (end = text.indexOf('}', i + 1)) != -1) {
                Variable v = findVariable(script, text.substring(i + 1, end));
                if (v != null) {
                    sb.append(v.getValue());
                    i = end + 1;
                    continue;
                }
            }
            sb.append(c);
            i++;
        }
        return sb.toString();
    }
}
