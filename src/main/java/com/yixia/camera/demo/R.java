package com.yixia.camera.demo;

public final class R {

    public static final class anim {
        public static final int record_focus = 2130968602;
        public static final int record_hint = 2130968603;
    }

    public static final class array {
        public static final int theme_filter_order = 2131492871;
        public static final int theme_order = 2131492872;
        public static final int theme_version = 2131492873;
    }

    public static final class color {
        public static final int background_dark = 2131099736;
        public static final int black = 2131099723;
        public static final int blue = 2131099729;
        public static final int camera_bg = 2131099737;
        public static final int camera_bottom_press_bg = 2131099743;
        public static final int camera_progress = 2131099738;
        public static final int camera_progress_delete = 2131099745;
        public static final int camera_progress_overflow = 2131099741;
        public static final int camera_progress_split = 2131099739;
        public static final int camera_progress_three = 2131099740;
        public static final int camera_theme_selected_bgcolor = 2131099742;
        public static final int cyan = 2131099733;
        public static final int darkgray = 2131099722;
        public static final int gray = 2131099730;
        public static final int green = 2131099725;
        public static final int lightgray = 2131099726;
        public static final int magenta = 2131099732;
        public static final int record_text_color_selector = 2131099770;
        public static final int red = 2131099724;
        public static final int text_gray2 = 2131099731;
        public static final int title_background_color = 2131099744;
        public static final int translucent_background_50 = 2131099747;
        public static final int translucent_background_80 = 2131099746;
        public static final int transparent = 2131099734;
        public static final int transparent_black = 2131099735;
        public static final int transparent_black_30 = 2131099750;
        public static final int transparent_black_40 = 2131099748;
        public static final int transparent_black_85 = 2131099749;
        public static final int video_edit_text_color_selector = 2131099771;
        public static final int white = 2131099727;
        public static final int yellow = 2131099728;
    }

    public static final class drawable {
        public static final int cover_track = 2130838070;
        public static final int draft_select = 2130837828;
        public static final int gray = 2130838072;
        public static final int import_folder_item_pressed = 2130838077;
        public static final int music_item_bg_normal = 2130838074;
        public static final int music_item_bg_selected = 2130838075;
        public static final int play_big = 2130837913;
        public static final int preview_music_bg = 2130837916;
        public static final int preview_music_original = 2130837917;
        public static final int preview_music_original_disable = 2130837918;
        public static final int preview_music_theme = 2130837919;
        public static final int preview_music_theme_disable = 2130837920;
        public static final int priview_edit_tab_selector = 2130837921;
        public static final int priview_orig_volumn_close = 2130837922;
        public static final int priview_orig_volumn_open = 2130837923;
        public static final int priview_orig_volumn_selector = 2130837924;
        public static final int priview_theme_volumn_close = 2130837925;
        public static final int priview_theme_volumn_open = 2130837926;
        public static final int priview_theme_volumn_selector = 2130837927;
        public static final int progress_background_color = 2130838076;
        public static final int record_camera_bg = 2130838064;
        public static final int record_camera_flash_led_off_disable = 2130837929;
        public static final int record_camera_flash_led_off_normal = 2130837930;
        public static final int record_camera_flash_led_off_pressed = 2130837931;
        public static final int record_camera_flash_led_on_disable = 2130837932;
        public static final int record_camera_flash_led_on_normal = 2130837933;
        public static final int record_camera_flash_led_on_pressed = 2130837934;
        public static final int record_camera_flash_led_selector = 2130837935;
        public static final int record_camera_progress = 2130838065;
        public static final int record_camera_progress_error = 2130838066;
        public static final int record_camera_switch_normal = 2130837936;
        public static final int record_camera_switch_pressed = 2130837937;
        public static final int record_camera_switch_selector = 2130837938;
        public static final int record_cancel_normal = 2130837939;
        public static final int record_cancel_press = 2130837940;
        public static final int record_cancel_seletor = 2130837941;
        public static final int record_controller_normal = 2130837942;
        public static final int record_controller_press = 2130837943;
        public static final int record_controller_seletor = 2130837944;
        public static final int record_delete_check_normal = 2130837945;
        public static final int record_delete_check_press = 2130837946;
        public static final int record_delete_normal = 2130837947;
        public static final int record_delete_press = 2130837948;
        public static final int record_delete_selector = 2130837949;
        public static final int record_next_normal = 2130837950;
        public static final int record_next_press = 2130837951;
        public static final int record_next_seletor = 2130837952;
        public static final int record_theme_selected = 2130837953;
        public static final int record_theme_square_selected = 2130837954;
        public static final int title_next_normal = 2130837969;
        public static final int toast_tip_bg = 2130837970;
        public static final int transparent = 2130838067;
        public static final int uploader_dialog_bg = 2130837994;
        public static final int video_edit_tab_bg_color = 2130838073;
        public static final int video_edit_tab_selected_bg = 2130837998;
        public static final int video_edit_tab_split_line = 2130837999;
        public static final int video_focus = 2130838000;
        public static final int weibo_call_share_weibo_text_normal = 2130838068;
        public static final int weibo_call_share_weibo_text_press = 2130838069;
        public static final int white = 2130838071;
    }

