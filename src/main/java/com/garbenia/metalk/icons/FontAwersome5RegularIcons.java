package com.garbenia.metalk.icons;

import com.joanzapata.iconify.Icon;

/**
 * Glyphs for the regular font that FontAwersome5RegularModule registers. The font in the assets is a
 * stand-in, so the character codes are placeholders (distinct private-use code points). The key is
 * built from the constant name, so renaming a constant changes its key.
 */
public enum FontAwersome5RegularIcons implements Icon {
    ; // the code names no regular glyph yet

    char character;

    FontAwersome5RegularIcons(char character) {
        this.character = character;
    }

    @Override public String key() {
        // Example: fa_regular_circle would give "fa-regular-circle".
        return name().replace('_', '-');
    }

    @Override public char character() {
        return character;
    }
}
