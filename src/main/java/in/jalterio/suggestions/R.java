package in.jalterio.suggestions;

public final class R {
  private R() {}

  public static final class attr {
    public static final int font = 0x7f0401cd;

    public static final int fontProviderAuthority = 0x7f0401cf;

    public static final int fontProviderCerts = 0x7f0401d0;

    public static final int fontProviderFetchStrategy = 0x7f0401d1;

    public static final int fontProviderFetchTimeout = 0x7f0401d2;

    public static final int fontProviderPackage = 0x7f0401d3;

    public static final int fontProviderQuery = 0x7f0401d4;

    public static final int fontStyle = 0x7f0401d6;

    public static final int fontWeight = 0x7f0401d8;

    private attr() {}
  }

  public static final class bool {
    public static final int abc_action_bar_embed_tabs = 0x7f050000;

    private bool() {}
  }

  public static final class color {
    public static final int notification_action_color_filter = 0x7f060273;

    public static final int notification_icon_bg_color = 0x7f060274;

    public static final int ripple_material_light = 0x7f060284;

    public static final int secondary_text_default_material_light = 0x7f06028e;

    private color() {}
  }

  public static final class dimen {
    public static final int compat_button_inset_horizontal_material = 0x7f07005d;

    public static final int compat_button_inset_vertical_material = 0x7f07005e;

    public static final int compat_button_padding_horizontal_material = 0x7f07005f;

    public static final int compat_button_padding_vertical_material = 0x7f070060;

    public static final int compat_control_corner_material = 0x7f070061;

    public static final int notification_action_icon_size = 0x7f070270;

    public static final int notification_action_text_size = 0x7f070271;

    public static final int notification_big_circle_margin = 0x7f070272;

    public static final int notification_content_margin_start = 0x7f070273;

    public static final int notification_large_icon_height = 0x7f070274;

    public static final int notification_large_icon_width = 0x7f070275;

    public static final int notification_main_column_padding_top = 0x7f070276;

    public static final int notification_media_narrow_margin = 0x7f070277;

    public static final int notification_right_icon_size = 0x7f070278;

    public static final int notification_right_side_padding_top = 0x7f070279;

    public static final int notification_small_icon_background_padding = 0x7f07027a;

    public static final int notification_small_icon_size_as_large = 0x7f07027b;

    public static final int notification_subtext_size = 0x7f07027c;

    public static final int notification_top_pad = 0x7f07027d;

    public static final int notification_top_pad_large_text = 0x7f07027e;

    private dimen() {}
  }

  public static final class drawable {
    public static final int notification_action_background = 0x7f080187;

    public static final int notification_bg = 0x7f080188;

    public static final int notification_bg_low = 0x7f080189;

    public static final int notification_bg_low_normal = 0x7f08018a;

    public static final int notification_bg_low_pressed = 0x7f08018b;

    public static final int notification_bg_normal = 0x7f08018c;

    public static final int notification_bg_normal_pressed = 0x7f08018d;

    public static final int notification_icon_background = 0x7f08018e;

    public static final int notification_template_icon_bg = 0x7f08018f;

    public static final int notification_template_icon_low_bg = 0x7f080190;

    public static final int notification_tile_bg = 0x7f080191;

    public static final int notify_panel_notification_icon_bg = 0x7f080192;

    private drawable() {}
  }

  public static final class id {
    public static final int action_container = 0x7f0a0040;

    public static final int action_divider = 0x7f0a0042;

    public static final int action_image = 0x7f0a0043;

    public static final int action_text = 0x7f0a0049;

    public static final int actions = 0x7f0a004a;

    public static final int async = 0x7f0a006d;

    public static final int blocking = 0x7f0a007a;

    public static final int chronometer = 0x7f0a00be;

    public static final int forever = 0x7f0a0186;

    public static final int icon = 0x7f0a01a6;

    public static final int icon_group = 0x7f0a01a7;

    public static final int info = 0x7f0a01bf;

    public static final int italic = 0x7f0a01cc;

    public static final int line1 = 0x7f0a01de;

    public static final int line3 = 0x7f0a01df;

    public static final int normal = 0x7f0a0247;

    public static final int notification_background = 0x7f0a0249;

    public static final int notification_main_column = 0x7f0a024a;

    public static final int notification_main_column_container = 0x7f0a024b;

    public static final int right_icon = 0x7f0a0293;

    public static final int right_side = 0x7f0a0294;

    public static final int text = 0x7f0a0316;

    public static final int text2 = 0x7f0a0317;

    public static final int time = 0x7f0a0330;

    public static final int title = 0x7f0a0331;

    private id() {}
  }

  public static final class integer {
    public static final int status_bar_notification_info_maxnum = 0x7f0b0030;

    private integer() {}
  }

  public static final class layout {
    public static final int notification_action = 0x7f0d0091;

    public static final int notification_action_tombstone = 0x7f0d0092;

    public static final int notification_template_custom_big = 0x7f0d0099;

    public static final int notification_template_icon_group = 0x7f0d009a;

    public static final int notification_template_part_chronometer = 0x7f0d009e;

    public static final int notification_template_part_time = 0x7f0d009f;

    private layout() {}
  }

  public static final class string {
    public static final int status_bar_notification_info_overflow = 0x7f12017b;

    private string() {}
  }

  public static final class style {
    public static final int TextAppearance_Compat_Notification = 0x7f1301d8;

    public static final int TextAppearance_Compat_Notification_Info = 0x7f1301d9;

    public static final int TextAppearance_Compat_Notification_Line2 = 0x7f1301db;

    public static final int TextAppearance_Compat_Notification_Time = 0x7f1301de;

    public static final int TextAppearance_Compat_Notification_Title = 0x7f1301e0;

    public static final int Widget_Compat_NotificationActionContainer = 0x7f130325;

    public static final int Widget_Compat_NotificationActionText = 0x7f130326;

    private style() {}
  }

  public static final class styleable {
    public static final int FontFamilyFont_android_font = 0;

    public static final int FontFamilyFont_android_fontStyle = 2;

    public static final int FontFamilyFont_android_fontVariationSettings = 4;

    public static final int FontFamilyFont_android_fontWeight = 1;

    public static final int FontFamilyFont_android_ttcIndex = 3;

    public static final int FontFamilyFont_font = 5;

    public static final int FontFamilyFont_fontStyle = 6;

    public static final int FontFamilyFont_fontVariationSettings = 7;

    public static final int FontFamilyFont_fontWeight = 8;

    public static final int FontFamilyFont_ttcIndex = 9;

    public static final int FontFamily_fontProviderAuthority = 0;

    public static final int FontFamily_fontProviderCerts = 1;

    public static final int FontFamily_fontProviderFetchStrategy = 2;

    public static final int FontFamily_fontProviderFetchTimeout = 3;

    public static final int FontFamily_fontProviderPackage = 4;

    public static final int FontFamily_fontProviderQuery = 5;

    public static final int FontFamily_fontProviderSystemFontFamily = 6;

    public static final int[] FontFamily = {
      0x7f0401cf, 0x7f0401d0, 0x7f0401d1, 0x7f0401d2,
      0x7f0401d3, 0x7f0401d4, 0x7f0401d5
    };

    public static final int[] FontFamilyFont = {
      0x01010532, 0x01010533, 0x0101053f, 0x0101056f,
      0x01010570, 0x7f0401cd, 0x7f0401d6, 0x7f0401d7,
      0x7f0401d8, 0x7f040493
    };

    private styleable() {}
  }
}
