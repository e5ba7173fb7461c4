package com.ralvovo.dragon.ui;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.GridView;

/** The home tile grid: a GridView whose rows flow from top to bottom, three columns unless the layout says otherwise. */
public class WaterfallGridView extends GridView {
    public WaterfallGridView(Context context) {
        this(context, null);
    }

    public WaterfallGridView(Context context, AttributeSet attrs) {
        super(context, attrs);
        if (attrs == null || attrs.getAttributeValue("http://schemas.android.com/apk/res/android", "numColumns") == null) {
            setNumColumns(3);
        }
    }
}
