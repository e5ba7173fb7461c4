// Stand-in for the cloud/hub SDK: emergency contacts and local authority numbers of each hub ("contacts"
// of an OPU in the seed). Changes notify CONTACTS {OPU_UID}.
package sdk.client.core;

import com.ralvovo.model.Contact;
import java.util.ArrayList;
import org.json.simple.JSONObject;

public class ContactManager extends CloudObservable {
    private static ContactManager instance;
    private int nextId = 1000;

    public static synchronized ContactManager getInstance() {
        if (instance == null) instance = new ContactManager();
        return instance;
    }

    /** The hub's contacts (the live list). */
    public synchronized ArrayList<Contact> getContacts(String opuUid) {
        CloudState s = CloudState.get();
        return s.cache("contacts:" + opuUid, () -> {
            ArrayList<Contact> l = new ArrayList<>();
            Object opu = s.opu(opuUid);
            if (opu != null) for (Object o : CloudState.arr(s.raw(opu), "contacts")) l.add(s.build(Contact.class, (JSONObject) o));
            return l;
        });
    }

    public synchronized void updateContact(String opuUid, Contact contact, String contactType) {
        ArrayList<Contact> l = getContacts(opuUid);
        for (int i = 0; i < l.size(); i++) if (l.get(i).getId().equals(contact.getId())) l.set(i, contact);
        CloudState.get().setValue(contact, "type", contactType);
        send("CONTACTS", "OPU_UID", opuUid);
    }

    public synchronized void removeContact(String opuUid, String id) {
        getContacts(opuUid).removeIf(c -> c.getId().equals(id));
        send("CONTACTS", "OPU_UID", opuUid);
    }

    /** False when the number is already a contact of the hub. */
    public synchronized boolean addContact(String opuUid, String first, String last, String phone, String email,
                                           String contactType, String countryFlag, int notifyBy) {
        ArrayList<Contact> l = getContacts(opuUid);
        for (Contact c : l) if (phone.equals(c.getPhoneNumber())) return false;
        Contact c = new Contact(String.valueOf(nextId++), first, last, phone, notifyBy);
        CloudState.get().setValue(c, "type", contactType);
        CloudState.get().setValue(c, "countryFlag", countryFlag);
        l.add(c);
        send("CONTACTS", "OPU_UID", opuUid);
        return true;
    }
}
