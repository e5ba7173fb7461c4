/*
 * Supplies the result screen's hooks for a plain text scan: no action buttons and a fixed text
 * title resource, while the activity and both result forms go straight to the base class.
 */
package com.ralvovo.zxing.client.android.result;

import android.app.Activity;

import com.google.zxing.Result;
import com.google.zxing.client.result.ParsedResult;
import com.ralvovo.dragon.R;

/**
 * Handles plain text results; no actions are offered.
 */
public final class TextResultHandler extends ResultHandler {

  /**
   * Empty, so getButtonCount reports 0 buttons.
   */
  private static final int[] buttons = {};

  public TextResultHandler(Activity activity, ParsedResult result, Result rawResult) {
    super(activity, result, rawResult);
  }

  @Override
  public int getButtonCount() {
    return buttons.length;
  }

  @Override
  public int getButtonText(int index) {
    return buttons[index];
  }

  @Override
  public void handleButtonPress(int index) {
  }
  @Override
  public int getDisplayTitle() {
    return R.string.result_text;
  }
}
