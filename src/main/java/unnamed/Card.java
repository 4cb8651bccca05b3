/*
 * Builds a piece of equipment. ItemBase holds the shared fields, and Hero sums the five stats here
 * over the worn pieces, in the order hp, mana, attack, crit, dodge.
 */
package unnamed;

/**
 * A piece of equipment. Worn in GameScreen.equipped[hero][slot], it adds its stats to the
 * hero's bonuses.
 */
public final class Card extends ItemBase {
    public int hp;
    public int magic;
    public int attack;
    public int critRate;
    public int dodge;

    public Card(final int id, final String name, final String description, final int type, final int price,
            final int slot, final int levelRequired, final int hp, final int magic, final int attack,
            final int critRate, final int dodge) {
        // Kind is fixed at 0, the lowest grade. Type, slot and level are set afterwards because
        // the ItemBase constructor takes none of them.
        super(id, name, description, 0);
        this.type = type;
        this.price = price;
        this.slot = slot;
        this.levelRequired = levelRequired;
        this.hp = hp;
        this.magic = magic;
        this.attack = attack;
        this.critRate = critRate;
        this.dodge = dodge;
    }
}
