package com.netease.ntunisdk.download;

public final class R {
    public static final class raw {

    public static final int orbit = 2131886080;
}

    public static final class string {
      public static final int app_name = 2131492876;
      public static final int unikas_message = 2131493311;
      public static final int unikas_title = 2131493312;
  }

}
