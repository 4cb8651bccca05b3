package unnamed;

/**
 * A named int a script reads and writes: a global (kept in GameScreen.variables) or a local of one
 * script (Script.locals / Script.variables).
 */
public final class Variable {
    public String name;
    private int value;

    public Variable(String name, int value) {
        this.name = name;
        this.value = value;
    }

    public final int getValue() {
        return value;
    }

    public final void setValue(int value) {
        this.value = value;
    }
}
