package edu.solbeto.aiml.seniorcare;

public final class R {
    private R() {
    }

    public static final class anim {
        private anim() {
        }

        public static int fade_in_1sec = 2130771998;
        public static int fade_out_1sec = 2130771999;
        public static int fade_out_2sec = 2130772000;
        public static int overshootscale_anim = 2130772017;
    }

    public static final class attr {
        private attr() {
        }

        public static int indicatorColor = 2130903577;
        public static int indicatorName = 2130903581;
        public static int maxHeight = 2130903811;
        public static int maxWidth = 2130903815;
        public static int minHeight = 2130903821;
        public static int minWidth = 2130903825;
    }

    public static final class color {
        private color() {
        }

        public static int black = 2131034145;
        public static int chip_background = 2131034161;
        public static int chip_stroke = 2131034162;
        public static int purple_200 = 2131034765;
        public static int purple_500 = 2131034766;
        public static int purple_700 = 2131034767;
        public static int teal_200 = 2131034785;
        public static int teal_700 = 2131034786;
        public static int white = 2131034794;
    }

    public static final class dimen {
        private dimen() {
        }

        public static int splash_loadDot_topMargin = 2131100351;
    }

    public static final class drawable {
        private drawable() {
        }

        public static int alarm_screen_background = 2131165304;
        public static int baseline_android_48 = 2131165307;
        public static int baseline_blind_48 = 2131165308;
        public static int baseline_mic_24 = 2131165309;
        public static int baseline_stop_24 = 2131165310;
        public static int chat_dialog_ai = 2131165320;
        public static int chat_dialog_ai_9 = 2131165321;
        public static int chat_dialog_human = 2131165322;
        public static int chat_dialog_human_9 = 2131165323;
        public static int chat_screen_background = 2131165324;
        public static int circle_shape = 2131165325;
        public static int gradient_background = 2131165335;
        public static int ic_alarm = 2131165338;
        public static int ic_edit = 2131165342;
        public static int ic_launcher_background = 2131165344;
        public static int ic_launcher_foreground = 2131165345;
        public static int ic_more_vert = 2131165349;
        public static int ic_person = 2131165354;
        public static int ic_profile = 2131165355;
        public static int login_background = 2131165357;
        public static int login_rounded_button = 2131165358;
        public static int message_background = 2131165380;
        public static int mic_button = 2131165381;
        public static int mic_button_pressed = 2131165382;
        public static int mic_button_selector = 2131165383;
        public static int mic_dialog = 2131165384;
        public static int mic_dialog_9 = 2131165385;
        public static int my_message_background = 2131165423;
        public static int myinfo_profile_circle = 2131165424;
        public static int other_message_background = 2131165438;
        public static int round_image = 2131165440;
        public static int splash_background = 2131165441;
    }

    public static final class id {
        private id() {
        }

        public static int action_reconnect = 2131230787;
        public static int add_alarm_button = 2131230792;
        public static int add_alarm_cancel = 2131230793;
        public static int add_alarm_save = 2131230794;
        public static int alarm_answerCall = 2131230795;
        public static int alarm_denyCall = 2131230796;
        public static int alarm_name = 2131230797;
        public static int alarm_recyclerview = 2131230798;
        public static int alarm_time_picker = 2131230799;
        public static int change_image_button = 2131230842;
        public static int chat_avatar = 2131230843;
        public static int chat_drawer_layout = 2131230844;
        public static int chat_message = 2131230845;
        public static int chat_nav_view = 2131230846;
        public static int chat_speak_record_background = 2131230847;
        public static int chat_time = 2131230848;
        public static int chip_friday = 2131230851;
        public static int chip_group_days = 2131230852;
        public static int chip_monday = 2131230853;
        public static int chip_saturday = 2131230854;
        public static int chip_sunday = 2131230855;
        public static int chip_thursday = 2131230856;
        public static int chip_tuesday = 2131230857;
        public static int chip_wednesday = 2131230858;
        public static int imageView = 2131230971;
        public static int imageView2 = 2131230972;
        public static int imageView3 = 2131230973;
        public static int item_alarm_days = 2131230981;
        public static int item_alarm_time = 2131230982;
        public static int item_alarm_title = 2131230983;
        public static int item_chat_sperator = 2131230984;
        public static int item_chat_sperator_text = 2131230985;
        public static int item_menu_button = 2131230986;
        public static int login_button = 2131231001;
        public static int login_name = 2131231002;
        public static int login_pbar = 2131231003;
        public static int lottieAnimationView = 2131231004;
        public static int materialToolbar = 2131231013;
        public static int menu_action_delete = 2131231035;
        public static int menu_action_edit = 2131231036;
        public static int micButton = 2131231038;
        public static int mic_dialog = 2131231039;
        public static int nav_alarm_info = 2131231073;
        public static int profile_image = 2131231114;
        public static int recyclerView = 2131231122;
        public static int relativeLayout = 2131231123;
        public static int splash_status_text = 2131231188;
        public static int switchActive = 2131231212;
        public static int user_age = 2131231265;
        public static int user_gender = 2131231266;
        public static int user_name = 2131231267;
    }

