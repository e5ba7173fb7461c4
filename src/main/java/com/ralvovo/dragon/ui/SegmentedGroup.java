/*
 * Lays out its children horizontally and restyles each RadioButton as it is added: the radio
 * circle is removed, and a segment background, centred text and a text colour state list are
 * applied. Children of other view types are added unchanged.
 */
package com.ralvovo.dragon.ui;

import android.content.Context;
import android.util.AttributeSet;
import android.view.Gravity;
import android.view.View;
import android.widget.RadioButton;
import android.widget.RadioGroup;

import com.ralvovo.dragon.R;

/** A RadioGroup drawn as a row of segments: each RadioButton child becomes a segment. */
public class SegmentedGroup extends RadioGroup {
    public SegmentedGroup(Context context) {
        this(context, null);
    }

    public SegmentedGroup(Context context, AttributeSet attrs) {
        super(context, attrs);
        // Runs after super has read the XML attributes, so an orientation set in the layout is
        // overridden.
        setOrientation(HORIZONTAL);
    }

    @Override
    public void onViewAdded(View child) {
        // Called for every child, whether it comes from XML or is added in code later.
        super.onViewAdded(child);
        if (child instanceof RadioButton) {
            RadioButton button = (RadioButton) child;
            button.setButtonDrawable(null);
            button.setBackgroundResource(R.drawable.segment_button);
            button.setGravity(Gravity.CENTER);
            button.setTextColor(getResources().getColorStateList(R.color.segment_text, null));
        }
    }
}
