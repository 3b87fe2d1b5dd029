package com.android.databinding.library;

public final class R {
  private R() {
  }

  public static final class attr {
    private attr() {
    }

    public static final int font=2130968813;

    public static final int fontProviderAuthority=2130968815;

    public static final int fontProviderCerts=2130968816;

    public static final int fontProviderFetchStrategy=2130968817;

    public static final int fontProviderFetchTimeout=2130968818;

    public static final int fontProviderPackage=2130968819;

    public static final int fontProviderQuery=2130968820;

    public static final int fontStyle=2130968821;

    public static final int fontWeight=2130968823;

  }

  public static final class styleable {
    private styleable() {
    }

    public static final int[] FontFamily={
    		2130968815,
    		2130968816,
    		2130968817,
    		2130968818,
    		2130968819,
    		2130968820
    };

    public static final int[] FontFamilyFont={
    		16844082,
    		16844083,
    		16844095,
    		16844143,
    		16844144,
    		2130968813,
    		2130968821,
    		2130968822,
    		2130968823,
    		2130969177
    };

    public static final int FontFamily_fontProviderAuthority=0;

    public static final int FontFamily_fontProviderCerts=1;

    public static final int FontFamily_fontProviderFetchStrategy=2;

    public static final int FontFamily_fontProviderFetchTimeout=3;

    public static final int FontFamily_fontProviderPackage=4;

    public static final int FontFamily_fontProviderQuery=5;

    public static final int FontFamilyFont_android_font=0;

    public static final int FontFamilyFont_android_fontStyle=2;

    public static final int FontFamilyFont_android_fontVariationSettings=4;

    public static final int FontFamilyFont_android_fontWeight=1;

    public static final int FontFamilyFont_android_ttcIndex=3;

    public static final int FontFamilyFont_font=5;

    public static final int FontFamilyFont_fontStyle=6;

    public static final int FontFamilyFont_fontVariationSettings=7;

    public static final int FontFamilyFont_fontWeight=8;

    public static final int FontFamilyFont_ttcIndex=9;

  }

  public static final class bool {
    private bool() {
    }

    public static final int abc_action_bar_embed_tabs=2131034112;

  }

  public static final class color {
    private color() {
    }

    public static final int notification_action_color_filter=2131099789;

    public static final int notification_icon_bg_color=2131099790;

    public static final int ripple_material_light=2131099802;

    public static final int secondary_text_default_material_light=2131099804;

  }

  public static final class dimen {
    private dimen() {
    }

    public static final int compat_button_inset_horizontal_material=2131165280;

    public static final int compat_button_inset_vertical_material=2131165281;

    public static final int compat_button_padding_horizontal_material=2131165282;

    public static final int compat_button_padding_vertical_material=2131165283;

    public static final int compat_control_corner_material=2131165284;

    public static final int notification_action_icon_size=2131165397;

    public static final int notification_action_text_size=2131165398;

    public static final int notification_big_circle_margin=2131165399;

    public static final int notification_content_margin_start=2131165400;

    public static final int notification_large_icon_height=2131165401;

    public static final int notification_large_icon_width=2131165402;

    public static final int notification_main_column_padding_top=2131165403;

    public static final int notification_media_narrow_margin=2131165404;

    public static final int notification_right_icon_size=2131165405;

    public static final int notification_right_side_padding_top=2131165406;

    public static final int notification_small_icon_background_padding=2131165407;

    public static final int notification_small_icon_size_as_large=2131165408;

    public static final int notification_subtext_size=2131165409;

    public static final int notification_top_pad=2131165410;

    public static final int notification_top_pad_large_text=2131165411;

  }

  public static final class drawable {
    private drawable() {
    }

    public static final int notification_action_background=2131230969;

    public static final int notification_bg=2131230970;

    public static final int notification_bg_low=2131230971;

    public static final int notification_bg_low_normal=2131230972;

    public static final int notification_bg_low_pressed=2131230973;

    public static final int notification_bg_normal=2131230974;

    public static final int notification_bg_normal_pressed=2131230975;

    public static final int notification_icon_background=2131230976;

    public static final int notification_template_icon_bg=2131230977;

    public static final int notification_template_icon_low_bg=2131230978;

    public static final int notification_tile_bg=2131230979;

    public static final int notify_panel_notification_icon_bg=2131230980;

  }

  public static final class id {
    private id() {
    }

    public static final int action_container=2131361812;

    public static final int action_divider=2131361817;

    public static final int action_image=2131361818;

    public static final int action_text=2131361825;

    public static final int actions=2131361826;

    public static final int async=2131361838;

    public static final int blocking=2131361853;

    public static final int chronometer=2131361879;

    public static final int dataBinding=2131361917;

    public static final int forever=2131361980;

    public static final int icon=2131362004;

    public static final int icon_group=2131362005;

    public static final int info=2131362022;

    public static final int italic=2131362028;

    public static final int line1=2131362044;

    public static final int line3=2131362045;

    public static final int normal=2131362101;

    public static final int notification_background=2131362102;

    public static final int notification_main_column=2131362103;

    public static final int notification_main_column_container=2131362104;

    public static final int right_icon=2131362163;

    public static final int right_side=2131362164;

    public static final int text=2131362245;

    public static final int text2=2131362246;

    public static final int time=2131362273;

    public static final int title=2131362275;

  }

  public static final class integer {
    private integer() {
    }

    public static final int status_bar_notification_info_maxnum=2131427343;

  }

  public static final class layout {
    private layout() {
    }

    public static final int notification_action=2131558509;

    public static final int notification_action_tombstone=2131558510;

    public static final int notification_template_custom_big=2131558517;

    public static final int notification_template_icon_group=2131558518;

    public static final int notification_template_part_chronometer=2131558522;

    public static final int notification_template_part_time=2131558523;

  }

  public static final class string {
    private string() {
    }

    public static final int status_bar_notification_info_overflow=2131820840;

  }

  public static final class style {
    private style() {
    }

    public static final int TextAppearance_Compat_Notification=2131886363;

    public static final int TextAppearance_Compat_Notification_Info=2131886364;

    public static final int TextAppearance_Compat_Notification_Line2=2131886366;

    public static final int TextAppearance_Compat_Notification_Time=2131886369;

    public static final int TextAppearance_Compat_Notification_Title=2131886371;

    public static final int Widget_Compat_NotificationActionContainer=2131886540;

    public static final int Widget_Compat_NotificationActionText=2131886541;

  }
}
