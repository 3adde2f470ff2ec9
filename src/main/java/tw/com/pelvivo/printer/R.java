package tw.com.pelvivo.printer;

public final class R {

    public static final class drawable {
        public static final int ic_launcher_background = 2131230859;
        public static final int ic_launcher_foreground = 2131230860;
        public static final int ic_menu_exit_app = 2131230896;
        public static final int ic_menu_list = 2131230909;
        public static final int ic_menu_logout = 2131230911;
        public static final int ic_menu_post_add = 2131230930;
        public static final int ic_menu_settings = 2131230945;

        private drawable() {
        }
    }

    public static final class menu {
        public static final int device_types = 2131623936;
        public static final int printer_machines = 2131623937;
        public static final int top_app_bar = 2131623938;

        private menu() {
        }
    }

    public static final class string {
        public static final int DeviceCode = 2131820544;
        public static final int DeviceImgCutPreWrap = 2131820545;
        public static final int DeviceIp = 2131820546;
        public static final int DeviceMachine = 2131820547;
        public static final int DeviceName = 2131820548;
        public static final int DevicePort = 2131820549;
        public static final int DeviceType = 2131820550;
        public static final int StickerDark = 2131820551;
        public static final int StickerGap = 2131820552;
        public static final int StickerHeight = 2131820553;
        public static final int StickerMode = 2131820554;
        public static final int StickerSpeed = 2131820555;
        public static final int StickerTop = 2131820556;
        public static final int activity_main_connector = 2131820584;
        public static final int app_name = 2131820586;
        public static final int applyConfiguration = 2131820588;
        public static final int btDelete = 2131820595;
        public static final int btSave = 2131820596;
        public static final int btStart = 2131820597;
        public static final int btStop = 2131820598;
        public static final int device_configure = 2131820603;
        public static final int endState = 2131820604;
        public static final int startState = 2131820719;
        public static final int textCash = 2131820721;
        public static final int textOff = 2131820722;
        public static final int textOn = 2131820723;
        public static final int titleDeviceActivity = 2131820724;
        public static final int titleLogsActivity = 2131820725;

        private string() {
        }
    }

    public static final class array {
        public static final int device_types = 2130903040;
        public static final int printer_machines = 2130903041;

        private array() {
        }
    }

    private R() {
    }

    public static final class color {
        public static final int black = 2131099681;
        public static final int purple_200 = 2131100272;
        public static final int purple_500 = 2131100273;
        public static final int purple_700 = 2131100274;
        public static final int teal_200 = 2131100287;
        public static final int teal_700 = 2131100288;
        public static final int tfet_foreground = 2131100289;
        public static final int tfet_textColorHighlight = 2131100290;
        public static final int white = 2131100293;

        private color() {
        }
    }

    public static final class dimen {
        public static final int activity_horizontal_margin = 2131165265;
        public static final int activity_vertical_margin = 2131165266;
        public static final int tfet_layout_height = 2131165884;
        public static final int tfet_textSize = 2131165885;

        private dimen() {
        }
    }

    public static final class id {
        public static final int MainActivity = 2131296262;
        public static final int StickerDarkLayout = 2131296269;
        public static final int StickerGapLayout = 2131296270;
        public static final int StickerHeightLayout = 2131296271;
        public static final int StickerModeLayout = 2131296272;
        public static final int StickerSpeedLayout = 2131296273;
        public static final int StickerTopLayout = 2131296274;
        public static final int action_bar_add_config = 2131296316;
        public static final int action_bar_exit = 2131296318;
        public static final int action_bar_logs = 2131296319;
        public static final int action_bar_watch_config = 2131296324;
        public static final int btApplyConfiguration = 2131296365;
        public static final int btDelete = 2131296366;
        public static final int btSave = 2131296367;
        public static final int btWebSocketServiceToggle = 2131296368;
        public static final int cbCash = 2131296374;
        public static final int device_config_scroll = 2131296421;
        public static final int etDeviceIp = 2131296450;
        public static final int etDeviceMachine = 2131296451;
        public static final int etDeviceName = 2131296452;
        public static final int etDevicePort = 2131296453;
        public static final int etDeviceType = 2131296454;
        public static final int etImgCutPreWrap = 2131296455;
        public static final int etStickerDark = 2131296456;
        public static final int etStickerGap = 2131296457;
        public static final int etStickerHeight = 2131296458;
        public static final int etStickerMode = 2131296459;
        public static final int etStickerSpeed = 2131296460;
        public static final int etStickerTop = 2131296461;
        public static final int lvLog = 2131296522;
        public static final int quickMenu = 2131296624;
        public static final int tilDeviceIp = 2131296740;
        public static final int tilDevicePort = 2131296741;
        public static final int tilImgCutPreWrap = 2131296742;
        public static final int toolbar = 2131296748;
        public static final int tvActiveName = 2131296760;
        public static final int tvContent = 2131296761;
        public static final int tvLoad = 2131296762;
        public static final int tvName = 2131296763;
        public static final int vpDevice = 2131296778;

        private id() {
        }
    }

    public static final class layout {
        public static final int activity_configuration = 2131492892;
        public static final int activity_log = 2131492893;
        public static final int activity_logs = 2131492894;
        public static final int activity_main = 2131492895;
        public static final int device_config_fragment = 2131492912;
        public static final int log_item_view = 2131492913;

        private layout() {
        }
    }

    public static final class mipmap {
        public static final int ic_launcher = 2131689472;
        public static final int ic_launcher_round = 2131689473;

        private mipmap() {
        }
    }

    public static final class style {
        public static final int Theme_Printer = 2131886690;
        public static final int Theme_Zdn_AppBarOverlay = 2131886691;
        public static final int Theme_Zdn_AppLightWithoutBar = 2131886692;
        public static final int Theme_Zdn_AppTheme = 2131886693;
        public static final int Theme_Zdn_AppWithoutBar = 2131886694;
        public static final int Theme_Zdn_PopupOverlay = 2131886695;
        public static final int device_config_row = 2131887179;
        public static final int device_config_select_item = 2131887180;
        public static final int device_config_select_lable = 2131887181;
        public static final int device_config_text_input = 2131887182;
        public static final int device_config_text_input_layout = 2131887183;

        private style() {
        }
    }

    public static final class xml {
        public static final int backup_rules = 2132017152;
        public static final int data_extraction_rules = 2132017153;

        private xml() {
        }
    }
}