    public static final class id {
        public static final int bottom_layout = 2131296407;
        public static final int camera_layout = 2131296494;
        public static final int describe = 2131296615;
        public static final int draft_text = 2131296493;
        public static final int edit_layout = 2131296483;
        public static final int filter_layout = 2131296486;
        public static final int filters = 2131296487;
        public static final int hint_text = 2131296500;
        public static final int icon = 2131296324;
        public static final int img = 2131296614;
        public static final int list = 2131296475;
        public static final int loading = 2131296479;
        public static final int main = 2131296342;
        public static final int main_radio = 2131296488;
        public static final int play_status = 2131296478;
        public static final int preview_layout = 2131296476;
        public static final int preview_theme = 2131296477;
        public static final int record_camera_led = 2131296492;
        public static final int record_camera_switcher = 2131296496;
        public static final int record_controller = 2131296498;
        public static final int record_delete = 2131296497;
        public static final int record_focusing = 2131296495;
        public static final int record_layout = 2131296472;
        public static final int record_play = 2131296474;
        public static final int record_preview = 2131296473;
        public static final int record_progress = 2131296471;
        public static final int root = 2131296501;
        public static final int selected = 2131296299;
        public static final int tab_filter = 2131296490;
        public static final int tab_theme = 2131296489;
        public static final int theme_layout = 2131296484;
        public static final int themes = 2131296485;
        public static final int title = 2131296325;
        public static final int titleLeft = 2131296629;
        public static final int titleRight = 2131296631;
        public static final int titleText = 2131296630;
        public static final int title_back = 2131296491;
        public static final int title_layout = 2131296390;
        public static final int title_left = 2131296469;
        public static final int title_next = 2131296499;
        public static final int title_right = 2131296470;
        public static final int title_text = 2131296373;
        public static final int toast_name = 2131296734;
        public static final int video_preview_music = 2131296481;
        public static final int video_preview_theme_volume = 2131296482;
        public static final int video_preview_video_volume = 2131296480;
        public static final int videoview = 2131296502;
    }

    public static final class layout {
        public static final int activity_import_video = 2130903086;
        public static final int activity_media_draft = 2130903087;
        public static final int activity_media_preview = 2130903088;
        public static final int activity_media_recorder = 2130903089;
        public static final int activity_video_player = 2130903090;
        public static final int darft_item = 2130903162;
        public static final int include_tilte_record = 2130903169;
        public static final int menu_record_import = 2130903181;
        public static final int toast_layout = 2130903198;
        public static final int view_radio_item = 2130903202;
        public static final int view_theme_item = 2130903203;
    }

    public static final class string {
        public static final int action_back = 2131361998;
        public static final int action_cancel = 2131361999;
        public static final int action_ok = 2131362000;
        public static final int autograph = 2131361994;
        public static final int dialog_no = 2131361997;
        public static final int dialog_yes = 2131361996;
        public static final int hint = 2131361995;
        public static final int imageview_content_description = 2131362001;
        public static final int record_camera_author = 2131362002;
        public static final int record_camera_back = 2131362004;
        public static final int record_camera_back_delete = 2131362006;
        public static final int record_camera_cancel_dialog_no = 2131362030;
        public static final int record_camera_cancel_dialog_yes = 2131362029;
        public static final int record_camera_check_available_faild = 2131362011;
        public static final int record_camera_delay = 2131362007;
        public static final int record_camera_exit_dialog_message = 2131362014;
        public static final int record_camera_filter = 2131362008;
        public static final int record_camera_ghost = 2131362025;
        public static final int record_camera_import = 2131362015;
        public static final int record_camera_import_image = 2131362016;
        public static final int record_camera_import_image_choose = 2131362017;
        public static final int record_camera_import_image_faild = 2131362018;
        public static final int record_camera_import_video = 2131362019;
        public static final int record_camera_import_video_choose = 2131362021;
        public static final int record_camera_import_video_faild = 2131362022;
        public static final int record_camera_import_video_title = 2131362020;
        public static final int record_camera_init_faild = 2131362009;
        public static final int record_camera_next = 2131362005;
        public static final int record_camera_open_audio_faild = 2131362012;
        public static final int record_camera_preview_next = 2131362028;
        public static final int record_camera_preview_pre = 2131362027;
        public static final int record_camera_preview_title = 2131362026;
        public static final int record_camera_progress_message = 2131362010;
        public static final int record_camera_save_faild = 2131362013;
        public static final int record_camera_title = 2131362003;
        public static final int record_camera_tools_focus = 2131362023;
        public static final int record_camera_tools_led = 2131362024;
        public static final int record_preview_building = 2131362043;
        public static final int record_preview_encoding = 2131362038;
        public static final int record_preview_encoding_format = 2131362039;
        public static final int record_preview_music_nothing = 2131362040;
        public static final int record_preview_tab_filter = 2131362042;
        public static final int record_preview_tab_theme = 2131362041;
        public static final int record_preview_theme = 2131362034;
        public static final int record_preview_theme_load_faild = 2131362037;
        public static final int record_preview_theme_original = 2131362036;
        public static final int record_preview_title = 2131362035;
        public static final int record_read_object_faild = 2131362033;
        public static final int record_video_transcoding_faild = 2131362031;
        public static final int record_video_transcoding_success = 2131362032;
    }

    public static final class style {
        public static final int AppBaseTheme = 2131427613;
        public static final int AppTheme = 2131427614;
        public static final int CameraTheme = 2131427615;
        public static final int RecordThemeStyle = 2131427618;
        public static final int TitleStyleCenter = 2131427617;
        public static final int TitleStyleRight = 2131427616;
        public static final int VideoEditTabStyle = 2131427619;
    }
}
