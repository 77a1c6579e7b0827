package app.ixbemex.mobile;

public final class R {
  private R() {}

  public static final class color {
    private color() {}

    public static int brand_accent = 0x7f050021;
    public static int ic_launcher_background = 0x7f050045;
    public static int splash_background = 0x7f050064;
    public static int system_bar = 0x7f05006b;
  }

  public static final class drawable {
    private drawable() {}

    public static int ic_notification = 0x7f070073;
    public static int launch_background = 0x7f070074;
    public static int launch_logo = 0x7f070075;
    public static int splash_logo = 0x7f070084;
  }

  public static final class mipmap {
    private mipmap() {}

    public static int ic_launcher = 0x7f0c0000;
    public static int ic_launcher_foreground = 0x7f0c0001;
    public static int ic_launcher_monochrome = 0x7f0c0002;
    public static int ic_launcher_round = 0x7f0c0003;
  }

  public static final class style {
    private style() {}

    public static int LaunchTheme = 0x7f0f00a2;
    public static int NormalTheme = 0x7f0f00a3;
  }

  public static final class xml {
    private xml() {}

    public static int data_extraction_rules = 0x7f110000;
    public static int network_security_config = 0x7f110004;
  }
}
