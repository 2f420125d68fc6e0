package com.evriro.kiroco;

public final class R {

    public static final class array {
        public static final int default_smiley_names = 2131099649;
        public static final int default_smiley_texts = 2131099648;
    }

    public static final class attr {
    }

    public static final class color {
        public static final int black = 2131361792;
        public static final int message_list_item_selector = 2131361795;
        public static final int orange = 2131361794;
        public static final int white = 2131361793;
    }

    public static final class dimen {
        public static final int activity_horizontal_margin = 2131165187;
        public static final int activity_vertical_margin = 2131165188;
        public static final int padding_large = 2131165186;
        public static final int padding_medium = 2131165185;
        public static final int padding_small = 2131165184;
    }

    public static final class drawable {
        public static final int background_sparkle = 2130837504;
        public static final int black_1x1 = 2130837505;
        public static final int border = 2130837506;
        public static final int border_no_trees = 2130837507;
        public static final int btn_black = 2130837508;
        public static final int btn_kiroco = 2130837509;
        public static final int btn_kiroco_notice = 2130837510;
        public static final int buy_timeline_but = 2130837511;
        public static final int choose_file_patterned = 2130837512;
        public static final int choose_image_but = 2130837513;
        public static final int clock_gif = 2130837514;
        public static final int cloud_bottom = 2130837515;
        public static final int emo_im_angel = 2130837516;
        public static final int emo_im_cool = 2130837517;
        public static final int emo_im_crying = 2130837518;
        public static final int emo_im_embarrassed = 2130837519;
        public static final int emo_im_foot_in_mouth = 2130837520;
        public static final int emo_im_happy = 2130837521;
        public static final int emo_im_kissing = 2130837522;
        public static final int emo_im_laughing = 2130837523;
        public static final int emo_im_lips_are_sealed = 2130837524;
        public static final int emo_im_money_mouth = 2130837525;
        public static final int emo_im_sad = 2130837526;
        public static final int emo_im_surprised = 2130837527;
        public static final int emo_im_tongue_sticking_out = 2130837528;
        public static final int emo_im_undecided = 2130837529;
        public static final int emo_im_winking = 2130837530;
        public static final int emo_im_wtf = 2130837531;
        public static final int emo_im_yelling = 2130837532;
        public static final int generic_background = 2130837533;
        public static final int generic_header = 2130837534;
        public static final int gtk_edit = 2130837535;
        public static final int ic_action_search = 2130837536;
        public static final int ic_launcher = 2130837537;
        public static final int jewellery_icon = 2130837538;
        public static final int kiroco_logo = 2130837539;
        public static final int login = 2130837540;
        public static final int main_background = 2130837541;
        public static final int main_background_with_touch = 2130837542;
        public static final int message_background = 2130837543;
        public static final int message_background_new = 2130837544;
        public static final int message_background_old = 2130837545;
        public static final int message_image = 2130837546;
        public static final int message_not_read = 2130837547;
        public static final int message_read = 2130837548;
        public static final int message_screen = 2130837549;
        public static final int new_sender_background = 2130837550;
        public static final int note = 2130837551;
        public static final int null_image = 2130837552;
        public static final int pink_sparkle_626x175 = 2130837553;
        public static final int powered_by = 2130837554;
        public static final int send_message_patterned = 2130837555;
        public static final int sms = 2130837556;
        public static final int take_photo_but = 2130837557;
        public static final int take_video_but = 2130837558;
        public static final int timeline = 2130837559;
        public static final int timeline_background = 2130837560;
        public static final int timeline_but = 2130837561;
        public static final int timeline_header = 2130837562;
        public static final int upload = 2130837563;
        public static final int upload_but = 2130837564;
    }

