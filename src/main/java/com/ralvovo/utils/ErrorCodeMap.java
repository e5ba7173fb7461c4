/*
 * Maps activation result codes to string resource ids, and a lookup of an unlisted code returns
 * the generic unknown-error message instead of null.
 */
package com.ralvovo.utils;

import com.ralvovo.dragon.R;

import java.util.HashMap;
import java.util.Map;

/** Activation (CDA) result codes to their messages; an unknown code gives the generic message. */
public class ErrorCodeMap {
    public static final Map<Integer, Integer> resIds = new HashMap<Integer, Integer>() {
        // Only get is overridden, so get(999) yields cda_err_unknown and callers need no null
        // check, while containsKey still reports just the listed codes.
        @Override
        public Integer get(Object key) {
            Integer v = super.get(key);
            return v != null ? v : R.string.cda_err_unknown;
        }
    };

    static {
        resIds.put(300, R.string.cda_err_300);
        resIds.put(301, R.string.cda_err_301);
        resIds.put(302, R.string.cda_err_302);
        resIds.put(303, R.string.cda_err_303);
        resIds.put(401, R.string.cda_err_401);
        resIds.put(501, R.string.cda_err_501);
        resIds.put(7431, R.string.cda_err_7431);
        resIds.put(7435, R.string.cda_err_7435);
        resIds.put(7436, R.string.cda_err_7436);
        resIds.put(7437, R.string.cda_err_7437);
        resIds.put(7438, R.string.cda_err_7438);
    }

    private ErrorCodeMap() {}
}
