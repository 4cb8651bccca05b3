package unnamed;

/**
 * One row of the skill table, as ItemEntry copies it. category is the hero that owns the skill.
 */
public final class DoorType {
    public int id;
    public int category;
    public String name;
    public String description;
    public int kind;
    public int subKind;
    public int price;
    public int amount;
    public int slot;
    public int iconIndex;
    public boolean usable;
    public boolean stackable;
    public int effectA;
    public int effectB;
    public String iconName;

    /**
     * The arguments follow the row layout. The seven ints after effectB and the last string are
     * not used.
     */
    public DoorType(final int id, final int category, final String name, final String description, final int kind,
            final int subKind, final int price, final int amount, final int slot, final int iconIndex,
            final boolean usable, final boolean stackable, final int effectA, final int effectB, final int r0,
            final int r1, final int r2, final int r3, final int r4, final int r5, final int r6,
            final String iconName, final String unused) {
        this.id = id;
        this.category = category;
        this.name = name;
        this.description = description;
        this.kind = kind;
        this.subKind = subKind;
        this.price = price;
        this.amount = amount;
        this.slot = slot;
        this.iconIndex = iconIndex;
        this.usable = usable;
        this.stackable = stackable;
        this.effectA = effectA;
        this.effectB = effectB;
        this.iconName = iconName;
    }
}