    public static final class id {
        public static final int SMSMessageBody = 2131230821;
        public static final int SMSMessageFrom = 2131230820;
        public static final int about_kiroco = 2131230727;
        public static final int action_settings = 2131230844;
        public static final int activity_treasure_chest_context_add_but = 2131230838;
        public static final int cancelRegisterButton = 2131230780;
        public static final int check_senders = 2131230841;
        public static final int cloudImageView = 2131230738;
        public static final int dialog_select_sr_register = 2131230802;
        public static final int dialog_select_sr_send = 2131230801;
        public static final int existing_user = 2131230726;
        public static final int expanded_image = 2131230790;
        public static final int from = 2131230813;
        public static final int getStartedBut = 2131230743;
        public static final int help_contact = 2131230843;
        public static final int id_jewellery_nfcid = 2131230721;
        public static final int id_jewellery_rowid = 2131230720;
        public static final int image = 2131230732;
        public static final int imageView = 2131230833;
        public static final int imageView1 = 2131230737;
        public static final int inu_register_phone_no = 2131230774;
        public static final int iv_pic = 2131230781;
        public static final int jewellery = 2131230805;
        public static final int jewellerySelectSpin = 2131230734;
        public static final int jewellery_image = 2131230812;
        public static final int jewellery_text = 2131230728;
        public static final int left_pic = 2131230822;
        public static final int log_out_of_sender_account = 2131230842;
        public static final int mainRL = 2131230836;
        public static final int menu_settings = 2131230837;
        public static final int message = 2131230808;
        public static final int message_RL = 2131230831;
        public static final int message_TV = 2131230835;
        public static final int message_container = 2131230830;
        public static final int message_date = 2131230809;
        public static final int message_history = 2131230839;
        public static final int message_icon = 2131230814;
        public static final int message_image = 2131230810;
        public static final int message_text = 2131230731;
        public static final int mybutton = 2131230799;
        public static final int newSenderJewellerySelectSpin = 2131230803;
        public static final int new_user = 2131230725;
        public static final int nickname = 2131230806;
        public static final int ovProfile = 2131230739;
        public static final int ovSendMessageBUT = 2131230740;
        public static final int phone_no = 2131230807;
        public static final int phone_number = 2131230840;
        public static final int receiver = 2131230722;
        public static final int registerButton = 2131230779;
        public static final int register_button = 2131230769;
        public static final int register_email = 2131230771;
        public static final int register_email_confirmation = 2131230772;
        public static final int register_password = 2131230776;
        public static final int register_password_confirmation = 2131230778;
        public static final int register_text = 2131230768;
        public static final int register_username = 2131230770;
        public static final int right_pic = 2131230824;
        public static final int sajNameET = 2131230759;
        public static final int sajNicknameET = 2131230757;
        public static final int sajPhoneConfirmET = 2131230762;
        public static final int sajPhoneET = 2131230760;
        public static final int sajSubmitBut = 2131230763;
        public static final int scrollView1 = 2131230735;
        public static final int selfSendBut = 2131230742;
        public static final int senderGift = 2131230724;
        public static final int senderImage = 2131230811;
        public static final int senderKeep = 2131230723;
        public static final int sentMessageMessageTV = 2131230817;
        public static final int sentMessageSentIV = 2131230819;
        public static final int sentMessageThumbIV = 2131230815;
        public static final int sentMessageToTV = 2131230816;
        public static final int sentMessagesDialogList = 2131230804;
        public static final int slLoginButton = 2131230767;
        public static final int slPasswordET = 2131230766;
        public static final int slUsernameET = 2131230765;
        public static final int smAttachmentTV = 2131230752;
        public static final int smCharCountTV = 2131230748;
        public static final int smMainLl = 2131230755;
        public static final int smMainSv = 2131230754;
        public static final int smMessageET = 2131230745;
        public static final int smPickImageBUT = 2131230749;
        public static final int smReceiverSPIN = 2131230756;
        public static final int smSendMessageBUT = 2131230753;
        public static final int smTakeImageBUT = 2131230750;
        public static final int smTakeVideoBUT = 2131230751;
        public static final int spinner1 = 2131230747;
        public static final int sub_text_seen = 2131230823;
        public static final int tcImageMessageET = 2131230782;
        public static final int tcNoteET = 2131230784;
        public static final int tcNoteTitleTV = 2131230783;
        public static final int tcSmsListview = 2131230785;
        public static final int tcTimelineAddBut = 2131230787;
        public static final int tcTimelineListview = 2131230788;
        public static final int tcTimelineMainRL = 2131230786;
        public static final int tcViewImageImageIV = 2131230791;
        public static final int tcViewImageMainRL = 2131230789;
        public static final int tcViewImageMessageTV = 2131230792;
        public static final int tcViewNoteMainRL = 2131230793;
        public static final int tcViewNoteMessageTV = 2131230794;
        public static final int tcViewSmsMainRL = 2131230795;
        public static final int tcViewSmsMessageTV = 2131230796;
        public static final int tc_image_message = 2131230827;
        public static final int tc_image_thumb = 2131230826;
        public static final int tc_sms_message = 2131230829;
        public static final int tc_sms_thumb = 2131230828;
        public static final int textView1 = 2131230746;
        public static final int textView2 = 2131230744;
        public static final int textView20 = 2131230758;
        public static final int textView3 = 2131230761;
        public static final int textView4 = 2131230775;
        public static final int textView5 = 2131230777;
        public static final int textView6 = 2131230773;
        public static final int text_main_seen = 2131230818;
        public static final int timelineMainLl = 2131230736;
        public static final int timelineMainRl = 2131230825;
        public static final int timelineMainSv = 2131230764;
        public static final int timeline_button = 2131230741;
        public static final int timeline_padding = 2131230733;
        public static final int username_edittext = 2131230730;
        public static final int videoCountDownTV = 2131230798;
        public static final int videoView = 2131230834;
        public static final int videoview = 2131230797;
        public static final int webView1 = 2131230729;
        public static final int webview = 2131230800;
        public static final int your_message_TV = 2131230832;
    }

