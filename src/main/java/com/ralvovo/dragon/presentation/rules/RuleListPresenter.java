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
    private final ArrayList<RuleItem> rules = new ArrayList<>();
    private boolean savingNew;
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
        ActivationMessage m = (ActivationMessage) arg;
        switch (m.getType()) {
            case "RULE_LIST":
                rules.clear();
                for (Map<String, String> r : RuleManager.getInstance().getRules()) {
                    rules.add(fromCloud(r));
                }
                view.showProgress(false);
                view.showRules(new ArrayList<>(rules));
                if (scrollOnLoad) {
                    scrollOnLoad = false;
                    view.scrollToBottom();
                }
                break;
            case "RULE_SAVE_ACK":
                scrollOnLoad = savingNew && "200".equals(m.getValue("STATUS"));
                savingNew = false;
                if ("403".equals(m.getValue("STATUS"))) {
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

    static RuleItem fromCloud(Map<String, String> m) {
        RuleItem r = new RuleItem();
        r.setId(m.get("id"));
        r.setSensor(m.get("opuUid"), m.get("sensorUid"), m.get("sensorName"));
        for (RuleItem.TriggerType t : RuleItem.TriggerType.values()) {
            if (t.name().equals(m.get("trigger"))) r.setTriggerType(t);
        }
        for (RuleItem.ConditionType c : RuleItem.ConditionType.values()) {
            if (c.name().equals(m.get("condition"))) r.setConditionType(c);
        }
        r.setStartAfter(m.get("startAfter") == null ? 0 : Integer.parseInt(m.get("startAfter")));
        r.setValueJson(m.get("value"));
        r.setEnabled("true".equals(m.get("enabled")));
        return r;
    }

    static Map<String, String> toCloud(RuleItem r) {
        Map<String, String> m = new HashMap<>();
        String[][] kv = {{"id", r.getId()}, {"opuUid", r.getOpuUid()}, {"sensorUid", r.getSensorUid()}, {"sensorName", r.getSensorName()},
                {"trigger", r.getTriggerType() == null ? null : r.getTriggerType().name()},
                {"condition", r.getConditionType() == null ? null : r.getConditionType().name()},
                {"startAfter", String.valueOf(r.getStartAfter())}, {"value", r.getValueJson()}, {"enabled", String.valueOf(r.isEnabled())}};
        for (String[] e : kv) {
            if (e[1] != null) m.put(e[0], e[1]);
        }
        return m;
    }
}
