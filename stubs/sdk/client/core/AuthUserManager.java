// Stand-in for the cloud/hub SDK: users authorized on each hub ("users" of an OPU in the seed).
// Changes notify AUTH_USERS {OPU_UID}.
package sdk.client.core;

import com.ralvovo.model.Account;
import java.util.ArrayList;
import org.json.simple.JSONObject;

public class AuthUserManager extends CloudObservable {
    private static AuthUserManager instance;
    private int nextId = 1000;

    public static synchronized AuthUserManager getInstance() {
        if (instance == null) instance = new AuthUserManager();
        return instance;
    }

    /** The hub's authorized users (the live list). */
    public synchronized ArrayList<Account> getUsers(String opuUid) {
        CloudState s = CloudState.get();
        return s.cache("users:" + opuUid, () -> {
            ArrayList<Account> l = new ArrayList<>();
            Object opu = s.opu(opuUid);
            if (opu != null) for (Object o : CloudState.arr(s.raw(opu), "users")) l.add(s.build(Account.class, (JSONObject) o));
            return l;
        });
    }

    /** How many feature-phone users the hub allows (its "featurePhoneLimit"); -1 when it sets none. */
    public int getFeaturePhoneLimit(String opuUid) {
        String v = CloudState.get().value(CloudState.get().opu(opuUid), "featurePhoneLimit");
        return v == null || v.isEmpty() ? -1 : Integer.parseInt(v);
    }

    private Account find(String opuUid, String phone) {
        for (Account a : getUsers(opuUid)) if (a.getPhoneNumber().equals(phone)) return a;
        return null;
    }

    public synchronized void updateUser(String phone, String first, String last, String opuUid, String nonSmart) {
        Account a = find(opuUid, phone);
        if (a != null) { a.setFirstName(first); a.setLastName(last); a.setNonSmartPhoneFlag(nonSmart); }
        send("AUTH_USERS", "OPU_UID", opuUid);
    }

    /** False when the phone number is already authorized on the hub. */
    public synchronized boolean addUser(String phone, String first, String last, String opuUid, String nonSmart) {
        if (find(opuUid, phone) != null) return false;
        String id = String.valueOf(nextId++);
        getUsers(opuUid).add(new Account(first, last, phone, "T" + id, nonSmart));
        send("AUTH_USERS", "OPU_UID", opuUid);
        return true;
    }

    public synchronized void removeUser(String opuUid, String accountToken, String phone, String nonSmart) {
        Account a = find(opuUid, phone);
        if (a != null) getUsers(opuUid).remove(a);
        send("AUTH_USERS", "OPU_UID", opuUid);
    }
}
