package com.example.amapblebridge;

public final class R {
  private R() {}

  public static final class layout {
    public static int activity_main = 0x7f040000;
    public static int activity_settings = 0x7f040001;
    private layout() {}
  }

  public static final class id {
    public static int text_status = 0x7f03001a;
    public static int signal_preview = 0x7f030013;
    public static int button_overlay = 0x7f030009;
    public static int button_start = 0x7f03000c;
    public static int button_stop = 0x7f03000d;
    public static int button_open_amap = 0x7f030008;
    public static int button_settings = 0x7f03000b;
    public static int button_flasher = 0x7f030004;
    public static int button_red = 0x7f03000a;
    public static int button_yellow = 0x7f03000e;
    public static int button_green = 0x7f030006;
    public static int button_off = 0x7f030007;
    public static int switch_auto_start = 0x7f030014;
    public static int switch_mirror_display = 0x7f030016;
    public static int display_direct = 0x7f03000f;
    public static int display_shift_register = 0x7f030010;
    public static int led_wiring = 0x7f030012;
    public static int wiring_3v3 = 0x7f03001d;
    public static int wiring_gnd = 0x7f03001e;
    public static int switch_buzzer = 0x7f030015;
    public static int text_buzzer_status = 0x7f030018;
    public static int button_fullscreen = 0x7f030005;
    public static int button_diagnostics = 0x7f030003;
    public static int text_raw = 0x7f030019;
    public static int button_back = 0x7f030002;
    public static int display_type = 0x7f030011;
    public static int volume_label = 0x7f03001b;
    public static int volume_level = 0x7f03001c;
    public static int brightness_label = 0x7f030000;
    public static int brightness_level = 0x7f030001;
    public static int switch_ten_second_beep = 0x7f030017;
    private id() {}
  }

  public static final class string {
    public static int app_name = 0x7f050001;
    public static int header_eyebrow = 0x7f050010;
    public static int header_title = 0x7f050011;
    public static int header_description = 0x7f05000e;
    public static int header_device = 0x7f05000f;
    public static int section_status = 0x7f050017;
    public static int section_bridge = 0x7f050015;
    public static int section_test = 0x7f050018;
    public static int section_raw = 0x7f050016;
    public static int status_idle = 0x7f050019;
    public static int status_stopped = 0x7f05001b;
    public static int status_permission_denied = 0x7f05001a;
    public static int button_start = 0x7f05000a;
    public static int button_stop = 0x7f05000b;
    public static int button_open_amap = 0x7f050007;
    public static int button_settings = 0x7f050009;
    public static int button_flasher = 0x7f050004;
    public static int bridge_hint = 0x7f050002;
    public static int button_red = 0x7f050008;
    public static int button_yellow = 0x7f05000c;
    public static int button_green = 0x7f050005;
    public static int button_off = 0x7f050006;
    public static int test_hint = 0x7f05001c;
    public static int raw_waiting = 0x7f050014;
    public static int raw_hint = 0x7f050013;
    public static int device_settings_waiting = 0x7f05000d;
    public static int permission_start_first = 0x7f050012;
    public static int amap_unavailable = 0x7f050000;
    public static int button_back_home = 0x7f050003;
    private string() {}
  }

  public static final class style {
    public static int AppTheme = 0x7f060000;
    public static int BridgeButton = 0x7f060001;
    public static int BridgeCard = 0x7f060002;
    public static int FlatButton = 0x7f060006;
    public static int FlatCard = 0x7f060007;
    public static int SectionTitle = 0x7f060009;
    public static int SectionHint = 0x7f060008;
    public static int BridgeSettingSwitch = 0x7f060005;
    public static int BridgeSettingHint = 0x7f060004;
    public static int BridgeSection = 0x7f060003;
    private style() {}
  }

  public static final class color {
    public static int page = 0x7f010009;
    public static int card = 0x7f010001;
    public static int border = 0x7f010000;
    public static int ink = 0x7f010005;
    public static int muted = 0x7f010006;
    public static int green = 0x7f010002;
    public static int green_dark = 0x7f010003;
    public static int green_soft = 0x7f010004;
    public static int ripple = 0x7f01000d;
    public static int raw_background = 0x7f01000a;
    public static int red_text = 0x7f01000c;
    public static int red_soft = 0x7f01000b;
    public static int yellow_text = 0x7f01000f;
    public static int yellow_soft = 0x7f01000e;
    public static int off_text = 0x7f010008;
    public static int off_soft = 0x7f010007;
    private color() {}
  }

  public static final class drawable {
    public static int ic_launcher = 0x7f02000b;
    public static int bridge_card = 0x7f020004;
    public static int bridge_button = 0x7f020003;
    public static int bg_card = 0x7f020000;
    public static int bg_status = 0x7f020002;
    public static int bg_raw = 0x7f020001;
    public static int button_primary = 0x7f020007;
    public static int button_secondary = 0x7f020009;
    public static int button_red = 0x7f020008;
    public static int button_yellow = 0x7f02000a;
    public static int button_green = 0x7f020005;
    public static int button_off = 0x7f020006;
    private drawable() {}
  }
}
