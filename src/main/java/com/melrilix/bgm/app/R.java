package com.melrilix.bgm.app;

public final class R {
  private R() {}

  public static final class drawable {
    public static int launch_background = 2131165303;

    private drawable() {}
  }

  public static final class mipmap {
    public static int ic_launcher = 2131492864;

    public static int launcher_icon = 2131492865;

    private mipmap() {}
  }

  public static final class style {
    public static int LaunchTheme = 2131624135;

    public static int NormalTheme = 2131624136;

    private style() {}
  }

  public static final class xml {
    public static int filepaths = 2131755008;

    private xml() {}
  }
}
