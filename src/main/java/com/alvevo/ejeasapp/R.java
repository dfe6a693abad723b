package com.alvevo.ejeasapp;

/** R */
public final class R {
  private R() {}

  /** drawable */
  public static final class drawable {
    /** ic_launcher */
    public static int ic_launcher = 0x7f0700ad;

    /** launch_background */
    public static int launch_background = 0x7f0700b8;
    /** other_back */
    public static int other_back = 0x7f070101;

    private drawable() {}
  }

  /** id */
  public static final class id {
    /** progressBar */
    public static int progressBar = 0x7f08018b;

    private id() {}
  }

  /** layout */
  public static final class layout {
    /** activity_main */
    public static int activity_main = 0x7f0b001d;

    private layout() {}
  }

  /** mipmap */
  public static final class mipmap {
    /** ic_launcher */
    public static int ic_launcher = 0x7f0e0000;
    /** other_back */
    public static int other_back = 0x7f0e0001;

    private mipmap() {}
  }

  /** string */
  public static final class string {
    /** app_name */
    public static int app_name = 0x7f110022;
    /** toast_connection_error_failed */
    public static int toast_connection_error_failed = 0x7f11012d;
    /** toast_connection_error_lost */
    public static int toast_connection_error_lost = 0x7f11012e;
    /** toast_connection_error_unknown */
    public static int toast_connection_error_unknown = 0x7f11012f;
    /** toast_gaia_not_supported */
    public static int toast_gaia_not_supported = 0x7f110130;
    /** toast_not_connected */
    public static int toast_not_connected = 0x7f110131;
    /** toast_not_implemented */
    public static int toast_not_implemented = 0x7f110132;

    private string() {}
  }

  /** style */
  public static final class style {
    /** LaunchTheme */
    public static int LaunchTheme = 0x7f120127;
    /** NormalTheme */
    public static int NormalTheme = 0x7f12013c;

    private style() {}
  }

  /** xml */
  public static final class xml {
    /** network_security_config */
    public static int network_security_config = 0x7f140003;
    /** provider_paths */
    public static int provider_paths = 0x7f140004;

    private xml() {}
  }
}
