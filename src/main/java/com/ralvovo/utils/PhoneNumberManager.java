package com.ralvovo.utils;

import android.content.Context;

import com.ralvovo.dragon.R;

import java.util.ArrayList;
import java.util.List;

/**
 * Phone numbers per region. Each entry of R.array.phone_regions is
 * "region|country code|min national digits|max national digits|trunk prefix|label".
 */
public class PhoneNumberManager {
    private static PhoneNumberManager instance;
    private final List<String[]> regions = new ArrayList<>();

    public static synchronized PhoneNumberManager getInstance() {
        if (instance == null) instance = new PhoneNumberManager();
        return instance;
    }

    private synchronized List<String[]> regions(Context context) {
        if (regions.isEmpty()) {
            for (String line : context.getResources().getStringArray(R.array.phone_regions)) regions.add(line.split("\\|", -1));
        }
        return regions;
    }

    private String[] region(String code) {
        synchronized (this) {
            for (String[] r : regions) if (r[0].equalsIgnoreCase(code)) return r;
        }
        return null;
    }

    /** ISO region codes ("US", "GB", ...). */
    public List<String> getRegionCodes(Context context) {
        List<String> out = new ArrayList<>();
        for (String[] r : regions(context)) out.add(r[0]);
        return out;
    }

    /** Spinner labels, e.g. "United States (+1)", in the order of getRegionCodes. */
    public List<String> getRegionCodesForSpinner(Context context) {
        List<String> out = new ArrayList<>();
        for (String[] r : regions(context)) out.add(r[5] + " (+" + r[1] + ")");
        return out;
    }

    /** The number in international form "+<country code><national number>". */
    public String normalizeNumber(String number, String region) {
        String[] r = region(region);
        if (number == null || r == null) throw new IllegalArgumentException("region " + region);
        String t = number.trim();
        String digits = t.replaceAll("[^0-9]", "");
        if (t.startsWith("+")) return "+" + digits;
        if (digits.startsWith("00")) return "+" + digits.substring(2);
        if (!r[4].isEmpty() && digits.startsWith(r[4]) && digits.length() - r[4].length() >= Integer.parseInt(r[2])) {
            digits = digits.substring(r[4].length());
        }
        return "+" + r[1] + digits;
    }

    /** True when the number, once normalized, has the region's country code and a national length it allows. */
    public boolean isValidNumber(String number, String region) {
        String[] r = region(region);
        if (number == null || r == null) return false;
        String n = normalizeNumber(number, region);
        if (!n.startsWith("+" + r[1])) return false;
        int len = n.length() - 1 - r[1].length();
        return len >= Integer.parseInt(r[2]) && len <= Integer.parseInt(r[3]);
    }
}
