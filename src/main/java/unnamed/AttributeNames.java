package unnamed;

public abstract class AttributeNames
{
    public static final String[] attributeLabels = new String[] { "等级", "HP上限", "MP上限", "低攻", "高攻", "体力", "力量", "敏捷", "耐力", "暴击概率‰", "暴击增量", "防御力", "魔抗", "闪避‰", "格挡反击‰", "攻速" };
    /**
     * Attribute keys in the order of attributeLabels. Scripts use them as variable names (Names).
     */
    public static final String[] attributeKeys = { "lv", "hpmax", "mpmax", "attlow", "atthigh", "int", "str", "cel", "mgk", "pob", "poa", "pdef", "mdef", "dodge", "fb", "delay" };
    /**
     * Makes initKeys run when the interface is first initialized. The value is always true.
     */
    public static final boolean ready = initKeys();
    
    static boolean initKeys() {
        return true;
    }
}
