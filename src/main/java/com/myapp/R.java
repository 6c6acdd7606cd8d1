package com.myapp;

public final class R {
    private R() {}

    public static final class string {
        private string() {}

        public static int app_name = 0x7f080001;
        public static int welcome_title = 0x7f08008e;
        public static int welcome_desc = 0x7f08008d;
        public static int welcome_badge = 0x7f08008c;
        public static int feature_architecture = 0x7f080033;
        public static int feature_architecture_desc = 0x7f080034;
        public static int feature_performance = 0x7f080035;
        public static int feature_performance_desc = 0x7f080036;
        public static int counter_title = 0x7f080027;
        public static int counter_clicks = 0x7f080025;
        public static int counter_button = 0x7f080024;
        public static int counter_reset = 0x7f080026;
        public static int status_title = 0x7f080086;
        public static int status_connected = 0x7f080085;
        public static int nav_home = 0x7f080074;
        public static int nav_details = 0x7f080072;
        public static int nav_go_details = 0x7f080073;
        public static int details_title = 0x7f080031;
        public static int details_desc = 0x7f08002a;
        public static int nav_back = 0x7f080071;
        public static int details_section_nav = 0x7f08002d;
        public static int details_section_nav_desc = 0x7f08002e;
        public static int details_section_i18n = 0x7f08002b;
        public static int details_section_i18n_desc = 0x7f08002c;
        public static int details_section_vm = 0x7f08002f;
        public static int details_section_vm_desc = 0x7f080030;
        public static int perm_title = 0x7f08007c;
        public static int perm_desc = 0x7f08007a;
        public static int perm_grant_button = 0x7f08007b;
        public static int perm_continue = 0x7f080079;
        public static int auth_login_tab = 0x7f080005;
        public static int auth_register_tab = 0x7f080009;
        public static int auth_username_hint = 0x7f08000c;
        public static int auth_password_hint = 0x7f080006;
        public static int auth_phone_hint = 0x7f080007;
        public static int auth_display_name_hint = 0x7f080002;
        public static int auth_login_button = 0x7f080004;
        public static int auth_register_button = 0x7f080008;
        public static int auth_switch_to_register = 0x7f08000b;
        public static int auth_switch_to_login = 0x7f08000a;
        public static int auth_error_required = 0x7f080003;
        public static int chats_search_hint = 0x7f08001d;
        public static int chats_no_results = 0x7f08001a;
        public static int chats_no_conversations = 0x7f080019;
        public static int chats_start_new = 0x7f08001f;
        public static int chats_title = 0x7f080020;
        public static int chats_online = 0x7f08001c;
        public static int chats_offline = 0x7f08001b;
        public static int chats_typing = 0x7f080021;
        public static int chat_send = 0x7f080017;
        public static int chat_attach_file = 0x7f080014;
        public static int chat_attach_image = 0x7f080015;
        public static int chat_type_message = 0x7f080018;
        public static int chat_file_attachment = 0x7f080016;
        public static int chats_search_results = 0x7f08001e;
        public static int profile_title = 0x7f080080;
        public static int profile_bio_hint = 0x7f08007d;
        public static int profile_save = 0x7f08007f;
        public static int profile_logout = 0x7f08007e;
    }
}