    public static final class layout {
        private layout() {
        }

        public static int activity_alarm_info = 2131427356;
        public static int activity_alarm_screen = 2131427357;
        public static int activity_chat = 2131427358;
        public static int activity_login = 2131427359;
        public static int activity_my_info = 2131427360;
        public static int activity_splash = 2131427361;
        public static int dialog_add_alarm = 2131427379;
        public static int item_alarm = 2131427380;
        public static int item_chat = 2131427381;
        public static int nav_header = 2131427433;
    }

    public static final class menu {
        private menu() {
        }

        public static int chat_drawer_menu = 2131558400;
        public static int menu_alarm_menu = 2131558401;
        public static int menu_main = 2131558402;
    }

    public static final class mipmap {
        private mipmap() {
        }

        public static int ic_launcher = 2131623936;
        public static int ic_launcher_elf = 2131623937;
        public static int ic_launcher_elf_background = 2131623938;
        public static int ic_launcher_elf_foreground = 2131623939;
        public static int ic_launcher_elf_round = 2131623940;
        public static int ic_launcher_round = 2131623941;
    }

    public static final class raw {
        private raw() {
        }

        public static int chat_record_wave_anim = 2131755008;
        public static int mic_record = 2131755009;
        public static int mic_record2 = 2131755010;
        public static int phone_call = 2131755011;
        public static int phone_call2 = 2131755012;
        public static int phone_call3 = 2131755013;
        public static int phone_call_deny = 2131755014;
        public static int splash_loading_dots = 2131755015;
        public static int splash_loading_dots2 = 2131755016;
    }

    public static final class string {
        private string() {
        }

        public static int app_name = 2131820573;
        public static int chat_nav_close = 2131820584;
        public static int chat_nav_open = 2131820585;
        public static int login_welcome = 2131820599;
        public static int splash_connect = 2131820706;
        public static int splash_connected = 2131820707;
        public static int splash_getInformation = 2131820708;
    }

    public static final class style {
        private style() {
        }

        public static int AppTheme = 2131886089;
        public static int CustomButton = 2131886365;
        public static int IndicatorView = 2131886366;
        public static int IndicatorView_Large = 2131886367;
        public static int IndicatorView_Small = 2131886368;
        public static int Theme_SeniorCare = 2131886695;
    }

    public static final class styleable {
        private styleable() {
        }

        public static int[] IndicatorView = {2130903577, 2130903581, 2130903811, 2130903815, 2130903821, 2130903825};
        public static int IndicatorView_indicatorColor = 0;
        public static int IndicatorView_indicatorName = 1;
        public static int IndicatorView_maxHeight = 2;
        public static int IndicatorView_maxWidth = 3;
        public static int IndicatorView_minHeight = 4;
        public static int IndicatorView_minWidth = 5;
    }

    public static final class xml {
        private xml() {
        }

        public static int backup_rules = 2132017152;
        public static int data_extraction_rules = 2132017153;
        public static int file_paths = 2132017154;
        public static int provider_paths = 2132017155;
    }
}
