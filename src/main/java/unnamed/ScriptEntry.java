package unnamed;

/**
 * An entry point of a script file: a label name, its kind byte and the op index it starts at.
 * Script.jumpToMain starts a run at the entry named "main".
 */
public final class ScriptEntry {
    public String name;
    public int kind;
    public int index;

    public ScriptEntry(String name, int kind, int index) {
        this.name = name;
        this.kind = kind;
        this.index = index;
    }
}