    public static final class layout {
        public static final int activity_buy_timeline = 2130903040;
        public static final int activity_intro_new_user = 2130903041;
        public static final int activity_intro_overview = 2130903042;
        public static final int activity_launch_timeline = 2130903043;
        public static final int activity_main = 2130903044;
        public static final int activity_messages = 2130903045;
        public static final int activity_messages_new = 2130903046;
        public static final int activity_new_message = 2130903047;
        public static final int activity_new_sender = 2130903048;
        public static final int activity_new_sender_scan = 2130903049;
        public static final int activity_overview = 2130903050;
        public static final int activity_overview_new = 2130903051;
        public static final int activity_register_jewellery = 2130903052;
        public static final int activity_self_send_message = 2130903053;
        public static final int activity_send_message = 2130903054;
        public static final int activity_send_message_new = 2130903055;
        public static final int activity_sender_add_jewellery = 2130903056;
        public static final int activity_sender_login = 2130903057;
        public static final int activity_sender_register = 2130903058;
        public static final int activity_tc_image = 2130903059;
        public static final int activity_tc_note = 2130903060;
        public static final int activity_tc_sms = 2130903061;
        public static final int activity_treasure_chest = 2130903062;
        public static final int activity_treasure_chest_scan = 2130903063;
        public static final int activity_treasure_chest_timeline = 2130903064;
        public static final int activity_treasure_chest_view_image = 2130903065;
        public static final int activity_treasure_chest_view_note = 2130903066;
        public static final int activity_treasure_chest_view_sms = 2130903067;
        public static final int activity_video = 2130903068;
        public static final int activity_web_upload_message = 2130903069;
        public static final int dialog_select_send_register = 2130903070;
        public static final int dialog_sender_select_jewellery = 2130903071;
        public static final int dialog_sent_messages = 2130903072;
        public static final int jewellery_item = 2130903073;
        public static final int message = 2130903074;
        public static final int message_list_item = 2130903075;
        public static final int message_right = 2130903076;
        public static final int sent_message_list_item = 2130903077;
        public static final int sms_list_item = 2130903078;
        public static final int spinner_jewellery = 2130903079;
        public static final int spinner_jewellery_no_edit = 2130903080;
        public static final int timeline = 2130903081;
        public static final int treasurechest_timeline_image = 2130903082;
        public static final int treasurechest_timeline_sms = 2130903083;
        public static final int view_message = 2130903084;
        public static final int view_message_v2 = 2130903085;
    }

    public static final class menu {
        public static final int activity_main = 2131492864;
        public static final int activity_treasure_chest_sms_context = 2131492865;
        public static final int activity_view_message = 2131492866;
        public static final int main_activity_actions = 2131492867;
        public static final int new_sender_scan = 2131492868;
        public static final int tc_image = 2131492869;
        public static final int tc_note = 2131492870;
        public static final int treasure_chest_scan = 2131492871;
        public static final int treasure_chest_timeline = 2131492872;
        public static final int treasure_chest_view_image = 2131492873;
        public static final int treasure_chest_view_note = 2131492874;
        public static final int treasure_chest_view_sms = 2131492875;
    }

