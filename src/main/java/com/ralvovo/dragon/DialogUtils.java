/*
 * Builds alert and confirm dialogs from string resource ids, and wraps toasts, the dialer,
 * full-screen flags, keyboard hiding and action-bar images for the screens. Dialog overloads
 * funnel inward: the resource-id variants look up their message and call the String variants,
 * which alone build the dialog through the private builder. Any button given no listener gets
 * orDismiss's plain dismiss. One static busy-indicator timer is kept, tied to whatever activity
 * OGApplication reports as current, so showLoading and hideLoading act app-wide rather than per
 * screen.
 */
package com.ralvovo.dragon;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface.OnClickListener;
import android.content.Intent;
import android.net.Uri;
import android.view.Gravity;
import android.view.View;
import android.view.WindowManager;
import android.view.inputmethod.InputMethodManager;
import android.widget.ImageView;
import android.widget.Toast;

import com.ralvovo.dragon.lock.RefreshTimer;

import java.util.ArrayList;
import java.util.Locale;

/** Dialogs, toasts and small window helpers shared by the screens. A title or message res of -1 means none. */
public final class DialogUtils {
    /**
     * The one busy-indicator timer running, or null; showLoading replaces it and hideLoading
     * cancels and clears it.
     */
    private static RefreshTimer loading;

    private DialogUtils() {
    }

    /**
     * Only a positive titleRes sets a title, so 0 and -1 alike leave the dialog untitled.
     */
    private static AlertDialog.Builder builder(Context context, int titleRes) {
        AlertDialog.Builder builder = new AlertDialog.Builder(context);
        if (titleRes > 0) {
            builder.setTitle(titleRes);
        }
        return builder;
    }

    /**
     * Gives a button a listener that just closes the dialog when the caller passes null, so every
     * button at least dismisses.
     */
    private static OnClickListener orDismiss(OnClickListener listener) {
        return listener != null ? listener : (dialog, which) -> dialog.dismiss();
    }

    public static AlertDialog createAlertDialog(Context context, int titleRes, int msgRes, int btnRes, OnClickListener listener) {
        // A msgRes of 0 or less becomes an empty message rather than a resource lookup.
        return createAlertDialog(context, titleRes, msgRes > 0 ? context.getString(msgRes) : "", btnRes, listener);
    }

    public static AlertDialog createAlertDialog(Context context, int titleRes, String msg, int btnRes, OnClickListener listener) {
        return builder(context, titleRes).setMessage(msg).setPositiveButton(btnRes, orDismiss(listener)).create();
    }

    public static AlertDialog createConfirmDialog(Context context, int titleRes, int msgRes, int posRes, int negRes, OnClickListener pos) {
        // Unlike createAlertDialog, msgRes is looked up unconditionally here, so it must name a
        // real string resource.
        return createConfirmDialog(context, titleRes, context.getString(msgRes), posRes, negRes, pos, null);
    }

    public static AlertDialog createConfirmDialog(Context context, int titleRes, int msgRes, int posRes, int negRes, OnClickListener pos, OnClickListener neg) {
        return createConfirmDialog(context, titleRes, context.getString(msgRes), posRes, negRes, pos, neg);
    }

    public static AlertDialog createConfirmDialog(Context context, int titleRes, String msg, int posRes, int negRes, OnClickListener pos, OnClickListener neg) {
        return builder(context, titleRes).setMessage(msg)
                .setPositiveButton(posRes, orDismiss(pos)).setNegativeButton(negRes, orDismiss(neg)).create();
    }

    /** A confirm dialog that asks before sharing a saved file. */
    public static AlertDialog createShareConfirmDialog(Context context, OnClickListener listener) {
        // The share title string doubles as the positive button's label; the cancel button only
        // dismisses.
        return createConfirmDialog(context, R.string.dialog_share_title, R.string.dialog_share_message,
                R.string.dialog_share_title, android.R.string.cancel, listener, null);
    }

    /** A toast; error messages stay longer than notices. */
    public static void showMessage(Context context, String msg, boolean error) {
        Toast.makeText(context, msg, error ? Toast.LENGTH_LONG : Toast.LENGTH_SHORT).show();
    }

    /** A long toast; centred on the screen when centered is true. */
    public static void showLongToast(Context context, String msg, boolean centered) {
        Toast toast = Toast.makeText(context, msg, Toast.LENGTH_LONG);
        if (centered) {
            toast.setGravity(Gravity.CENTER, 0, 0);
        }
        toast.show();
    }

