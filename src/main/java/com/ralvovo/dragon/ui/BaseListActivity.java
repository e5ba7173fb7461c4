package com.ralvovo.dragon.ui;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.ListView;
import android.widget.TextView;

import com.ralvovo.dragon.BaseActivity;
import com.ralvovo.dragon.R;
import com.ralvovo.dragon.actionbar.ActionBar;
import com.ralvovo.model.ListItem;

import java.util.ArrayList;

/**
 * A list under the custom action bar. Subclasses fill it from buildItemList() or set their own
 * adapter on getList(); back and the bar's home button call onBackAction().
 */
public class BaseListActivity extends BaseActivity implements AdapterView.OnItemClickListener {
    private ActionBar actionBar;
    private ListView list;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.base_list);
        actionBar = findViewById(R.id.action_bar);
        actionBar.setOnActionBarListener(index -> {
            if (index == -1) {
                onBackAction();
            }
        });
        list = findViewById(R.id.base_list);
        list.setChoiceMode(ListView.CHOICE_MODE_MULTIPLE);
        list.setOnItemClickListener(this);
        ArrayList<ListItem> items = buildItemList();
        if (items != null) {
            list.setAdapter(new ArrayAdapter<ListItem>(this, R.layout.base_list_item, items) {
                @Override
                public View getView(int position, View convertView, ViewGroup parent) {
                    TextView row = (TextView) (convertView != null ? convertView
                            : LayoutInflater.from(getContext()).inflate(R.layout.base_list_item, parent, false));
                    ListItem item = getItem(position);
                    row.setText(item.getTitle());
                    row.setCompoundDrawablesRelativeWithIntrinsicBounds(item.getIconRes(), 0, 0, 0);
                    return row;
                }
            });
        }
    }

    /** The rows to show, or null when the subclass fills the list itself. */
    public ArrayList<ListItem> buildItemList() {
        return null;
    }

    public ActionBar getCustomActionBar() {
        return actionBar;
    }

    public ListView getList() {
        return list;
    }

    public void onBackAction() {
        finish();
    }

    @Override
    public void onBackPressed() {
        onBackAction();
    }

    @Override
    public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
    }
}
