package com.ralvovo.dragon.ui;

import android.content.Context;
import android.graphics.drawable.ColorDrawable;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.PopupWindow;
import android.widget.TextView;

import com.ralvovo.dragon.R;

import java.util.ArrayList;

/**
 * A pop-up list of choices shown at an anchor view. A tap closes it and reports the row's position
 * and the chosen item's id: onItemSelected(dialog, position, id).
 */
public class ChoiceDialog {
    public interface OnItemSelectedListener {
        void onItemSelected(ChoiceDialog dialog, int which, int id);
    }

    private final Context context;
    private final ArrayList<ChoiceItem> items = new ArrayList<>();
    private OnItemSelectedListener listener;
    private PopupWindow popup;

    /** mode is kept for the caller: 1 is the plain list every screen uses. */
    public ChoiceDialog(Context context, int mode) {
        this.context = context;
    }

    public void addItem(ChoiceItem item) {
        items.add(item);
    }

    public void setOnItemSelectedListener(OnItemSelectedListener listener) {
        this.listener = listener;
    }

    public void showAt(View anchor) {
        LinearLayout list = (LinearLayout) LayoutInflater.from(context).inflate(R.layout.choice_dialog, null);
        for (int i = 0; i < items.size(); i++) {
            final int position = i;
            final ChoiceItem item = items.get(i);
            TextView row = (TextView) LayoutInflater.from(context).inflate(R.layout.choice_dialog_item, list, false);
            row.setText(item.getTitle());
            row.setOnClickListener(v -> {
                dismiss();
                if (listener != null) {
                    listener.onItemSelected(ChoiceDialog.this, position, item.getId());
                }
            });
            list.addView(row);
        }
        popup = new PopupWindow(list, ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT, true);
        popup.setBackgroundDrawable(new ColorDrawable(0));
        popup.setOutsideTouchable(true);
        popup.showAsDropDown(anchor);
    }

    public void dismiss() {
        if (popup != null && popup.isShowing()) {
            popup.dismiss();
        }
    }
}
