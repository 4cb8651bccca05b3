package unnamed;

/**
 * One story mission. state is 0 while new, 1 while it is the current mission, 2 once finished
 * and 3 once dropped; the save keeps it.
 */
public final class Mission {
    public int id;
    public int type;
    public String title;
    public String description;
    public int state;
    /**
     * Picks the enemy records that random encounters draw from while this mission is current.
     */
    public int targetType;
    public MapData mapData;
    public AttributeUpdater updater;

    public Mission(final int id, final int type, final String title, final String description) {
        this.id = id;
        this.type = type;
        this.title = title;
        this.description = description;
    }

    public final void accept() {
        state = 1;
    }

    public final void complete() {
        state = 2;
    }
}
