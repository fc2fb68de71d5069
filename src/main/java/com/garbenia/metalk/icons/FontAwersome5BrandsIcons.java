package com.garbenia.metalk.icons;

import com.joanzapata.iconify.Icon;

/**
 * Glyphs for the brands font that FontAwersome5BrandsModule registers. The font in the assets is a
 * stand-in, so the character codes are placeholders (distinct private-use code points). The key is
 * built from the constant name, so renaming a constant changes its key.
 */
public enum FontAwersome5BrandsIcons implements Icon {
    fa_brands_vk('\ue000'),
    fa_brands_facebook_f('\ue001'),
    fa_brands_facebook_messenger('\ue002'),
    fa_brands_odnoklassniki('\ue003'),
    fa_brands_yandex('\ue004'),
    fa_brands_whatsapp('\ue005'),
    fa_brands_instagram('\ue006'),
    fa_brands_viber('\ue007'),
    fa_brands_telegram('\ue008'),
    fa_brands_shopping_basket('\ue009'),
    fa_brands_ethereum('\ue00a'),
    fa_brands_skype('\ue00b');

    char character;

    FontAwersome5BrandsIcons(char character) {
        this.character = character;
    }

    @Override public String key() {
        // Example: fa_brands_skype gives "fa-brands-skype".
        return name().replace('_', '-');
    }

    @Override public char character() {
        return character;
    }
}
