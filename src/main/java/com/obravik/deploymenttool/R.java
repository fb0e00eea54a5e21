package com.obravik.deploymenttool;

public final class R {
    private R() {
    }

    public static final class color {
        public static int black = 2131034145;
        public static int white = 2131034750;

        private color() {
        }
    }

    public static final class drawable {
        public static int ic_launcher_background = 2131165323;
        public static int ic_launcher_foreground = 2131165324;

        private drawable() {
        }
    }

    public static final class id {
        public static int button_db_backup = 2131230820;
        public static int button_download_anydesk = 2131230821;
        public static int button_download_file_manager = 2131230822;
        public static int button_download_gboard = 2131230823;
        public static int button_download_local_app = 2131230824;
        public static int button_download_local_resources = 2131230825;
        public static int button_download_rustdesk = 2131230826;
        public static int button_install_server_and_plugin = 2131230827;
        public static int button_install_server_and_plugin_jp = 2131230828;
        public static int button_open_download_site = 2131230829;
        public static int button_switch_language = 2131230830;
        public static int log_scroll = 2131230970;
        public static int main_screen = 2131230973;
        public static int nav_graph = 2131231034;
        public static int nav_host_fragment_content_main = 2131231036;
        public static int text_log_output = 2131231190;
        public static int text_log_title = 2131231191;
        public static int toolbar = 2131231203;

        private id() {
        }
    }

    public static final class layout {
        public static int activity_main = 2131427356;
        public static int content_main = 2131427357;
        public static int fragment_main_screen = 2131427374;

        private layout() {
        }
    }

    public static final class mipmap {
        public static int ic_launcher = 2131558400;
        public static int ic_launcher_round = 2131558401;

        private mipmap() {
        }
    }

    public static final class navigation {
        public static int nav_graph = 2131623936;

        private navigation() {
        }
    }

    public static final class string {
        public static int app_name = 2131755036;
        public static int db_backup = 2131755048;
        public static int download_anydesk = 2131755049;
        public static int download_file_manager = 2131755050;
        public static int download_gboard = 2131755051;
        public static int download_local_server_app = 2131755052;
        public static int download_local_server_resources = 2131755053;
        public static int download_rustdesk = 2131755054;
        public static int install_server_and_plugin = 2131755062;
        public static int install_server_and_plugin_jp = 2131755063;
        public static int log_output_title = 2131755065;
        public static int log_ready_message = 2131755066;
        public static int main_screen_label = 2131755078;
        public static int open_download_site = 2131755165;

        private string() {
        }
    }

    public static final class style {
        public static int Base_Theme_DeploymentTool = 2131820631;
        public static int Theme_DeploymentTool = 2131821075;

        private style() {
        }
    }

    public static final class xml {
        public static int backup_rules = 2131951616;
        public static int data_extraction_rules = 2131951617;
        public static int file_paths = 2131951618;
        public static int locales_config = 2131951619;

        private xml() {
        }
    }
}
