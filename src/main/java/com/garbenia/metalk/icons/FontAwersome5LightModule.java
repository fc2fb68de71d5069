/*
 * Iconify font descriptor that pairs the bundled asset "fonts/fa-light-300.ttf" with the values of
 * FontAwersome5LightIcons as its glyph set.
 */
package com.garbenia.metalk.icons;

import com.joanzapata.iconify.Icon;
import com.joanzapata.iconify.IconFontDescriptor;

public class FontAwersome5LightModule implements IconFontDescriptor {

    @Override
    public String ttfFileName() {
        return "fonts/fa-light-300.ttf";
    }

    @Override
    public Icon[] characters() {
        return FontAwersome5LightIcons.values();
    }
}
