package unnamed;

/**
 * A script's pause gate (op 13 Pause): while waiting, the script runs nothing until
 * System.currentTimeMillis() passes until.
 */
public final class ScriptTimer {
    public boolean waiting;
    public long until;
}
