/*
 * Holds fixed int identifiers grouped by kind into nested classes: drawables, layouts, styles,
 * view ids and styleable attribute sets. Every field is static final, and the scalar ints are
 * compile-time constants that the Java compiler copies into each class reading them, so a changed
 * value reaches callers only once they are recompiled. Styleable adds int arrays, which are not
 * inlined, together with index constants into them. The shown code computes or changes none of
 * these values; they are plain lookups by name.
 */
package com.renmelio.util;

public final class ResourceIds {
    /**
     * Values ascend in declaration order but leave gaps, e.g. ic_action_save at 0x7f020070 is
     * followed by 0x7f020074. An identifier therefore can't be computed from its neighbour by
     * adding one.
     */
    public static final class Drawable {
        public static final int bg_progress_hint_popup = 0x7f020053;
        public static final int bg_round_rectangle = 0x7f020054;
        public static final int common_full_open_on_phone = 0x7f020056;
        public static final int common_google_signin_btn_icon_dark = 0x7f020057;
        public static final int common_google_signin_btn_icon_dark_focused = 0x7f020058;
        public static final int common_google_signin_btn_icon_dark_normal = 0x7f020059;
        public static final int common_google_signin_btn_icon_dark_normal_background = 0x7f02005a;
        public static final int common_google_signin_btn_icon_disabled = 0x7f02005b;
        public static final int common_google_signin_btn_icon_light = 0x7f02005c;
        public static final int common_google_signin_btn_icon_light_focused = 0x7f02005d;
        public static final int common_google_signin_btn_icon_light_normal = 0x7f02005e;
        public static final int common_google_signin_btn_icon_light_normal_background = 0x7f02005f;
        public static final int common_google_signin_btn_text_dark = 0x7f020060;
        public static final int common_google_signin_btn_text_dark_focused = 0x7f020061;
        public static final int common_google_signin_btn_text_dark_normal = 0x7f020062;
        public static final int common_google_signin_btn_text_dark_normal_background = 0x7f020063;
        public static final int common_google_signin_btn_text_disabled = 0x7f020064;
        public static final int common_google_signin_btn_text_light = 0x7f020065;
        public static final int common_google_signin_btn_text_light_focused = 0x7f020066;
        public static final int common_google_signin_btn_text_light_normal = 0x7f020067;
        public static final int common_google_signin_btn_text_light_normal_background = 0x7f020068;
        public static final int flash_blue_background = 0x7f020069;
        public static final int flash_red_background = 0x7f02006a;
        public static final int go_right = 0x7f02006b;
        public static final int googleg_disabled_color_18 = 0x7f02006c;
        public static final int googleg_standard_color_18 = 0x7f02006d;
        public static final int ic_action_accept = 0x7f02006e;
        public static final int ic_action_remove = 0x7f02006f;
        public static final int ic_action_save = 0x7f020070;
        public static final int ic_affine_handle = 0x7f020074;
        public static final int ic_affine_selected = 0x7f020075;
        public static final int ic_browser_after_nuclear_war = 0x7f02008a;
        public static final int ic_go_left = 0x7f0200a7;
        public static final int ic_go_left_disabled = 0x7f0200a8;
        public static final int ic_go_right = 0x7f0200a9;
        public static final int ic_go_right_disabled = 0x7f0200aa;
        public static final int ic_launcher = 0x7f0200b7;
        public static final int ic_menu_help = 0x7f0200c2;
        public static final int ic_menu_star = 0x7f0200c3;
        public static final int ic_page_active = 0x7f0200cd;
        public static final int ic_page_inactive = 0x7f0200ce;
        public static final int ic_perspective_handle = 0x7f0200d1;
        public static final int ic_perspective_selected = 0x7f0200d2;
        public static final int ic_rect_handle = 0x7f0200d4;
        public static final int ic_rect_resize_handle = 0x7f0200d5;
        public static final int ic_rect_rotate_handle = 0x7f0200d6;
        public static final int ic_text_bubble_bottom_left = 0x7f0200ec;
        public static final int ic_text_bubble_bottom_right = 0x7f0200ed;
        public static final int ic_text_bubble_top_left = 0x7f0200ee;
        public static final int ic_text_bubble_top_right = 0x7f0200ef;
        public static final int ic_youtube = 0x7f020101;
        public static final int list_item_selector = 0x7f020103;
        public static final int scrubber_control_normal_holo = 0x7f020113;
        public static final int thumb_big = 0x7f020117;
    }

