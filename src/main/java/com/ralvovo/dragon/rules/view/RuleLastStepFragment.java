package com.ralvovo.dragon.rules.view;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Switch;
import android.widget.TextView;

import com.ralvovo.dragon.R;
import com.ralvovo.dragon.rules.model.RuleItem;
import com.ralvovo.dragon.rules.model.RuleTextFormatter;

import timber.log.Timber;

/**
 * Final step, showing the formatted rule and its enabled switch. onCreateView is replaced here, so
 * the parent's view fields are never assigned. The hooks below are no-ops so that calls to them
 * never touch those fields.
 */
public class RuleLastStepFragment extends RuleStepFragment {
    /**
     * Kept apart from the parent's private ruleItem. Both are read from the same "KEY_RULE_ITEM"
     * argument in their own copies.
     */
    private RuleItem summaryRuleItem;
    private TextView valueText;
    private Switch statusSwitch;

    public RuleLastStepFragment() {
        // Required empty public constructor
    }

    /**
     * Uses the same argument keys as RuleStepFragment.newInstance. The parent's setup therefore
     * still reads the step index and item, and still builds its presenter.
     */
    public static RuleLastStepFragment newInstance(int stepIndex, RuleItem ruleItem) {
        Timber.d("newInstance: " + stepIndex + " - " + ruleItem);
        RuleLastStepFragment fragment = new RuleLastStepFragment();
        Bundle args = new Bundle();
        args.putParcelable("KEY_RULE_ITEM", ruleItem);
        args.putInt("ARG_PARAM_STEP_INDEX", stepIndex);
        fragment.setArguments(args);
        return fragment;
    }

    @Override
    public void onResume() {
        super.onResume();
        // The summary text and the switch are reloaded from summaryRuleItem each time this runs.
        valueText.setText(RuleTextFormatter.formatText(getActivity(), summaryRuleItem));
        statusSwitch.setChecked(summaryRuleItem.isEnabled());
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        if (getArguments() != null) {
            summaryRuleItem = getArguments().getParcelable("KEY_RULE_ITEM");
        }
    }


    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        // Inflate the layout for this fragment
        View view = inflater.inflate(R.layout.fragment_rule_edit_last, container, false);
        view.findViewById(R.id.rule_item_remove).setVisibility(View.GONE);
        view.findViewById(R.id.rule_item_mode_arrow_image).setVisibility(View.GONE);
        valueText = view.findViewById(R.id.rule_item_string_textview);
        statusSwitch = view.findViewById(R.id.rule_item_status_switch);
        // Only summaryRuleItem is changed. The check covers arguments that carry no item.
        statusSwitch.setOnCheckedChangeListener((compoundButton, isChecked) -> {
            if (summaryRuleItem != null) {
                summaryRuleItem.setEnabled(isChecked);
            }
        });
        return view;
    }


    @Override
    public void dismissKeyboard() {
        // do nothing since we don't have any to be dismissed.
    }

    @Override
    public void showOptions() {
        // do nothing since we don't have any options.
    }

    @Override
    public void notifyCompleted() {
        // do nothing since we have nothing to care.
    }

    @Override
    public void refreshList() {
        // do nothing since we don't have any list.
    }

    @Override
    public void setDescription(String text) {
        // do nothing since we have no description.
    }

    @Override
    public void setListHeader(String text) {
        // return since we have no list header.
    }

    @Override
    public void setTopTitle(String text) {
        // return since we have no top title.
    }

    @Override
    public void scrollToOption(int position) {
        // do nothing since we don't have any options to be scrolled to.
    }
}
