package com.ralvovo.dragon.presentation.rules;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Switch;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import com.ralvovo.dragon.R;
import com.ralvovo.dragon.rules.model.RuleItem;
import com.ralvovo.dragon.rules.model.RuleTextFormatter;

import java.util.ArrayList;

/** Rows of the rule list: summary, enable switch and remove; a tap on a row edits the rule. */
public class RuleListAdapter extends RecyclerView.Adapter<RuleListAdapter.Holder> {
    private final RuleListPresenter presenter;
    private ArrayList<RuleItem> rules = new ArrayList<>();

    RuleListAdapter(RuleListPresenter presenter) {
        this.presenter = presenter;
    }

    public void setRules(ArrayList<RuleItem> rules) {
        this.rules = rules == null ? new ArrayList<>() : rules;
    }

    @Override
    public int getItemCount() {
        return rules.size();
    }

    @Override
    public Holder onCreateViewHolder(ViewGroup parent, int viewType) {
        return new Holder(LayoutInflater.from(parent.getContext()).inflate(R.layout.item_rule, parent, false));
    }

    @Override
    public void onBindViewHolder(final Holder h, int position) {
        RuleItem rule = rules.get(position);
        h.text.setText(RuleTextFormatter.formatText(h.itemView.getContext(), rule));
        h.status.setOnCheckedChangeListener(null);
        h.status.setChecked(rule.isEnabled());
        h.status.setOnCheckedChangeListener((b, on) -> presenter.setEnabled(h.getAdapterPosition(), on));
        h.remove.setOnClickListener(v -> presenter.removeRule(h.getAdapterPosition()));
        h.itemView.setOnClickListener(v -> presenter.editRule(h.getAdapterPosition()));
    }

    static class Holder extends RecyclerView.ViewHolder {
        final TextView text;
        final Switch status;
        final View remove;

        Holder(View v) {
            super(v);
            text = v.findViewById(R.id.rule_item_string_textview);
            status = v.findViewById(R.id.rule_item_status_switch);
            remove = v.findViewById(R.id.rule_item_remove);
        }
    }
}
