/*
 * Holds a fixed table of int identifiers, one per named color entry, as public static final
 * constants with no behaviour. Each initializer is a constant expression, so javac copies the
 * number into every class that reads it, and a changed value reaches those classes only after they
 * are recompiled. Names run in character order and the values rise in that same order, with gaps
 * between some neighbours.
 */
package d.c.a.b;

/**
 * Final, so it cannot be extended; it declares only constants and no methods.
 */
public final class ColorRes {
  /**
   * Opens a run of 26 consecutive values, 0x7f06008c through 0x7f0600a5, covering every abc_ and
   * accent_ name down to accent_material_light.
   */
  public static final int abc_background_cache_hint_selector_material_dark = 0x7f06008c;
  public static final int abc_background_cache_hint_selector_material_light = 0x7f06008d;
  public static final int abc_btn_colored_borderless_text_material = 0x7f06008e;
  public static final int abc_btn_colored_text_material = 0x7f06008f;
  public static final int abc_color_highlight_material = 0x7f060090;
  public static final int abc_hint_foreground_material_dark = 0x7f060091;
  public static final int abc_hint_foreground_material_light = 0x7f060092;
  public static final int abc_input_method_navigation_guard = 0x7f060093;
  public static final int abc_primary_text_disable_only_material_dark = 0x7f060094;
  public static final int abc_primary_text_disable_only_material_light = 0x7f060095;
  public static final int abc_primary_text_material_dark = 0x7f060096;
  public static final int abc_primary_text_material_light = 0x7f060097;
  public static final int abc_search_url_text = 0x7f060098;
  public static final int abc_search_url_text_normal = 0x7f060099;
  public static final int abc_search_url_text_pressed = 0x7f06009a;
  public static final int abc_search_url_text_selected = 0x7f06009b;
  public static final int abc_secondary_text_material_dark = 0x7f06009c;
  public static final int abc_secondary_text_material_light = 0x7f06009d;
  public static final int abc_tint_btn_checkable = 0x7f06009e;
  public static final int abc_tint_default = 0x7f06009f;
  public static final int abc_tint_edittext = 0x7f0600a0;
  public static final int abc_tint_seek_thumb = 0x7f0600a1;
  public static final int abc_tint_spinner = 0x7f0600a2;
  public static final int abc_tint_switch_track = 0x7f0600a3;
  /**
   * Each _dark/_light pair in this class differs by exactly one, dark first, as here with
   * 0x7f0600a4 and 0x7f0600a5.
   */
  public static final int accent_material_dark = 0x7f0600a4;
  public static final int accent_material_light = 0x7f0600a5;
  /**
   * The value jumps from 0x7f0600a5 to 0x7f0600c6, skipping 33 numbers, so adding one to a value
   * does not reliably give the next constant.
   */
  public static final int background_floating_material_dark = 0x7f0600c6;
  public static final int background_floating_material_light = 0x7f0600c7;
  /**
   * 0x7f0600c8 is skipped between the two background pairs, so even names that sort next to each
   * other need not have adjacent values.
   */
  public static final int background_material_dark = 0x7f0600c9;
  public static final int background_material_light = 0x7f0600ca;
  /**
   * Six consecutive values, 0x7f0600da to 0x7f0600df, in three pairs ordered disabled, inverse,
   * then plain, as their names sort.
   */
  public static final int bright_foreground_disabled_material_dark = 0x7f0600da;
  public static final int bright_foreground_disabled_material_light = 0x7f0600db;
  public static final int bright_foreground_inverse_material_dark = 0x7f0600dc;
  public static final int bright_foreground_inverse_material_light = 0x7f0600dd;
  public static final int bright_foreground_material_dark = 0x7f0600de;
  public static final int bright_foreground_material_light = 0x7f0600df;
  public static final int button_material_dark = 0x7f0600ec;
  public static final int button_material_light = 0x7f0600ed;
  /**
   * The two cardview background names end in _background rather than _dark or _light, yet still
   * sit side by side at 0x7f0600f3 and 0x7f0600f4 because dark sorts before light.
   */
  public static final int cardview_dark_background = 0x7f0600f3;
  public static final int cardview_light_background = 0x7f0600f4;
  public static final int cardview_shadow_end_color = 0x7f0600f5;
  public static final int cardview_shadow_start_color = 0x7f0600f6;
  /**
   * Thirteen consecutive values, 0x7f06012d through 0x7f060139; design_default_color_primary
   * precedes design_default_color_primary_dark because a name sorts before its longer forms.
   */
  public static final int design_bottom_navigation_shadow_color = 0x7f06012d;
  public static final int design_default_color_primary = 0x7f06012e;
  public static final int design_default_color_primary_dark = 0x7f06012f;
  public static final int design_error = 0x7f060130;
  public static final int design_fab_shadow_end_color = 0x7f060131;
  public static final int design_fab_shadow_mid_color = 0x7f060132;
  public static final int design_fab_shadow_start_color = 0x7f060133;
  public static final int design_fab_stroke_end_inner_color = 0x7f060134;
  public static final int design_fab_stroke_end_outer_color = 0x7f060135;
  public static final int design_fab_stroke_top_inner_color = 0x7f060136;
  public static final int design_fab_stroke_top_outer_color = 0x7f060137;
  public static final int design_snackbar_background_color = 0x7f060138;
  public static final int design_tint_password_toggle = 0x7f060139;
  /**
   * Four consecutive values, 0x7f06013c to 0x7f06013f, with the disabled pair first because d
   * sorts before m.
   */
  public static final int dim_foreground_disabled_material_dark = 0x7f06013c;
  public static final int dim_foreground_disabled_material_light = 0x7f06013d;
  public static final int dim_foreground_material_dark = 0x7f06013e;
  public static final int dim_foreground_material_light = 0x7f06013f;
  /**
   * Two short pairs, 0x7f06014b and 0x7f060150, each followed by a gap before the next name.
   */
  public static final int error_color_material_dark = 0x7f06014b;
  public static final int error_color_material_light = 0x7f06014c;
  public static final int foreground_material_dark = 0x7f060150;
  public static final int foreground_material_light = 0x7f060151;
  public static final int highlighted_text_material_dark = 0x7f060162;
  public static final int highlighted_text_material_light = 0x7f060163;
  /**
   * Twelve values from 0x7f06017f to 0x7f06018a follow the names as text, not as numbers:
   * material_grey_50 gets 0x7f060186, after grey_300 at 0x7f060185 and before grey_600 at
   * 0x7f060187, since the character 5 sorts after 3.
   */
  public static final int material_blue_grey_800 = 0x7f06017f;
  public static final int material_blue_grey_900 = 0x7f060180;
  public static final int material_blue_grey_950 = 0x7f060181;
  public static final int material_deep_teal_200 = 0x7f060182;
  public static final int material_deep_teal_500 = 0x7f060183;
  public static final int material_grey_100 = 0x7f060184;
  public static final int material_grey_300 = 0x7f060185;
  public static final int material_grey_50 = 0x7f060186;
  public static final int material_grey_600 = 0x7f060187;
  public static final int material_grey_800 = 0x7f060188;
  public static final int material_grey_850 = 0x7f060189;
  public static final int material_grey_900 = 0x7f06018a;
  /**
   * A second run of 26 consecutive values, 0x7f0601c0 through 0x7f0601d9, matching the length of
   * the first; mtrl_bottom_ sorts before mtrl_btn_ because o precedes t.
   */
  public static final int mtrl_bottom_nav_colored_item_tint = 0x7f0601c0;
  public static final int mtrl_bottom_nav_item_tint = 0x7f0601c1;
  public static final int mtrl_btn_bg_color_disabled = 0x7f0601c2;
  public static final int mtrl_btn_bg_color_selector = 0x7f0601c3;
  public static final int mtrl_btn_ripple_color = 0x7f0601c4;
  public static final int mtrl_btn_stroke_color_selector = 0x7f0601c5;
  public static final int mtrl_btn_text_btn_ripple_color = 0x7f0601c6;
  public static final int mtrl_btn_text_color_disabled = 0x7f0601c7;
  public static final int mtrl_btn_text_color_selector = 0x7f0601c8;
  public static final int mtrl_btn_transparent_bg_color = 0x7f0601c9;
  public static final int mtrl_chip_background_color = 0x7f0601ca;
  public static final int mtrl_chip_close_icon_tint = 0x7f0601cb;
  public static final int mtrl_chip_ripple_color = 0x7f0601cc;
  public static final int mtrl_chip_text_color = 0x7f0601cd;
  public static final int mtrl_fab_ripple_color = 0x7f0601ce;
  public static final int mtrl_scrim_color = 0x7f0601cf;
  public static final int mtrl_tabs_colored_ripple_color = 0x7f0601d0;
  public static final int mtrl_tabs_icon_color_selector = 0x7f0601d1;
  public static final int mtrl_tabs_icon_color_selector_colored = 0x7f0601d2;
  public static final int mtrl_tabs_legacy_text_color_selector = 0x7f0601d3;
  public static final int mtrl_tabs_ripple_color = 0x7f0601d4;
  public static final int mtrl_text_btn_text_color_selector = 0x7f0601d5;
  public static final int mtrl_textinput_default_box_stroke_color = 0x7f0601d6;
  public static final int mtrl_textinput_disabled_color = 0x7f0601d7;
  public static final int mtrl_textinput_filled_box_default_background_color = 0x7f0601d8;
  public static final int mtrl_textinput_hovered_box_stroke_color = 0x7f0601d9;
  /**
   * Two values, then a step of 0x10 up to the primary_ entries at 0x7f0601fe.
   */
  public static final int notification_action_color_filter = 0x7f0601ed;
  public static final int notification_icon_bg_color = 0x7f0601ee;
  public static final int primary_dark_material_dark = 0x7f0601fe;
  public static final int primary_dark_material_light = 0x7f0601ff;
  public static final int primary_material_dark = 0x7f060200;
  public static final int primary_material_light = 0x7f060201;
  /**
   * 0x7f060202 is skipped, so primary_text_default starts at 0x7f060203 rather than directly after
   * primary_material_light at 0x7f060201.
   */
  public static final int primary_text_default_material_dark = 0x7f060203;
  public static final int primary_text_default_material_light = 0x7f060204;
  public static final int primary_text_disabled_material_dark = 0x7f060205;
  public static final int primary_text_disabled_material_light = 0x7f060206;
  public static final int ripple_material_dark = 0x7f060217;
  public static final int ripple_material_light = 0x7f060218;
  /**
   * Four consecutive values, 0x7f06022e to 0x7f060231, with the default pair ahead of the disabled
   * pair by name.
   */
  public static final int secondary_text_default_material_dark = 0x7f06022e;
  public static final int secondary_text_default_material_light = 0x7f06022f;
  public static final int secondary_text_disabled_material_dark = 0x7f060230;
  public static final int secondary_text_disabled_material_light = 0x7f060231;
  /**
   * Six consecutive values in three pairs, disabled, then material, then normal, matching the
   * order of their names.
   */
  public static final int switch_thumb_disabled_material_dark = 0x7f060241;
  public static final int switch_thumb_disabled_material_light = 0x7f060242;
  public static final int switch_thumb_material_dark = 0x7f060243;
  public static final int switch_thumb_material_light = 0x7f060244;
  public static final int switch_thumb_normal_material_dark = 0x7f060245;
  public static final int switch_thumb_normal_material_light = 0x7f060246;
  /**
   * The last and highest pair, 0x7f06025c and 0x7f06025d; a new entry placed by name order would
   * need a value between its neighbours to keep the values rising with the names.
   */
  public static final int tooltip_background_dark = 0x7f06025c;
  public static final int tooltip_background_light = 0x7f06025d;
}
