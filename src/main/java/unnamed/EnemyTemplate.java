package unnamed;

import java.io.DataInputStream;
import java.io.IOException;

/**
 * One enemy record of the enemy table (GameScreen.loadRecord). The record layout is the one the
 * skip loop of loadRecord walks over:
 * UTF name, UTF typeId, int exp, int gold, UTF description, byte n + n x (int skill id, byte
 * chance %), short partX, short partY, short frameX, short frameY, byte m + m x (int item id,
 * short chance %), UTF note, then one int per AttributeNames.attributeLabels entry.
 */
public final class EnemyTemplate extends AttributeNames {
    public final int id;
    public String name;
    // 动画 id（E01..E15）
    public String typeId;
    // 战胜后所得经验、金钱
    public int exp;
    public int gold;
    // 技能 id 及使用概率(%)
    public int[] skillIds;
    public int[] skillChances;
    // 掉落道具（enemyGroups 下标）及掉落概率(%)
    public int[] dropItems;
    public int[] dropChances;
    public Point[] partOffsets;
    public Point[] frameOffsets;
    // 攻速（属性"攻速"）
    public int attackSpeed;
    // 属性，顺序同 attributeLabels
    public int[] stats;

    public EnemyTemplate(final int index) {
        id = index;
    }

    public final void load(final DataInputStream dis) throws IOException {
        name = dis.readUTF();
        typeId = dis.readUTF();
        exp = dis.readInt();
        gold = dis.readInt();
        dis.readUTF();
        final int n = dis.readByte();
        skillIds = new int[n];
        skillChances = new int[n];
        for (int i = 0; i < n; i++) {
            skillIds[i] = dis.readInt();
            skillChances[i] = dis.readByte();
        }
        partOffsets = new Point[] { new Point(dis.readShort(), dis.readShort()) };
        frameOffsets = new Point[] { new Point(dis.readShort(), dis.readShort()) };
        final int m = dis.readByte();
        dropItems = new int[m];
        dropChances = new int[m];
        for (int i = 0; i < m; i++) {
            dropItems[i] = dis.readInt();
            dropChances[i] = dis.readShort();
        }
        dis.readUTF();
        stats = new int[attributeLabels.length];
        for (int i = 0; i < stats.length; i++) {
            stats[i] = dis.readInt();
        }
        attackSpeed = stats[15];
    }
}
