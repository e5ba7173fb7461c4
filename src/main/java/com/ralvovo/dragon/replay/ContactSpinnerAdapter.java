/*
 * Shows a list of string labels in a spinner, using the platform's simple item layout when closed
 * and its drop-down layout when open.
 */
package com.ralvovo.dragon.replay;

import android.content.Context;
import android.widget.ArrayAdapter;

import java.util.List;

/** Spinner rows for region / country code labels. */
public class ContactSpinnerAdapter extends ArrayAdapter<String> {
    public ContactSpinnerAdapter(Context context, List<String> labels) {
        super(context, android.R.layout.simple_spinner_item, labels);
        setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
    }
}
