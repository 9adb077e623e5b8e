package com.sydalio.dojo;

public final class R {
  public static final class attr {}
  public static final class color { public static final int accent=0x7f040001, bg=0x7f040000; }
  public static final class mipmap { public static final int ic_launcher=0x7f020000; }
  public static final class style { public static final int AppTheme=0x7f030000; }
}
