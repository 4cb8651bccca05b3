package unnamed;

/**
 * A named read-only count that scripts test by name (ops 1-3) and read in expressions (op 4) when
 * no variable has that name. Counters are kept in World's counter table.
 */
public final class Counter {
    public String name;
    private int value;

    public Counter(String name, int value) {
        this.name = name;
        this.value = value;
    }

    public final int getValue() {
        return value;
    }
}
