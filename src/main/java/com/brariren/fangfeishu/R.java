package com.brariren.fangfeishu;

public final class R {
  private R() {}

  public static final class string {
    private string() {}

    public static int app_name = 0x7f080005;
      public static int api_settings_title = 0x7f080004;
      public static int api_settings_message = 0x7f080002;
      public static int api_settings_save = 0x7f080003;
      public static int api_settings_cancel = 0x7f080000;
      public static int api_settings_invalid = 0x7f080001;
  }

  public static final class style {
    private style() {}

    public static int Theme_FangFeishu = 0x7f090005;
  }

    public static final class drawable {
        private drawable() {}

        public static int ic_app_mark = 0x7f040000;
    }

  public static final class xml {
    private xml() {}

      public static int network_security_config = 0x7f0b0000;
  }
}