    /**
     * Also ascending with gaps. No value appears in more than one of Drawable, Layout, Style and
     * Id, so an id from one group never equals one from another.
     */
    public static final class Layout {
        public static final int activity_color_swatch_2 = 0x7f03001f;
        public static final int bubble_toast = 0x7f03002f;
        public static final int color_swatch_view = 0x7f030031;
        public static final int help_dialog = 0x7f030037;
        public static final int help_item = 0x7f030038;
        public static final int icon_toast = 0x7f030039;
        public static final int list_adapter_dialog = 0x7f03003b;
        public static final int object_list_item = 0x7f03004b;
        public static final int page_coach_mark = 0x7f030054;
        public static final int progress_hint_popup = 0x7f030055;
        public static final int seekbar_hint = 0x7f030056;
        public static final int spinner_dialog = 0x7f03005a;
        public static final int text_list_item = 0x7f03005c;
    }

    /**
     * Four ascending constants. Callers refer to these exact names, so a rename has to be applied
     * at every use.
     */
    public static final class Style {
        public static final int Theme_IAPTheme = 0x7f080110;
        public static final int drawable_button = 0x7f080166;
        public static final int fade_in_out = 0x7f080167;
        public static final int gray_button = 0x7f080168;
    }

    /**
     * Neither names nor values follow one order here: action_settings holds the largest value yet
     * comes first, and coach_mark_image_view precedes coach_mark_page_view while holding the
     * larger value. All 28 values are distinct.
     */
    public static final class Id {
        public static final int action_settings = 0x7f0c0150;
        public static final int adjust_height = 0x7f0c001e;
        public static final int adjust_width = 0x7f0c001f;
        public static final int auto = 0x7f0c0028;
        public static final int bottom = 0x7f0c002b;
        public static final int color_hue_list = 0x7f0c00ba;
        public static final int color_sat_list = 0x7f0c00bb;
        public static final int coach_mark_image_view = 0x7f0c013f;
        public static final int coach_mark_page_view = 0x7f0c013e;
        public static final int dark = 0x7f0c0029;
        public static final int help_item_icon = 0x7f0c00de;
        public static final int help_item_list = 0x7f0c00dd;
        public static final int help_item_text = 0x7f0c00df;
        public static final int icon_only = 0x7f0c0025;
        public static final int image = 0x7f0c0034;
        public static final int left = 0x7f0c002c;
        public static final int light = 0x7f0c002a;
        public static final int list_view = 0x7f0c00e3;
        public static final int middle = 0x7f0c001d;
        public static final int none = 0x7f0c000f;
        public static final int right = 0x7f0c002d;
        public static final int spinner = 0x7f0c0140;
        public static final int standard = 0x7f0c0026;
        public static final int text = 0x7f0c00b9;
        public static final int text_view = 0x7f0c00b7;
        public static final int toast_layout_root = 0x7f0c00b8;
        public static final int top = 0x7f0c002e;
        public static final int wide = 0x7f0c0027;
    }

