// Stand-in for the android-spinnerwheel library: builds a wheel row showing an item's text, from an optional row
// layout and the id of its text view.
package antistatic.spinnerwheel.adapters;

import android.content.Context;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

public abstract class AbstractWheelTextAdapter {
    protected final Context context;
    private int itemResource;
    private int itemTextResource;

    protected AbstractWheelTextAdapter(Context context) {
        this.context = context;
    }

    public abstract int getItemsCount();

    public abstract CharSequence getItemText(int index);

    public void setItemResource(int layoutRes) { itemResource = layoutRes; }

    public void setItemTextResource(int textViewId) { itemTextResource = textViewId; }

    /**
     * An index outside the items still yields a row, with null text, in this stub, unlike the
     * library, which returns null for it.
     */
    public View getItem(int index, View convertView, ViewGroup parent) {
        View view = convertView;
        if (view == null) {
            if (itemResource != 0) {
                view = LayoutInflater.from(context).inflate(itemResource, parent, false);
            } else {
                TextView t = new TextView(context);
                t.setGravity(Gravity.CENTER);
                view = t;
            }
        }
        View text = itemTextResource != 0 ? view.findViewById(itemTextResource) : view;
        if (text instanceof TextView) ((TextView) text).setText(getItemText(index));
        return view;
    }
}
