package unnamed;

import java.util.Hashtable;
import java.util.Stack;
import java.util.Vector;

public final class Script {

    public short[]   codes;
    public int[][]   args;
    public String[][] strings;

    public Vector    variables;
    public Vector    locals;
    private Stack    scopeStack;
    public int       currentIndex; // 指令指针
    public Actor     owner;
    public boolean   ignoreErrors;
    public int       functionIndex;
    public boolean   isRunning;
    public boolean   hasReturn;
    public Hashtable labels;
    /**
     * Arguments at or above this value are variable references, and those below it are literals.
     * For example, 0x100003 refers to variable 3.
     */
    private static int varOffset = 0x100000;
    public boolean   finished;
    /** Number of ops read from the file; the op at opCount - 1 is never executed. */
    public int       opCount;
    /** Set for script files whose name contains "s1.sc". */
    public boolean   isStageScript;
    /** Runs the next op in the same step (set by loadScript's flag and op 49 SetMultiCmd). */
    public boolean   looping;
    /** Lets the script run through an open text box and pending actor events (op 49). */
    public boolean   skipInput;
    /** Op 13 Pause deadline; while it waits the script executes nothing. */
    public ScriptTimer timer = new ScriptTimer();

    public Script(Actor owner) {
        ignoreErrors = false;
        variables = new Vector();
        locals = new Vector();
        scopeStack = new Stack();
        labels = new Hashtable();
        this.owner = owner;
    }

    /**
     * Falls back to instruction 0 when no "main" label exists.
     */
    public final void jumpToMain() {
        ScriptEntry entry = (ScriptEntry) labels.get("main");
        if (entry == null) {
            currentIndex = 0;
        } else {
            currentIndex = entry.index;
        }
    }

    /**
     * Lists only the current instruction's arguments, so currentIndex must be in range.
     */
    public final String toString() {
        StringBuffer sb = new StringBuffer();
        sb.append("参数：");
        for (int i = 0; i < args[currentIndex].length; i++) {
            sb.append(args[currentIndex][i]);
            sb.append(" ");
        }
        for (int i = 0; i < strings[currentIndex].length; i++) {
            sb.append("\"");
            sb.append(strings[currentIndex][i]);
            sb.append("\"");
            sb.append(" ");
        }
        return sb.toString();
    }

    // 大于等于 varOffset 的参数表示变量下标
    public final int resolveArg(int argIdx) {
        // Indices count the globals first and then the locals. With 5 globals, 0x100007 reads
        // locals[2].
        int val = args[currentIndex][argIdx];
        if (val >= varOffset) {
            int varIdx = val - varOffset;
            if (varIdx < variables.size()) {
                return ((Variable) variables.elementAt(varIdx)).getValue();
            }
            return ((Variable) locals.elementAt(varIdx - variables.size())).getValue();
        }
        return val;
    }

    public final String getString(int argIdx) {
        return strings[currentIndex][argIdx];
    }

    public final Variable findLocal(String name) {
        for (int i = 0; i < locals.size(); i++) {
            Variable v = (Variable) locals.elementAt(i);
            if (v.name.equals(name)) {
                return v;
            }
        }
        return null;
    }

    public final void pushLocals() {
        scopeStack.addElement(locals);
        locals = new Vector();
    }

    /**
     * Empties the current locals before restoring the outer scope. It must pair with pushLocals,
     * or the pop throws EmptyStackException.
     */
    public final void popLocals() {
        locals.removeAllElements();
        locals = (Vector) scopeStack.pop();
    }
}
