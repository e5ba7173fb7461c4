/*
 * Lists int identifiers for named string entries as compile-time constants, in the same form as
 * the color table beside it. Unlike that table, the declarations are not fully sorted: values rise
 * down the list apart from the first two.
 */
package d.c.a.b;

public final class StringRes {
  /**
   * These two come first but hold 0x7f11028e and 0x7f11028f, higher than the abc_ block that
   * follows at 0x7f11015f, so declaration order here does not match numeric order.
   */
  public static final int character_counter_content_description = 0x7f11028e;
  public static final int character_counter_pattern = 0x7f11028f;
  /**
   * Twenty-seven consecutive values, 0x7f11015f through 0x7f110179, one per abc_ name in character
   * order.
   */
  public static final int abc_action_bar_home_description = 0x7f11015f;
  public static final int abc_action_bar_up_description = 0x7f110160;
  public static final int abc_action_menu_overflow_description = 0x7f110161;
  public static final int abc_action_mode_done = 0x7f110162;
  public static final int abc_activity_chooser_view_see_all = 0x7f110163;
  public static final int abc_activitychooserview_choose_application = 0x7f110164;
  public static final int abc_capital_off = 0x7f110165;
  public static final int abc_capital_on = 0x7f110166;
  public static final int abc_menu_alt_shortcut_label = 0x7f110167;
  public static final int abc_menu_ctrl_shortcut_label = 0x7f110168;
  public static final int abc_menu_delete_shortcut_label = 0x7f110169;
  public static final int abc_menu_enter_shortcut_label = 0x7f11016a;
  public static final int abc_menu_function_shortcut_label = 0x7f11016b;
  public static final int abc_menu_meta_shortcut_label = 0x7f11016c;
  public static final int abc_menu_shift_shortcut_label = 0x7f11016d;
  public static final int abc_menu_space_shortcut_label = 0x7f11016e;
  public static final int abc_menu_sym_shortcut_label = 0x7f11016f;
  public static final int abc_prepend_shortcut_label = 0x7f110170;
  public static final int abc_search_hint = 0x7f110171;
  public static final int abc_searchview_description_clear = 0x7f110172;
  public static final int abc_searchview_description_query = 0x7f110173;
  public static final int abc_searchview_description_search = 0x7f110174;
  public static final int abc_searchview_description_submit = 0x7f110175;
  public static final int abc_searchview_description_voice = 0x7f110176;
  public static final int abc_shareactionprovider_share_with = 0x7f110177;
  public static final int abc_shareactionprovider_share_with_application = 0x7f110178;
  public static final int abc_toolbar_collapse_description = 0x7f110179;
  /**
   * From here the values rise but lie far apart, for example 0x7f1101e1 then 0x7f11020e, a step of
   * 45.
   */
  public static final int appbar_scrolling_view_behavior = 0x7f1101e1;
  public static final int bottom_sheet_behavior = 0x7f11020e;
  public static final int fab_transformation_scrim_behavior = 0x7f1103ef;
  public static final int fab_transformation_sheet_behavior = 0x7f1103f0;
  public static final int hide_bottom_view_on_scroll_behavior = 0x7f110462;
  public static final int mtrl_chip_close_icon_content_description = 0x7f1106ab;
  /**
   * Five consecutive values, 0x7f110759 to 0x7f11075d, as password_ sorts directly before the four
   * path_password_ names.
   */
  public static final int password_toggle_content_description = 0x7f110759;
  public static final int path_password_eye = 0x7f11075a;
  public static final int path_password_eye_mask_strike_through = 0x7f11075b;
  public static final int path_password_eye_mask_visible = 0x7f11075c;
  public static final int path_password_strike_through = 0x7f11075d;
  public static final int search_menu_title = 0x7f1108cf;
  /**
   * Highest value listed, 0x7f110932; a name sorting later would need a larger value to keep the
   * rising order.
   */
  public static final int status_bar_notification_info_overflow = 0x7f110932;}
