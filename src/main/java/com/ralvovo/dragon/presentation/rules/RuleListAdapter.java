/*
 * Binds each RuleItem handed in through setRules to an item_rule row. The row's switch, remove
 * button and tap are routed back to RuleListPresenter using the holder's current adapter position.
 * The presenter checks that index against its own list, so a stale or -1 position is ignored
 * there.
 */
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
        // A null list becomes an empty one, so counting and binding never meet null; a non-null
        // list is kept as given, not copied.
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
    public void onBindViewHolder(final Holder holder, int position) {
        RuleItem rule = rules.get(position);
        holder.text.setText(RuleTextFormatter.formatText(holder.itemView.getContext(), rule));
        // The old listener is cleared before setChecked; otherwise setting a recycled row's state
        // would fire the previous rule's listener and send a toggle the user never made.
        holder.status.setOnCheckedChangeListener(null);
        holder.status.setChecked(rule.isEnabled());
        // The position is read when the click happens, not when the row is bound, so a row that
        // has moved since binding reports its current index.
        holder.status.setOnCheckedChangeListener((button, isChecked) -> presenter.setEnabled(holder.getAdapterPosition(), isChecked));
        holder.remove.setOnClickListener(v -> presenter.removeRule(holder.getAdapterPosition()));
        holder.itemView.setOnClickListener(v -> presenter.editRule(holder.getAdapterPosition()));
    }

    static class Holder extends RecyclerView.ViewHolder {
        final TextView text;
        final Switch status;
        final View remove;

        Holder(View itemView) {
            super(itemView);
            text = itemView.findViewById(R.id.rule_item_string_textview);
            status = itemView.findViewById(R.id.rule_item_status_switch);
            remove = itemView.findViewById(R.id.rule_item_remove);
        }
    }
}
