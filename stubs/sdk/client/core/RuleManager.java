// Stand-in for the cloud/hub SDK: the account's trigger-condition rules and their limit (the "rules"
// section: "limit", "items"). Replies RULE_LIST, RULE_SAVE_ACK and RULE_DELETE_ACK (STATUS, RULE_ID).
package sdk.client.core;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;
import org.json.simple.JSONArray;
import org.json.simple.JSONObject;

public class RuleManager extends CloudObservable {
    private static RuleManager instance;

    public static synchronized RuleManager getInstance() {
        if (instance == null) instance = new RuleManager();
        return instance;
    }

    private JSONObject section() { return CloudState.get().section("rules"); }

    private JSONArray items() { return CloudState.arr(section(), "items"); }

    /** How many rules the account may hold. */
    public int getRuleLimit() {
        Object o = section().get("limit");
        return o instanceof Number ? ((Number) o).intValue() : 0;
    }

    /** Copies of the stored rules, in order; every value as text (objects as JSON). */
    public ArrayList<Map<String, String>> getRules() {
        ArrayList<Map<String, String>> l = new ArrayList<>();
        for (Object o : items()) {
            Map<String, String> m = new HashMap<>();
            for (Object k : ((JSONObject) o).keySet()) m.put((String) k, CloudState.str(((JSONObject) o).get(k)));
            l.add(m);
        }
        return l;
    }

    public void requestRules() { send("RULE_LIST", "COUNT", String.valueOf(items().size())); }

    private int indexOf(String id) {
        JSONArray a = items();
        for (int i = 0; id != null && i < a.size(); i++) if (id.equals(((JSONObject) a.get(i)).get("id"))) return i;
        return -1;
    }

    /** Stores a rule: its "id" replaces that rule; without one it is added (403 at the limit, 404 for an unknown id). */
    @SuppressWarnings("unchecked")
    public synchronized void saveRule(Map<String, String> rule) {
        String id = rule.get("id");
        int i = indexOf(id);
        String status = "200";
        if (id != null && i < 0) status = "404";
        else if (id == null && items().size() >= getRuleLimit()) status = "403";
        else {
            JSONObject j = new JSONObject();
            j.putAll(rule);
            if (id == null) {
                int n = 1;
                while (indexOf("R" + n) >= 0) n++;
                j.put("id", id = "R" + n);
                items().add(j);
            } else items().set(i, j);
        }
        send("RULE_SAVE_ACK", "STATUS", status, "RULE_ID", id);
    }

    public synchronized void deleteRule(String id) {
        int i = indexOf(id);
        if (i >= 0) items().remove(i);
        send("RULE_DELETE_ACK", "STATUS", i >= 0 ? "200" : "404", "RULE_ID", id);
    }
}