    /**
     * Each int array is followed by index constants whose values are positions in that array, from
     * 0 up to its length minus one. Adding, removing or reordering an array entry means
     * renumbering the matching constants.
     */
    public static final class Styleable {
        public static final int[] AdsAttrs = {
            0x7f010021, 0x7f010022, 0x7f010023
        };
        /**
         * 0, 1 and 2 cover the three entries of AdsAttrs, so AdsAttrs[AdsAttrs_adUnitId] is the
         * last one.
         */
        public static final int AdsAttrs_adSize = 0;
        public static final int AdsAttrs_adSizes = 1;
        public static final int AdsAttrs_adUnitId = 2;
        public static final int[] BitmapStateDrawableButton = {
            0x7f0100a0, 0x7f0100a1, 0x7f0100a2, 0x7f0100a3, 0x7f0100a4, 0x7f0100a5
        };
        /**
         * Six indexes for six entries: the bitmap constants take 0 to 2 and the text constants
         * take 3 to 5.
         */
        public static final int BitmapStateDrawableButton_bitmap_0 = 0;
        public static final int BitmapStateDrawableButton_bitmap_1 = 1;
        public static final int BitmapStateDrawableButton_bitmap_2 = 2;
        public static final int BitmapStateDrawableButton_text_0 = 3;
        public static final int BitmapStateDrawableButton_text_1 = 4;
        public static final int BitmapStateDrawableButton_text_2 = 5;
        /**
         * A one-entry array, so its only valid index is 0.
         */
        public static final int[] CheckableImageButton = {
            0x7f0100a7
        };
        public static final int CheckableImageButton_checked = 0;
        public static final int[] ColorSwatch = {
            0x7f0100a9, 0x7f0100aa
        };
        /**
         * Declared out of numeric order: has_gray_level is index 1 and has_transparency is index
         * 0, so the textual order does not give the array position.
         */
        public static final int ColorSwatch_has_gray_level = 1;
        public static final int ColorSwatch_has_transparency = 0;
        public static final int[] ImageButtonEx = {
            0x7f0100b7, 0x7f0100b8
        };
        /**
         * As with ColorSwatch, the listing order is reversed: trigger is the first entry and delay
         * the second.
         */
        public static final int ImageButtonEx_delay = 1;
        public static final int ImageButtonEx_trigger = 0;
        /**
         * Nine entries, addressed by the ItemAttrs_ constants further down, which take each value
         * from 0 to 8 exactly once.
         */
        public static final int[] ItemAttrs = {
            0x7f0100b9, 0x7f0100ba, 0x7f0100bb, 0x7f0100bc, 0x7f0100bd, 0x7f0100be, 0x7f0100bf,
            0x7f0100c0, 0x7f0100c1
        };
        /**
         * Declared between ItemAttrs and its indexes. Its own three indexes come after them and
         * are listed with circleCrop, the highest at 2, first.
         */
        public static final int[] LoadingImageView = {
            0x7f0100c5, 0x7f0100c6, 0x7f0100c7
        };
        /**
         * item_highlight is 0 although it comes fourth in this list, e.g.
         * ItemAttrs[ItemAttrs_item_padding] reads the fifth array entry.
         */
        public static final int ItemAttrs_item_border_color = 1;
        public static final int ItemAttrs_item_border_highlight = 2;
        public static final int ItemAttrs_item_border_width = 3;
        public static final int ItemAttrs_item_highlight = 0;
        public static final int ItemAttrs_item_index = 6;
        public static final int ItemAttrs_item_list = 5;
        public static final int ItemAttrs_item_padding = 4;
        public static final int ItemAttrs_onItemClick = 7;
        public static final int ItemAttrs_onItemLongClick = 8;
        public static final int LoadingImageView_circleCrop = 2;
        public static final int LoadingImageView_imageAspectRatio = 1;
        public static final int LoadingImageView_imageAspectRatioAdjust = 0;
        /**
         * Three entries indexed 0 to 2 in declaration order, with buttonSize first.
         */
        public static final int[] SignInButton = {
            0x7f0100e3, 0x7f0100e4, 0x7f0100e5
        };
        public static final int SignInButton_buttonSize = 0;
        public static final int SignInButton_colorScheme = 1;
        public static final int SignInButton_scopeUris = 2;
        /**
         * Six entries; the index constants below run from shadowDrawable at 0 to stickTo at 5 but
         * are listed by name, not by value.
         */
        public static final int[] SlidingLayer = {
            0x7f0100e6, 0x7f0100e7, 0x7f0100e8, 0x7f0100e9, 0x7f0100ea, 0x7f0100eb
        };
        public static final int SlidingLayer_closeOnTapEnabled = 2;
        public static final int SlidingLayer_offsetWidth = 4;
        public static final int SlidingLayer_openOnTapEnabled = 3;
        public static final int SlidingLayer_shadowDrawable = 0;
        public static final int SlidingLayer_shadowWidth = 1;
        public static final int SlidingLayer_stickTo = 5;
    }
}
