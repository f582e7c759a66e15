package com.taptap.sdk.license;

public final class R {
  public static final class string {
    public static final int license_alert_download_taptap = 0x7f0e0027;
    public static final int license_alert_license_no = 0x7f0e0028;
    public static final int license_checking_license = 0x7f0e0029;
    public static final int license_dialog_choose_tap_cn = 0x7f0e002a;
    public static final int license_dialog_choose_tap_global = 0x7f0e002b;
    public static final int license_dialog_choose_title = 0x7f0e002c;
    public static final int license_download_taptap = 0x7f0e002d;
    public static final int license_open_taptap = 0x7f0e002e;
    public static final int license_test_tips = 0x7f0e002f;
  }

  public static final class layout {
    public static final int layout_dialog = 0x7f0c002a;
    public static final int layout_test_mode_tips = 0x7f0c002c;
  }

  public static final class id {
    public static final int dialog_check_license_tv = 0x7f09005f;
    public static final int dialog_choose_cn_iv = 0x7f090060;
    public static final int dialog_choose_cn_tv = 0x7f090061;
    public static final int dialog_choose_container = 0x7f090062;
    public static final int dialog_choose_global_iv = 0x7f090063;
    public static final int dialog_choose_global_tv = 0x7f090064;
    public static final int dialog_close_button = 0x7f090065;
    public static final int dialog_install_button = 0x7f090066;
    public static final int dialog_install_container = 0x7f090067;
    public static final int dialog_install_message = 0x7f090068;
    public static final int dialog_loading_container = 0x7f090069;
    public static final int dialog_open_cn_button = 0x7f09006a;
    public static final int dialog_open_global_button = 0x7f09006b;
    public static final int dialog_root = 0x7f09006c;
    public static final int license_dialog_choose_title_tv = 0x7f09008c;
  }

  public static final class drawable {
    public static final int bg_button = 0x7f070050;
    public static final int bg_dialog_open = 0x7f070051;
    public static final int bg_divider = 0x7f070052;
    public static final int bg_test_mode_tips = 0x7f070055;
    public static final int ic_close = 0x7f07006c;
    public static final int ic_tap = 0x7f07006d;
    public static final int ic_tap_logo = 0x7f07006e;
    public static final int ic_test_mode_tips = 0x7f07006f;
  }

  public static final class color {
    public static final int color_tap = 0x7f050030;
    public static final int color_title = 0x7f050031;
  }
}
