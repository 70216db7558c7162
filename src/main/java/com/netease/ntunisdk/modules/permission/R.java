package com.netease.ntunisdk.modules.permission;

public final class R {
    private R() {}

    public static final class string {
        private string() {}

        public static final int netease_permissionkit_sdk__cancel = 0x7f0c0242;

        public static final int netease_permissionkit_sdk__continue = 0x7f0c0243;

        public static final int netease_permissionkit_sdk__goto_settings = 0x7f0c0244;

        public static final int netease_permissionkit_sdk__goto_settings_tip = 0x7f0c0245;

        public static final int netease_permissionkit_sdk__refuse_tip = 0x7f0c0246;

    }

    public static final class layout {
        private layout() {}

        public static final int netease_permissionkit_sdk__dialog_ui = 0x7f0b00e7;

        public static final int netease_permissionkit_sdk__toast_layout = 0x7f0b00e8;

    }

    public static final class id {
        private id() {}

        public static final int dialog_ui_btn_2 = 0x7f0902f5;

        public static final int netease_permissionkit_sdk__content = 0x7f0902f6;

        public static final int netease_permissionkit_sdk__dialog_ui_btn_negative = 0x7f0902f7;

        public static final int netease_permissionkit_sdk__dialog_ui_btn_positive = 0x7f0902f8;

        public static final int netease_permissionkit_sdk__dialog_ui_button_bg = 0x7f0902f9;

        public static final int netease_permissionkit_sdk__dialog_ui_button_rl = 0x7f0902fa;

        public static final int netease_permissionkit_sdk__dialog_ui_cb = 0x7f0902fb;

        public static final int netease_permissionkit_sdk__dialog_ui_cb_tv = 0x7f0902fc;

        public static final int netease_permissionkit_sdk__dialog_ui_rl = 0x7f0902fd;

        public static final int netease_permissionkit_sdk__dialog_ui_rootview = 0x7f0902fe;

        public static final int netease_permissionkit_sdk__divide_line = 0x7f0902ff;

        public static final int netease_permissionkit_sdk__toast_content = 0x7f090300;

        public static final int permission_02_selector = 0x7f090301;

        public static final int permission_btn_01_pressed = 0x7f090302;

        public static final int permission_btn_02_normal = 0x7f090303;

        public static final int permission_btn_02_pressed = 0x7f090304;

    }

    public static final class drawable {
        private drawable() {}

        public static final int netease_permissionkit_sdk__dialog_ui_left_btn = 0x7f080297;

        public static final int netease_permissionkit_sdk__dialog_ui_right_btn = 0x7f080298;

        public static final int netease_permissionkit_sdk__permission_btn_01_normal = 0x7f080299;

        public static final int netease_permissionkit_sdk__permission_btn_01_pressed = 0x7f08029a;

        public static final int netease_permissionkit_sdk__permission_btn_02_normal = 0x7f08029b;

        public static final int netease_permissionkit_sdk__permission_btn_02_pressed = 0x7f08029c;

        public static final int netease_permissionkit_sdk__permission_line = 0x7f08029d;

        public static final int netease_permissionkit_sdk__permission_popup_bg = 0x7f08029f;

        public static final int netease_permissionkit_sdk__toast_background = 0x7f08029e;

    }

    public static final class dimen {
        private dimen() {}

        public static final int netease_permissionkit_sdk__height_15 = 0x7f070280;

        public static final int netease_permissionkit_sdk__height_35 = 0x7f070281;

        public static final int netease_permissionkit_sdk__margin_15 = 0x7f070282;

        public static final int netease_permissionkit_sdk__margin_20 = 0x7f070283;

        public static final int netease_permissionkit_sdk__margin_minus_2 = 0x7f070284;

        public static final int netease_permissionkit_sdk__margin_minus_7 = 0x7f070285;

        public static final int netease_permissionkit_sdk__padding_5 = 0x7f070286;

        public static final int netease_permissionkit_sdk__text_12 = 0x7f070287;

        public static final int netease_permissionkit_sdk__text_15 = 0x7f070288;

        public static final int netease_permissionkit_sdk__width_1 = 0x7f070289;

        public static final int netease_permissionkit_sdk__width_280 = 0x7f07028a;

    }

    public static final class color {
        private color() {}

        public static final int netease_permissionkit_sdk__pe_1 = 0x7f06015e;

        public static final int netease_permissionkit_sdk__pe_2 = 0x7f06015f;

        public static final int netease_permissionkit_sdk__pe_3 = 0x7f060160;

        public static final int netease_permissionkit_sdk__pe_5 = 0x7f060161;

    }

}
