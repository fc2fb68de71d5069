/*
 * Iconify font descriptor that pairs the bundled asset "fonts/fa-brands-400.ttf" with the values
 * of FontAwersome5BrandsIcons as its glyph set.
 */
package com.garbenia.metalk.icons;

import com.joanzapata.iconify.Icon;
import com.joanzapata.iconify.IconFontDescriptor;

public class FontAwersome5BrandsModule implements IconFontDescriptor {

    @Override
    public String ttfFileName() {
        return "fonts/fa-brands-400.ttf";
    }

    @Override
    public Icon[] characters() {
        return FontAwersome5BrandsIcons.values();
    }
}
