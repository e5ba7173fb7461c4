/*
 * Keeps the screen's rule list in step with RuleManager. Saves, enable toggles and deletes are
 * only sent as requests, and the local list is rebuilt only when RuleManager notifies this
 * observer with a RULE_LIST message. Save and delete acknowledgements ask for that list again.
 * start registers the observer and must be paired with stop, which unregisters it. Rules travel to
 * and from the cloud as string maps through toCloud and fromCloud.
 */
package com.ralvovo.dragon.presentation.rules;

import android.app.Activity;

import com.ralvovo.dragon.rules.model.RuleItem;
import com.ralvovo.dragon.rules.view.RuleListView;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;
import java.util.Observable;
import java.util.Observer;

import sdk.client.core.ActivationMessage;
import sdk.client.core.RuleManager;

/** Loads the rules from the cloud, adds (within the account's limit), edits, enables and removes them. */
public class RuleListPresenter implements Observer {
    private final RuleListView view;
    private final RuleListAdapter adapter;
    /**
     * Mirrors the last RULE_LIST in cloud order; the adapter's positions and the editor's indexes
     * refer to it.
     */
    private final ArrayList<RuleItem> rules = new ArrayList<>();
    /**
     * Set when the edited rule has no id, meaning it is new, so that the next successful save ack
     * scrolls to the new row.
     */
    private boolean savingNew;
    /**
     * Carries the scroll request from the save ack to the RULE_LIST that follows it, and is then
     * cleared.
     */
    private boolean scrollOnLoad;

    public RuleListPresenter(RuleListView view) {
        this.view = view;
        adapter = new RuleListAdapter(this);
    }

    public RuleListAdapter getAdapter() {
        return adapter;
    }

    public void start() {
        RuleManager.getInstance().addObserver(this);
        view.showProgress(true);
        RuleManager.getInstance().requestRules();
    }

    public void stop() {
        RuleManager.getInstance().deleteObserver(this);
    }

    public void addRule() {
        // For example, with a limit of 5 and 5 rules loaded, the warning appears instead of the
        // editor. Otherwise the new rule's index is the current count, the slot at the end.
        if (rules.size() >= RuleManager.getInstance().getRuleLimit()) {
            view.showRuleLimitWarning();
        } else {
            view.startEditRule(rules.size(), new RuleItem(), true);
        }
    }

    /** The editor gets a copy, so a cancelled edit leaves the list unchanged. */
    void editRule(int index) {
        if (index >= 0 && index < rules.size()) {
            view.startEditRule(index, new RuleItem(rules.get(index)), false);
        }
    }

    void setEnabled(int index, boolean enabled) {
        // Skips a toggle that already matches the stored state. The change is saved on a copy, so
        // the list keeps showing the cloud state until the reload arrives.
        if (index >= 0 && index < rules.size() && rules.get(index).isEnabled() != enabled) {
            RuleItem rule = new RuleItem(rules.get(index));
            rule.setEnabled(enabled);
            save(rule);
        }
    }

    void removeRule(int index) {
        if (index >= 0 && index < rules.size()) {
            view.showProgress(true);
            RuleManager.getInstance().deleteRule(rules.get(index).getId());
        }
    }

    public void onEditResult(int resultCode, int editIndex, RuleItem rule) {
        if (resultCode == Activity.RESULT_OK && rule != null) {
            // A rule without an id has never been saved, so it is treated as new.
            savingNew = rule.getId() == null;
            save(rule);
        }
    }

    private void save(RuleItem rule) {
        view.showProgress(true);
        RuleManager.getInstance().saveRule(toCloud(rule));
    }

    @Override
    public void update(Observable o, Object arg) {
        ActivationMessage message = (ActivationMessage) arg;
        switch (message.getType()) {
            case "RULE_LIST":
                rules.clear();
                for (Map<String, String> values : RuleManager.getInstance().getRules()) {
                    rules.add(fromCloud(values));
                }
                view.showProgress(false);
                // The view receives a copy, so later clears of this list leave what it shows
                // untouched.
                view.showRules(new ArrayList<>(rules));
                if (scrollOnLoad) {
                    scrollOnLoad = false;
                    view.scrollToBottom();
                }
                break;
            case "RULE_SAVE_ACK":
                // Scrolls only after a new rule's save returns STATUS "200"; any save ack, failed
                // ones included, resets savingNew.
                scrollOnLoad = savingNew && "200".equals(message.getValue("STATUS"));
                savingNew = false;
                // A STATUS of "403" shows the limit warning. The list is requested again in every
                // case, so it shows what the cloud actually kept.
                if ("403".equals(message.getValue("STATUS"))) {
                    view.showRuleLimitWarning();
                }
                RuleManager.getInstance().requestRules();
                break;
            case "RULE_DELETE_ACK":
                RuleManager.getInstance().requestRules();
                break;
            default:
                break;
        }
    }

    static RuleItem fromCloud(Map<String, String> values) {
        RuleItem rule = new RuleItem();
        rule.setId(values.get("id"));
        rule.setSensor(values.get("opuUid"), values.get("sensorUid"), values.get("sensorName"));
        // Enum values are matched by name; an absent or unknown trigger or condition leaves that
        // field null.
        for (RuleItem.TriggerType trigger : RuleItem.TriggerType.values()) {
            if (trigger.name().equals(values.get("trigger"))) rule.setTriggerType(trigger);
        }
        for (RuleItem.ConditionType condition : RuleItem.ConditionType.values()) {
            if (condition.name().equals(values.get("condition"))) rule.setConditionType(condition);
        }
        // A missing startAfter becomes 0, while a present but non-numeric one throws
        // NumberFormatException.
        rule.setStartAfter(values.get("startAfter") == null ? 0 : Integer.parseInt(values.get("startAfter")));
        rule.setValueJson(values.get("value"));
        // Only the exact string "true" enables the rule; an absent value means disabled.
        rule.setEnabled("true".equals(values.get("enabled")));
        return rule;
    }

    static Map<String, String> toCloud(RuleItem rule) {
        Map<String, String> values = new HashMap<>();
        // startAfter and enabled are always written as strings, for example "60" and "false". Null
        // entries, such as a new rule's id, are left out of the map.
        String[][] pairs = {{"id", rule.getId()}, {"opuUid", rule.getOpuUid()}, {"sensorUid", rule.getSensorUid()}, {"sensorName", rule.getSensorName()},
                {"trigger", rule.getTriggerType() == null ? null : rule.getTriggerType().name()},
                {"condition", rule.getConditionType() == null ? null : rule.getConditionType().name()},
                {"startAfter", String.valueOf(rule.getStartAfter())}, {"value", rule.getValueJson()}, {"enabled", String.valueOf(rule.isEnabled())}};
        for (String[] pair : pairs) {
            if (pair[1] != null) values.put(pair[0], pair[1]);
        }
        return values;
    }
}
