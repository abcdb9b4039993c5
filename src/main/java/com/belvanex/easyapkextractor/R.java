package com.belvanex.easyapkextractor;

public final class R {
  private R() {}

  public static final class mipmap {
    private mipmap() {}

    public static int ic_launcher = 2131230720;
  }

  public static final class xml {
    private xml() {}

    public static int file_paths = 2131492864;
  }
}
