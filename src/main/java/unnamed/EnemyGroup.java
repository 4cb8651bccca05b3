package unnamed;

/**
 * A consumable item, built from the item row of the same index: it restores hp, mana and rage.
 */
public final class EnemyGroup extends ItemBase {
    public EnemyGroup(final int id, final String name, final String description, final int hp, final int mp,
            final int energy, final int price, final int kind) {
        super(id, name, description, kind);
        this.hpGain = hp;
        this.mpGain = mp;
        this.energyGain = energy;
        this.price = price;
    }
}
