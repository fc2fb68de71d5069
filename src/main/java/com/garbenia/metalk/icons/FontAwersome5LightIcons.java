/*
 * Iconify icon set for the light font, where each constant carries one character code point. key()
 * turns a constant's name into its lookup key by replacing every underscore with a hyphen, and
 * character() returns the stored code point. FontAwersome5LightModule registers these values
 * together with the light font file.
 */
package com.garbenia.metalk.icons;

import com.joanzapata.iconify.Icon;

public enum FontAwersome5LightIcons implements Icon {
    /**
     * A constant's name is its key, so renaming a constant changes the key and any text that uses
     * the old key stops matching.
     */
    fa_light_user('\uf007'),
    fa_light_check('\uf00c'),
    fa_light_check_double('\uf560'),
    fa_light_cog('\uf013'),
    fa_light_clock_o('\uf017'),
    fa_light_map_marker('\uf041'),
    fa_light_question_circle('\uf059'),
    fa_light_crosshairs('\uf05b'),
    fa_light_phone('\uf095'),
    fa_light_hand_o_right('\uf0a4'),
    fa_light_arrow_circle_right('\uf0a9'),
    fa_light_cloud_upload('\uf0ee'),
    fa_light_caret_down('\uf0d7'),
    fa_light_desktop('\uf108'),
    fa_light_tablet('\uf10a'),
    fa_light_reply('\uf3e5'),
    fa_light_exclamation_circle('\uf06a'),
    fa_light_exclamation_triangle('\uf071'),
    fa_light_ellipsis_h('\uf141'),
    fa_light_ellipsis_v('\uf142'),
    fa_light_ellipsis_h_alt('\uf39b'),
    fa_light_compass('\uf14e'),
    fa_light_wifi('\uf1eb'),
    fa_light_at('\uf1fa'),
    fa_light_comment_dots('\uf4ad'),
    fa_light_hashtag('\uf292'),
    fa_light_sync_alt('\uf2f1'),
    fa_light_arrow_left('\uf060'),
    fa_light_envelope('\uf0e0'),
    fa_light_magic('\uf0d0'),
    fa_light_times('\uf00d'),
    fa_light_flag('\uf024'),
    fa_light_plus('\uf067'),
    fa_light_pencil('\uf040'),
    fa_light_sign_in('\uf090'),
    fa_light_eye('\uf06e'),
    fa_light_eye_slash('\uf070'),
    fa_light_comments('\uf086'),
    fa_light_search('\uf002'),
    fa_light_globe('\uf0ac'),
    fa_light_angle_down('\uf107'),
    fa_light_angle_right('\uf105'),
    fa_light_tags('\uf02c'),
    fa_light_car('\uf1b9'),
    fa_light_comment_lines('\uf4b0'),
    fa_light_cogs('\uf085');

    /**
     * Code point given by the constant's declaration; package-private and set once by the
     * constructor.
     */
    char character;

    FontAwersome5LightIcons(char character) {
        this.character = character;
    }

    /**
     * Example: fa_light_check_double yields "fa-light-check-double".
     */
    @Override public String key() {
        return name().replace('_', '-');
    }

    @Override public char character() {
        return character;
    }
}