    public static void showAlert(Context context, int titleRes, int msgRes) {
        createAlertDialog(context, titleRes, msgRes, android.R.string.ok, null).show();
    }

    public static void showAlert(Context context, int titleRes, String msg) {
        createAlertDialog(context, titleRes, msg, android.R.string.ok, null).show();
    }

    /** Shows the message with the uid put into its %s. */
    public static void showFormattedMessage(Context context, int msgRes, String uid) {
        // The resolved text must be a format string; the uid fills its %s, and any further
        // specifier with no argument would make String.format throw.
        showFormattedMessage(context, context.getString(msgRes), uid);
    }

    public static void showFormattedMessage(Context context, String msg, String uid) {
        // String.format uses the default locale; a message without %s shows unchanged and the uid
        // is dropped.
        showAlert(context, R.string.notice_title, String.format(msg, uid));
    }

    /** Shows the message and the OPU uid it concerns; OK finishes the activity when finishOnOk. */
    public static void showErrorWithUid(final Context context, int titleRes, String msg, String uid, final boolean finishOnOk) {
        // The uid line comes from dialog_opu_uid formatted with the uid and is put under the
        // message after a newline.
        String text = msg + "\n" + context.getString(R.string.dialog_opu_uid, uid);
        AlertDialog dialog = createAlertDialog(context, titleRes, text, android.R.string.ok, (d, which) -> {
            d.dismiss();
            // With a non-activity context the dialog still closes but nothing is finished.
            if (finishOnOk && context instanceof Activity) {
                ((Activity) context).finish();
            }
        });
        // Not cancelable, so back or a tap outside cannot close it; OK is the only way out, which
        // keeps finishOnOk from being skipped.
        dialog.setCancelable(false);
        dialog.show();
    }

    /** Shows the uid of the OPU on screen ("0" when there is none). */
    public static void showOpuDialog(Context context, String opuUid) {
        // A null uid and the string "0" both mean no hub, and both show the dialog_no_opu text in
        // place of a uid.
        String uid = opuUid == null || "0".equals(opuUid) ? context.getString(R.string.dialog_no_opu) : opuUid;
        showAlert(context, R.string.sidebar_current_opu, context.getString(R.string.dialog_opu_uid, uid));
    }

    /** Save asks onSave to save; Discard closes the screen unchanged. */
    public static void showSaveChangesDialog(final Activity activity, OnClickListener onSave) {
        // A null onSave falls back to orDismiss, so Save would then only close the dialog and
        // leave the screen open.
        createConfirmDialog(activity, R.string.dialog_save_changes_title, R.string.dialog_save_changes_message,
                R.string.dialog_save, R.string.dialog_discard, onSave, (dialog, which) -> {
                    // Discard closes the dialog before finishing the activity.
                    dialog.dismiss();
                    activity.finish();
                }).show();
    }

    /** Shows the screen's tab icon in its action bar. */
    public static void setTabIcon(Activity activity, int drawableRes) {
        // Screens whose layout lacks actionbar_icon are left untouched.
        ImageView icon = activity.findViewById(R.id.actionbar_icon);
        if (icon != null) {
            icon.setImageResource(drawableRes);
            icon.setVisibility(View.VISIBLE);
        }
    }

    /** Puts the bar image behind the screen's action bar. */
    public static void setNavigationBar(Activity activity, int drawableRes) {
        View bar = activity.findViewById(R.id.action_bar);
        if (bar != null) {
            // mutate() gives this bar its own drawable state, so later changes to it do not spread
            // to other users of the same resource.
            bar.setBackground(activity.getResources().getDrawable(drawableRes, null).mutate());
        }
    }

    /** The string ids of the trigger types in a comma-separated list; unknown types show as "Other". */
    public static ArrayList<Integer> getTriggerTypeResIds(String triggerType) {
        ArrayList<Integer> ids = new ArrayList<>();
        // Null, empty and blank input give an empty list.
        if (triggerType == null || triggerType.trim().isEmpty()) {
            return ids;
        }
        // Tokens are split on commas or pipes, trimmed and lower-cased, e.g. "Motion|door,
        // motion,fire" gives trigger_motion, trigger_door, trigger_other.
        for (String type : triggerType.split("[,|]")) {
            int id;
            switch (type.trim().toLowerCase(Locale.US)) {
                case "motion": id = R.string.trigger_motion; break;
                case "door": id = R.string.trigger_door; break;
                case "window": id = R.string.trigger_window; break;
                case "sound": id = R.string.trigger_sound; break;
                case "smoke": id = R.string.trigger_smoke; break;
                case "water": id = R.string.trigger_water; break;
                case "panic": id = R.string.trigger_panic; break;
                case "manual": id = R.string.trigger_manual; break;
                case "schedule": id = R.string.trigger_schedule; break;
                // Empty tokens, as from "door,,smoke" or a leading comma, are skipped; continue
                // here moves to the next token without adding anything.
                case "": continue;
                default: id = R.string.trigger_other;
            }
            // Duplicates are dropped while first-seen order is kept, so several unknown types
            // still yield a single trigger_other.
            if (!ids.contains(id)) {
                ids.add(id);
            }
        }
        return ids;
    }

