/*
 * Data holder for a name, an id, a minimum and a maximum value and a weight, all public and set
 * once by the constructor.
 */
package unnamed;

public final class ItemRecord {
    public String name;
    public int id;
    public int minValue;
    public int maxValue;
    public int weight;

    public ItemRecord(final String name, final int id, final int minValue, final int maxValue, final int weight) {
        this.name = name;
        this.id = id;
        this.minValue = minValue;
        this.maxValue = maxValue;
        this.weight = weight;
    }
}
