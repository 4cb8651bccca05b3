package unnamed;

/**
 * Names of the data tables, each opened as "/" + name + ".bin".
 */
public final class ResourceIds {
    public static final String textFile = "text";
    public static final String doorFile = "skill";
    public static final String switchFile = "mission";
    public static final String npcFile = "item";
    public static final String itemFile = "treasure";
    public static final String recordFile = "enemy";
}
