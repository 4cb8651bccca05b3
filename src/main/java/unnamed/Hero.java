package unnamed;

/**
 * The stats of one party member (who 0 to 2, rows of /player<who>.bin) or of one enemy (who 3,
 * its record in the enemy table). energy is the rage gauge, magic the mana.
 */
public final class Hero {
    /**
     * The party's money.
     */
    public static int gold;

    public String name;
    public int level;
    public int exp;
    /**
     * Exp needed for the next level.
     */
    public int nextLevelExp;
    public int tableLevel;
    public int status;
    public int hp;
    public int baseHp;
    public int magic;
    public int baseMagic;
    public int energy;
    public int maxEnergy = 100;
    public int attack;
    public int defense;
    public int dodge;
    public int critRate;
    public boolean leveledUp;
    private int who;

    /**
     * A hero takes the row of the given level from its table and starts with full hp and mana;
     * an enemy (who 3) takes the record whose id is level.
     */
    public final void init(final int who, final int level) {
        this.who = who;
        if (who < 3) {
            tableLevel = level;
            final CharStats row = GameScreen.loadPlayer(who, level);
            name = row.name;
            apply(row.stats);
            nextLevelExp = row.nextLevelExp;
        } else {
            final EnemyTemplate record = GameScreen.loadRecord(level);
            name = record.name;
            apply(record.stats);
            exp = record.exp;
        }
        hp = baseHp;
        magic = baseMagic;
    }

    // stats follow AttributeNames.attributeLabels
    private void apply(final int[] stats) {
        level = stats[0];
        baseHp = stats[1];
        baseMagic = stats[2];
        attack = stats[3];
        critRate = stats[9];
        defense = stats[11];
        dodge = stats[13];
    }

    /**
     * Each level up spends nextLevelExp exp and takes the next row of the table, with full hp and mana.
     */
    public final void addExp(final int amount) {
        leveledUp = false;
        exp += amount;
        while (nextLevelExp > 0 && exp >= nextLevelExp) {
            exp -= nextLevelExp;
            final int oldExp = exp;
            init(who, level + 1);
            exp = oldExp;
            leveledUp = true;
        }
    }

    /**
     * Sums one stat over the five pieces a hero wears: 0 hp, 1 mana, 2 attack, 3 crit, 4 dodge.
     */
    private int worn(final int stat) {
        int sum = 0;
        for (int i = 0; who < 3 && i < GameScreen.equipped[who].length; i++) {
            final Card card = GameScreen.equipped[who][i];
            if (card != null) {
                final int[] values = { card.hp, card.magic, card.attack, card.critRate, card.dodge };
                sum += values[stat];
            }
        }
        return sum;
    }

    public final int bonusHp() {
        return worn(0);
    }

    public final int bonusMagic() {
        return worn(1);
    }

    public final int attackBonus() {
        return worn(2);
    }

    public final int critBonus() {
        return worn(3);
    }

    public final int dodgeBonus() {
        return worn(4);
    }

    /**
     * Rows follow GameScreen.infoLabels: level, hp, mana, attack, crit, defense, dodge, exp.
     */
    public final int statValue(final int row) {
        switch (row) {
            case 0:
                return level;
            case 1:
                return hp;
            case 2:
                return magic;
            case 3:
                return attack + attackBonus();
            case 4:
                return critRate + critBonus();
            case 5:
                return defense;
            case 6:
                return dodge + dodgeBonus();
            default:
                return exp;
        }
    }

    /**
     * Row 0 raises the level by delta through the table.
     */
    public final void changeStat(final int row, final int delta) {
        init(who, level + delta);
    }
}
