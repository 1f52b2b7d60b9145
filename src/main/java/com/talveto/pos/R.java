package com.talveto.pos;

public final class R {
  private R() {}

  public static final class color {
    private color() {}

    public static int black = 0x7f050021;

    public static int ic_launcher_background = 0x7f050036;

    public static int scoop_background = 0x7f05004f;

    public static int scoop_primary = 0x7f050050;

    public static int white = 0x7f05005f;
  }

  public static final class drawable {
    private drawable() {}

    public static int ic_launcher_foreground = 0x7f07005d;
  }

  public static final class font {
    private font() {}

    public static int manrope_bold = 0x7f080000;

    public static int manrope_regular = 0x7f080001;

    public static int manrope_semibold = 0x7f080002;
  }

  public static final class mipmap {
    private mipmap() {}

    public static int ic_launcher = 0x7f0d0000;

    public static int ic_launcher_round = 0x7f0d0001;
  }

  public static final class string {
    private string() {}

    public static int app_name = 0x7f0f001c;

    public static int role_cashier = 0x7f0f0073;

    public static int role_kitchen = 0x7f0f0074;

    public static int service_channel_desc = 0x7f0f0077;

    public static int service_channel_name = 0x7f0f0078;

    public static int service_notification_text = 0x7f0f0079;

    public static int service_notification_title = 0x7f0f007a;
  }

  public static final class style {
    private style() {}

    public static int Theme_ScoopPOS = 0x7f10010f;
  }

  public static final class xml {
    private xml() {}

    public static int backup_rules = 0x7f120000;

    public static int data_extraction_rules = 0x7f120001;

    public static int network_security_config = 0x7f120002;

    public static int update_paths = 0x7f120003;
  }
}
