/*
 * Iconify font descriptor that pairs the bundled asset "fonts/fa-solid-900.ttf" with the values of
 * FontAwersome5SolidIcons as its glyph set.
 */
package com.garbenia.metalk.icons;

import com.joanzapata.iconify.Icon;
import com.joanzapata.iconify.IconFontDescriptor;

public class FontAwersome5SolidModule implements IconFontDescriptor {

    @Override
    public String ttfFileName() {
        return "fonts/fa-solid-900.ttf";
    }

    @Override
    public Icon[] characters() {
        return FontAwersome5SolidIcons.values();
    }
}
