/*
 * Maps string resource names to int identifiers, so other code can refer to a string by a named
 * constant instead of a raw number. Every member is a public static final int initialised with a
 * literal, so the Java compiler inlines each value into callers at compile time. Changing a value
 * here therefore has no effect on callers that were already compiled. The class holds no mutable
 * state and has no methods, and its only constructor is private.
 */
package com.mikepenz.iconics.typeface.library.googlematerial;

public final class R$string {
        /**
         * The abc_ names take consecutive values from 0x7f110000 to 0x7f11001a, one step per name
         * in declaration order.
         */
        public static final int abc_action_bar_home_description = 0x7f110000;
        public static final int abc_action_bar_up_description = 0x7f110001;
        public static final int abc_action_menu_overflow_description = 0x7f110002;
        public static final int abc_action_mode_done = 0x7f110003;
        public static final int abc_activity_chooser_view_see_all = 0x7f110004;
        public static final int abc_activitychooserview_choose_application = 0x7f110005;
        public static final int abc_capital_off = 0x7f110006;
        public static final int abc_capital_on = 0x7f110007;
        public static final int abc_menu_alt_shortcut_label = 0x7f110008;
        public static final int abc_menu_ctrl_shortcut_label = 0x7f110009;
        public static final int abc_menu_delete_shortcut_label = 0x7f11000a;
        public static final int abc_menu_enter_shortcut_label = 0x7f11000b;
        public static final int abc_menu_function_shortcut_label = 0x7f11000c;
        public static final int abc_menu_meta_shortcut_label = 0x7f11000d;
        public static final int abc_menu_shift_shortcut_label = 0x7f11000e;
        public static final int abc_menu_space_shortcut_label = 0x7f11000f;
        public static final int abc_menu_sym_shortcut_label = 0x7f110010;
        public static final int abc_prepend_shortcut_label = 0x7f110011;
        public static final int abc_search_hint = 0x7f110012;
        public static final int abc_searchview_description_clear = 0x7f110013;
        public static final int abc_searchview_description_query = 0x7f110014;
        public static final int abc_searchview_description_search = 0x7f110015;
        public static final int abc_searchview_description_submit = 0x7f110016;
        public static final int abc_searchview_description_voice = 0x7f110017;
        public static final int abc_shareactionprovider_share_with = 0x7f110018;
        public static final int abc_shareactionprovider_share_with_application = 0x7f110019;
        public static final int abc_toolbar_collapse_description = 0x7f11001a;
        /**
         * Values jump here from 0x7f11001a to 0x7f110036, and jump again further down. The
         * identifiers are not a dense range, so never compute one by adding an offset to another;
         * always use the named constant.
         */
        public static final int define_AndroidIconics = 0x7f110036;
        public static final int define_GoogleMaterialDesignIcons = 0x7f110037;
        public static final int define_font_GoogleMaterial = 0x7f110038;
        public static final int define_processor_blink_alpha = 0x7f110039;
        public static final int define_processor_blink_scale = 0x7f11003a;
        public static final int define_processor_spin = 0x7f11003b;
        public static final int googlematerial_version = 0x7f110068;
        public static final int iconics_lib_version = 0x7f11006c;
        /**
         * The eleven library_AndroidIconics_ names differ only by suffix and take the consecutive
         * values 0x7f11006e through 0x7f110078. For example, 0x78 minus 0x6e is 10, which gives
         * eleven values counting both ends.
         */
        public static final int library_AndroidIconics_author = 0x7f11006e;
        public static final int library_AndroidIconics_authorWebsite = 0x7f11006f;
        public static final int library_AndroidIconics_isOpenSource = 0x7f110070;
        public static final int library_AndroidIconics_libraryDescription = 0x7f110071;
        public static final int library_AndroidIconics_libraryName = 0x7f110072;
        public static final int library_AndroidIconics_libraryVersion = 0x7f110073;
        public static final int library_AndroidIconics_libraryWebsite = 0x7f110074;
        public static final int library_AndroidIconics_licenseId = 0x7f110075;
        public static final int library_AndroidIconics_owner = 0x7f110076;
        public static final int library_AndroidIconics_repositoryLink = 0x7f110077;
        public static final int library_AndroidIconics_year = 0x7f110078;
        /**
         * This group has nine suffixes, 0x7f110079 through 0x7f110081. Unlike the AndroidIconics
         * group, it has no owner or year entry, so code that reads the same suffix set for both
         * groups has no constant to use for those two.
         */
        public static final int library_GoogleMaterialDesignIcons_author = 0x7f110079;
        public static final int library_GoogleMaterialDesignIcons_authorWebsite = 0x7f11007a;
        public static final int library_GoogleMaterialDesignIcons_isOpenSource = 0x7f11007b;
        public static final int library_GoogleMaterialDesignIcons_libraryDescription = 0x7f11007c;
        public static final int library_GoogleMaterialDesignIcons_libraryName = 0x7f11007d;
        public static final int library_GoogleMaterialDesignIcons_libraryVersion = 0x7f11007e;
        public static final int library_GoogleMaterialDesignIcons_libraryWebsite = 0x7f11007f;
        public static final int library_GoogleMaterialDesignIcons_licenseId = 0x7f110080;
        public static final int library_GoogleMaterialDesignIcons_repositoryLink = 0x7f110081;
        /**
         * These last two values are 0x7f1100bd and 0x7f1100c0, so they are not adjacent even
         * though no name is declared between them.
         */
        public static final int search_menu_title = 0x7f1100bd;
        public static final int status_bar_notification_info_overflow = 0x7f1100c0;

        /**
         * The private constructor prevents instantiation, so the constants are reachable only
         * through the class name.
         */
        private R$string() {}
    }
