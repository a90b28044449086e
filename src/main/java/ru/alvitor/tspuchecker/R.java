package ru.alvitor.tspuchecker;

public final class R {
    public static final class color {
        public static int icon_background=2131034207;
        private color(){}
    }

    public static final class drawable {
        public static int ic_logo=2131165330;
        public static int ic_logo_inset=2131165331;
        public static int ic_logo_mono=2131165332;
        public static int ic_nav_check=2131165341;
        public static int ic_nav_history=2131165342;
        public static int ic_nav_info=2131165343;
        public static int ic_nav_rating=2131165344;
        public static int ic_nav_services=2131165345;
        public static int icon_background=2131165347;
        public static int launch_background=2131165348;
        public static int network_matrix=2131165409;
        private drawable(){}
    }

    public static final class id {
        public static int back=2131230811;
        public static int lists=2131230966;
        public static int new_check=2131231039;
        public static int next=2131231040;
        public static int open_results=2131231051;
        public static int ping=2131231084;
        public static int ports=2131231085;
        public static int run_count=2131231103;
        public static int run_progress=2131231104;
        public static int server_mode=2131231128;
        public static int start=2131231156;
        public static int target=2131231182;
        public static int update_retry=2131231223;
        public static int update_store=2131231224;
        public static int update_website=2131231225;
        public static int web_mode=2131231236;
        public static int wizard_step=2131231241;
        private id(){}
    }

    public static final class mipmap {
        public static int ic_launcher=2131558400;
        private mipmap(){}
    }

    public static final class string {
        public static int vpn_refresh_ip=2131689644;
        private string(){}
    }

    public static final class style {
        public static int AppTheme=2131755019;
        public static int LaunchTheme=2131755302;
        private style(){}
    }

    public static final class xml {
        public static int data_extraction_rules=2131886080;
        private xml(){}
    }
    private R(){}
}
