package com.ralvovo.utils;

import android.content.Context;
import android.net.Uri;

/** Links into the web store. */
public class CmdUtils {
    private CmdUtils() {}

    /** The subscribe page of the web store for an OPU (linkType 1 = upgrade, otherwise new plan). */
    public static String getWebStoreSubscribeUrl(Context context, String opuId, String webStoreToken, int linkType) {
        String base = AppSession.getInstance().serverAddress;
        Uri.Builder b = Uri.parse(StringUtils.isEmpty(base) ? "https://store.invalid" : base).buildUpon()
                .appendPath("store").appendPath(linkType == 1 ? "upgrade" : "subscribe")
                .appendQueryParameter("opu", opuId);
        if (webStoreToken != null) b.appendQueryParameter("token", webStoreToken);
        return b.build().toString();
    }
}
