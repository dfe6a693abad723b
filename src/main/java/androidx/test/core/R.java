package androidx.test.core;

/** R */
public final class R {
  private R() {}

  /** id */
  public static final class id {
    /** view_tree_lifecycle_owner */
    public static int view_tree_lifecycle_owner = 0x7f080239;

    private id() {}
  }

  /** style */
  public static final class style {
    /** WhiteBackgroundDialogTheme */
    public static int WhiteBackgroundDialogTheme = 0x7f1202fe;

    /** WhiteBackgroundTheme */
    public static int WhiteBackgroundTheme = 0x7f1202ff;

    private style() {}
  }
}
