package unnamed;

/**
 * Names of the data tables, each opened as "/" + name + ".bin".
 */
public final class ResourceIds {
    public static final String textFile = "text";
    public static final String skillFile = "skill";
    public static final String missionFile = "mission";
    public static final String itemFile = "item";
    public static final String treasureFile = "treasure";
    public static final String enemyFile = "enemy";
}
