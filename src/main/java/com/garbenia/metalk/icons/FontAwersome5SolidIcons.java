package com.garbenia.metalk.icons;

import com.joanzapata.iconify.Icon;

/**
 * Glyphs for the solid font that FontAwersome5SolidModule registers. The font in the assets is a
 * stand-in, so the character codes are placeholders (distinct private-use code points). The key is
 * built from the constant name, so renaming a constant changes its key.
 */
public enum FontAwersome5SolidIcons implements Icon {
    fa_solid_circle('\ue100'),
    fa_solid_flag('\ue101');

    char character;

    FontAwersome5SolidIcons(char character) {
        this.character = character;
    }

    @Override public String key() {
        // Example: fa_solid_flag gives "fa-solid-flag".
        return name().replace('_', '-');
    }

    @Override public char character() {
        return character;
    }
}
