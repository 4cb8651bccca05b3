package unnamed;

/**
 * An item definition: a consumable (EnemyGroup) or a piece of equipment (Card). Lists, the shop,
 * the inventory and battles handle both through this type, so the fields of either kind are here.
 */
public class ItemBase {
    public int id;
    public String name;
    public String description;
    /**
     * The item's grade: below 7 it is sold in battle, below 9 it is usable, 9 is a finishing item.
     */
    public int kind;
    public int price;
    // consumables: what using the item restores
    public int hpGain;
    public int mpGain;
    public int energyGain;
    // equipment: who may wear it (0-2 one hero, 3 anyone), where, and from which level
    public int type;
    public int slot;
    public int levelRequired;

    public ItemBase(final int id, final String name, final String description, final int kind) {
        this.id = id;
        this.name = name;
        this.description = description;
        this.kind = kind;
    }
}
