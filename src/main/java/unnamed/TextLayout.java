/*
 * layoutText expands variables in the source text, then records every character found in
 * ColorTable as a colour. It also records the offset that character had in the text with the
 * markers removed. Both values are stored in parallel arrays at the same index.
 */
package unnamed;

public abstract class TextLayout {
    private int[] markerColors;
    private int[] markerOffsets;

    protected final void layoutText(final String source, final int maxWidth) {
        String text = World.expandVariables(null, source);
        int count = 0;
        for (int j = 0; j < text.length(); ++j) {
            if (ColorTable.indexOf(text.charAt(j)) != -1) {
                ++count;
            }
        }
        this.markerColors = new int[count];
        this.markerOffsets = new int[count];
        int seen = 0;
        int k = 0;
        final StringBuffer sb = new StringBuffer();
        while (k < text.length()) {
            final char ch = text.charAt(k);
            final int index = ColorTable.indexOf(ch);
            if (index != -1) {
                this.markerColors[seen] = ColorTable.colors[index];
                // Subtracting the markers already seen gives the offset in the stripped text: in
                // "aXb" with X a marker, X at k = 1 gets offset 1, the index of b.
                this.markerOffsets[seen] = k - seen;
                ++seen;
            }
            else {
                sb.append(ch);
            }
            ++k;
        }
        GameUtil.wrapText(GameScreen.font, sb.toString(), maxWidth);
        // Prefix 'D' unless the text already starts with one of the ColorTable.chars
        int needsPrefix = 1;
        for (int l = 0; l < ColorTable.chars.length; ++l) {
            if (text.charAt(0) == ColorTable.chars[l]) {
                needsPrefix = 0;
                break;
            }
        }
        if (needsPrefix != 0) {
            text = "D" + text;
        }
        final StringBuffer sb2 = new StringBuffer();
        for (int pos = 0; pos < text.length(); ++pos) {
            boolean isText = true;
            for (int c = 0; c < ColorTable.chars.length; ++c) {
                if (text.charAt(pos) == ColorTable.chars[c]) {
                    isText = false;
                    break;
                }
            }
            if (isText) {
                sb2.append(text.charAt(pos));
            }
        }
        int markerCount = 0;
        for (int pos = 0; pos < text.length(); ++pos) {
            if (ColorTable.indexOf(text.charAt(pos)) != -1) {
                ++markerCount;
            }
        }
        // The arrays are rebuilt from the prefixed text, replacing the results of the first pass;
        // if 'D' is itself a marker character, it adds a colour at offset 0.
        this.markerColors = new int[markerCount];
        this.markerOffsets = new int[markerCount];
        int stored = 0;
        int pos = 0;
        final StringBuffer sb3 = new StringBuffer();
        while (pos < text.length()) {
            final char ch = text.charAt(pos);
            final int index = ColorTable.indexOf(ch);
            if (index != -1) {
                this.markerColors[stored] = ColorTable.colors[index];
                // Same offset rule as the first pass, so two adjacent markers get the same offset.
                this.markerOffsets[stored] = pos - stored;
                ++stored;
            }
            else {
                sb3.append(ch);
            }
            ++pos;
        }
    }
}
