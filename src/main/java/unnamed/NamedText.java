/*
 * Holds a title, a text and a hint; the constructor takes the title first.
 */
package unnamed;

public final class NamedText {
    public String text;
    public String title;
    public String hint;

    public NamedText(final String title, final String text, final String hint) {
        this.title = title;
        this.text = text;
        this.hint = hint;
    }
}