    /** A readable label for a sensor type; an unknown type is shown as it is. */
    public static String getDeviceTypeLabel(Context context, String sensorType) {
        // Unlike getTriggerTypeResIds the input is not trimmed, so " door" falls to the default
        // and is returned as given.
        if (sensorType == null) {
            return "";
        }
        switch (sensorType.toLowerCase(Locale.US)) {
            case "door": return context.getString(R.string.trigger_door);
            case "motion": return context.getString(R.string.trigger_motion);
            case "smoke": return context.getString(R.string.trigger_smoke);
            case "water": return context.getString(R.string.trigger_water);
            case "panic": return context.getString(R.string.trigger_panic);
            default: return sensorType;
        }
    }

    /** True when the value is filled and printable; otherwise tells the user which field is wrong. */
    public static boolean checkInput(Context context, String title, String value) {
        // Only printable ASCII from space to tilde passes, and blank text fails first; "Ana Lee"
        // passes, "   " and "naïve" fail.
        boolean ok = value != null && !value.trim().isEmpty() && value.matches("[\\x20-\\x7E]+");
        // With a null context the check still runs but no toast is shown.
        if (!ok && context != null) {
            showMessage(context, context.getString(R.string.dialog_invalid_input, title), true);
        }
        return ok;
    }

    /** Opens the phone's dialer; without one the user is told so. */
    public static View.OnClickListener createCallClickListener(final Activity activity, final View button) {
        return v -> {
            // A bare "tel:" opens the dialer with no number filled in.
            Intent intent = new Intent(Intent.ACTION_DIAL, Uri.parse("tel:"));
            // resolveActivity is null when no installed app handles ACTION_DIAL, as on devices
            // without telephony.
            if (intent.resolveActivity(activity.getPackageManager()) != null) {
                activity.startActivity(intent);
            } else {
                showMessage(activity, activity.getString(R.string.dialog_no_dialer), true);
            }
        };
    }

    public static void enterFullScreen(Activity activity) {
        activity.getWindow().addFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN);
        // Immersive sticky lets a swipe show the bars for a moment before they hide again.
        activity.getWindow().getDecorView().setSystemUiVisibility(View.SYSTEM_UI_FLAG_FULLSCREEN
                | View.SYSTEM_UI_FLAG_HIDE_NAVIGATION | View.SYSTEM_UI_FLAG_IMMERSIVE_STICKY);
    }

    public static void exitFullScreen(Activity activity) {
        activity.getWindow().clearFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN);
        // SYSTEM_UI_FLAG_VISIBLE clears all three flags set by enterFullScreen at once.
        activity.getWindow().getDecorView().setSystemUiVisibility(View.SYSTEM_UI_FLAG_VISIBLE);
    }

    public static void hideView(View view) {
        if (view != null) {
            view.setVisibility(View.GONE);
        }
    }

    public static void hideKeyboard(Activity activity) {
        if (activity == null) {
            return;
        }
        // Without a focused view the decor view still supplies the window token the input manager
        // needs.
        View view = activity.getCurrentFocus() != null ? activity.getCurrentFocus() : activity.getWindow().getDecorView();
        InputMethodManager imm = (InputMethodManager) activity.getSystemService(Context.INPUT_METHOD_SERVICE);
        if (imm != null) {
            imm.hideSoftInputFromWindow(view.getWindowToken(), 0);
        }
    }

    /** Locks the screen in front behind a busy indicator for at most timeoutMs. */
    public static void showLoading(int timeoutMs) {
        // Any earlier indicator is cancelled first, so no more than one timer is running.
        hideLoading();
        Activity activity = OGApplication.getCurrentActivity();
        // With no live current activity nothing is shown and loading stays null.
        if (activity != null) {
            loading = new RefreshTimer(activity, timeoutMs);
            loading.start();
        }
    }

    public static void hideLoading() {
        if (loading != null) {
            loading.cancel();
            loading = null;
        }
    }
}
