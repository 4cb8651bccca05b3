package unnamed;

/**
 * One entry of a Treasure: kind 0 is a consumable (GameScreen.enemyGroups), kind 1 equipment
 * (GameScreen.abilityRefs); order is its index and range1..range2 the count drawn.
 */
public final class TreasureItem {
    public int kind;
    public int order;
    public int range1;
    public int range2;
}
