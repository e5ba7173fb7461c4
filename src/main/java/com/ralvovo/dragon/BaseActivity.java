package com.ralvovo.dragon;

import android.content.Context;
import android.telephony.TelephonyManager;
import android.view.View;
import android.view.inputmethod.InputMethodManager;

import androidx.fragment.app.FragmentActivity;

import java.util.Locale;

/**
 * Base of the app's screens. Lifecycle methods are left to subclasses, which override them as
 * protected or public.
 */
public class BaseActivity extends FragmentActivity {
    /** Set while a load waits for the connection or SERVICE_POLICY; observer threads write it. */
    protected volatile boolean pendingRefresh;
    protected String tag = getClass().getSimpleName();

    /** Hides the soft keyboard shown for the window of the given view. */
    protected void hideKeyboard(View view) {
        View target = view != null ? view : getCurrentFocus();
        if (target == null) {
            target = getWindow().getDecorView();
        }
        InputMethodManager imm = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);
        if (imm != null) {
            imm.hideSoftInputFromWindow(target.getWindowToken(), 0);
        }
    }

    /** The phone's region as an upper-case ISO country code: SIM, then network, then locale. */
    protected String getDefaultRegion() {
        TelephonyManager tm = (TelephonyManager) getSystemService(Context.TELEPHONY_SERVICE);
        String region = null;
        if (tm != null) {
            region = tm.getSimCountryIso();
            if (region == null || region.isEmpty()) {
                region = tm.getNetworkCountryIso();
            }
        }
        if (region == null || region.isEmpty()) {
            region = Locale.getDefault().getCountry();
        }
        return region.toUpperCase(Locale.US);
    }

    /** Called by a hosted event fragment once its event has been loaded. */
    public void onEventLoaded() {
    }
}
