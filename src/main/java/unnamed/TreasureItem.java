package unnamed;

/**
 * One entry of a Treasure: kind 0 is a consumable (GameScreen.enemyGroups), kind 1 equipment
 * (GameScreen.abilityRefs); index is its index there and minCount..maxCount the count drawn.
 */
public final class TreasureItem {
    public int kind;
    public int index;
    public int minCount;
    public int maxCount;
}
