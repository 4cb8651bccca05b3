/*
 * Prints one fixed console line for each element of attributes, then another fixed line for each
 * element of effects, without changing any field.
 */
package unnamed;

public final class AttributeUpdater {
    public Frame[] frames;
    public Attribute[] attributes;
    public Effect[] effects;

    public final void reportUnsupported() {
        int i = 0;
        while (i < this.attributes.length) {
            System.out.println("\u6682\u4e0d\u652f\u6301\u5c5e\u6027\u66f4\u6539\u3002");
            ++i;
        }
        i = 0;
        while (i < this.effects.length) {
            System.out.println("TODO \u5c1a\u672a\u7f16\u5199");
            ++i;
        }
    }
}