    public static final class raw {
        public static final int kiroco_notification_sound = 2131034112;
        public static final int notification_sound = 2131034113;
        public static final int safe = 2131034114;
        public static final int sparkle_w_sound = 2131034115;
    }

    public static final class string {
        public static final int action_settings = 2131296301;
        public static final int activity_overview_treasure_chest = 2131296295;
        public static final int activity_saj_add_recipient_button = 2131296318;
        public static final int activity_saj_recipient_name = 2131296317;
        public static final int activity_sm_add_recipient = 2131296319;
        public static final int activity_tc_add_email = 2131296298;
        public static final int activity_tc_add_image = 2131296296;
        public static final int activity_tc_add_note = 2131296312;
        public static final int activity_tc_add_sms = 2131296297;
        public static final int activity_tc_add_video = 2131296299;
        public static final int activity_tc_image_message_title = 2131296304;
        public static final int activity_tc_image_select = 2131296302;
        public static final int activity_tc_image_submit = 2131296303;
        public static final int activity_tc_note_title = 2131296315;
        public static final int activity_tc_timeline_add = 2131296306;
        public static final int activity_tc_view_safe = 2131296310;
        public static final int activity_treasure_chest_context_add = 2131296309;
        public static final int already_registered = 2131296278;
        public static final int app_name = 2131296256;
        public static final int atc = 2131296314;
        public static final int cancel = 2131296321;
        public static final int check_senders = 2131296262;
        public static final int empty_string = 2131296273;
        public static final int error_config = 2131296277;
        public static final int gcm_deleted = 2131296284;
        public static final int gcm_error = 2131296282;
        public static final int gcm_message = 2131296281;
        public static final int gcm_recoverable_error = 2131296283;
        public static final int gcm_registered = 2131296279;
        public static final int gcm_unregistered = 2131296280;
        public static final int hello_world = 2131296257;
        public static final int jewellery_owner_photo = 2131296294;
        public static final int local_service_started = 2131296274;
        public static final int local_service_stopped = 2131296275;
        public static final int log_out_of_sender_account = 2131296263;
        public static final int menu_message_history = 2131296276;
        public static final int menu_settings = 2131296259;
        public static final int ndefFormattedWriteFailed = 2131296265;
        public static final int ndefUnformattedWriteFailed = 2131296264;
        public static final int nfcMessage = 2131296270;
        public static final int noNfcMessage = 2131296271;
        public static final int ok = 2131296320;
        public static final int options_clear = 2131296292;
        public static final int options_exit = 2131296293;
        public static final int options_register = 2131296290;
        public static final int options_unregister = 2131296291;
        public static final int phone_number = 2131296261;
        public static final int powered_by = 2131296322;
        public static final int readEmptyMessage = 2131296266;
        public static final int readMultipleNDEFMessage = 2131296269;
        public static final int readNonNDEFMessage = 2131296267;
        public static final int readSingleNDEFMessage = 2131296268;
        public static final int server_register_error = 2131296288;
        public static final int server_registered = 2131296286;
        public static final int server_registering = 2131296285;
        public static final int server_unregister_error = 2131296289;
        public static final int server_unregistered = 2131296287;
        public static final int title_activity_main = 2131296260;
        public static final int title_activity_new_sender_scan = 2131296323;
        public static final int title_activity_tc_image = 2131296300;
        public static final int title_activity_tc_note = 2131296313;
        public static final int title_activity_treasure_chest_scan = 2131296307;
        public static final int title_activity_treasure_chest_timeline = 2131296305;
        public static final int title_activity_treasure_chest_view_image = 2131296308;
        public static final int title_activity_treasure_chest_view_note = 2131296316;
        public static final int title_activity_treasure_chest_view_sms = 2131296311;
        public static final int view_message_your_message = 2131296272;
        public static final int world = 2131296258;
    }

    public static final class style {
        public static final int AppTheme = 2131427330;
        public static final int ButtonText = 2131427328;
        public static final int ButtonTextLarge = 2131427329;
        public static final int CustomActionBar = 2131427333;
        public static final int CustomActionBarStyle = 2131427331;
        public static final int Widget_Styled_ActionBar = 2131427332;
    }

    public static final class xml {
        public static final int nfc_tech_filter = 2130968576;
    }
}
