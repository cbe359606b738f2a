package space.dark.vpn;

public final class R {
  private R() {}

  public static final class color {
    private color() {}

    public static int bg = 0x7f010000;
    public static int ic_bg = 0x7f010001;
  }

  public static final class drawable {
    private drawable() {}

    public static int ic_stat = 0x7f020000;
    public static int splash_logo = 0x7f020001;
  }

  public static final class mipmap {
    private mipmap() {}

    public static int ic_launcher = 0x7f030000;
  }

  public static final class style {
    private style() {}

    public static int DarkTheme = 0x7f040000;
  }

  public static final class xml {
    private xml() {}

    public static int network_security_config = 0x7f050000;
  }
}
