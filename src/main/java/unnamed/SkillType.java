package unnamed;

/**
 * One row of the third item-table section (UTF, UTF, int). The game reads the section but uses
 * none of its values.
 */
public final class SkillType {
    public SkillType(final int id, final String name, final String description, final int value) {
    }
}
