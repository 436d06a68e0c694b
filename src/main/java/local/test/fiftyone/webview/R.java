package local.test.fiftyone.webview;

public final class R {
  private R() {}

  public static final class string {
    private string() {}

    public static final int launcher_name = 0x7f030000;
  }

  public static final class drawable {
    private drawable() {}

    public static final int icon = 0x7f010011;
    public static final int entry51_0 = 0x7f010008;
    public static final int entry51_1 = 0x7f010009;
    public static final int entry51_2 = 0x7f01000a;
    public static final int entry51_3 = 0x7f01000b;
    public static final int entry51_4 = 0x7f01000c;
    public static final int entry51_5 = 0x7f01000d;
    public static final int entry51_6 = 0x7f01000e;
    public static final int entry51_7 = 0x7f01000f;
    public static final int entry51_8 = 0x7f010010;
  }

  public static final class raw {
    private raw() {}

    public static final int isrg_root_x1 = 0x7f020000;
    public static final int isrg_root_ye = 0x7f020002;
    public static final int isrg_root_x2 = 0x7f020001;
  }

  public static final class xml {
    private xml() {}

    public static final int network_security_config = 0x7f040000;
  }
}
