// Stand-in for Minecraft's Font: fixed-width text metrics (6 pixels a character, no glyphs).
package net.minecraft.client.gui;

public class Font {
    public static final int CHAR_WIDTH = 6;

    /** width */
    public int m_92895_(String text) {
        // Fixed 6 per character, unlike Minecraft, which sums each glyph's width.
        return text == null ? 0 : text.length() * CHAR_WIDTH;
    }
}
