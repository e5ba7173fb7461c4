package com.ralvovo.dragon.rules.view;

import android.app.Activity;

import com.ralvovo.dragon.rules.model.RuleItem;

import java.util.ArrayList;

/** What the rule list presenter drives on its screen. */
public interface RuleListView {
    void showProgress(boolean show);

    void scrollToBottom();

    void showRuleLimitWarning();

    Activity getActivity();

    void showRules(ArrayList<RuleItem> ruleItemList);

    void startEditRule(int ruleIndex, RuleItem item, boolean isNew);
}
