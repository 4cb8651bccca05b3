package unnamed;

/**
 * One row of the item table: the name, the description and the values that EnemyGroup takes over.
 */
public final class NpcType {
    public String name;
    public String description;
    public int hp;
    public int mp;
    public int attack;
    public int defense;
    public int speed;

    /**
     * The last value of the row is not used.
     */
    public NpcType(final int id, final String name, final String description, final int hp, final int mp,
            final int attack, final int defense, final int speed, final int unused) {
        this.name = name;
        this.description = description;
        this.hp = hp;
        this.mp = mp;
        this.attack = attack;
        this.defense = defense;
        this.speed = speed;
    }
}
