/*
 * Finds the current hub from DeviceManager's list by AppConfig.currentOpuIndex and lists its
 * users, contacts and authority as tappable rows. It observes the user and contact managers and
 * rebuilds the rows on each change or resume. Taps open the modify screens, with FLAG "0" for a
 * new entry and "1" for an edit. Contacts of type "1" form the authority list.
 */
package com.ralvovo.dragon.account;

import android.content.Intent;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.ralvovo.dragon.BaseActivity;
import com.ralvovo.dragon.R;
import com.ralvovo.dragon.actionbar.ActionBar;
import com.ralvovo.dragon.actionbar.ActionBarListener;
import com.ralvovo.model.Account;
import com.ralvovo.model.CameraInfo;
import com.ralvovo.model.Contact;

import java.util.ArrayList;
import java.util.Observable;
import java.util.Observer;

import sdk.client.core.AppConfig;
import sdk.client.core.AuthUserManager;
import sdk.client.core.ContactManager;
import sdk.client.core.DeviceManager;

/** The selected hub's authorized users, emergency contacts and local authority number. */
public class OGUsersActivity extends BaseActivity implements Observer {
    /**
     * Stays null when there is no list or the index is out of range; refresh then shows no rows
     * and disables adding.
     */
    private String opuUid;
    private LinearLayout usersList, contactsList, authorityList;
    private View addUserButton, addContactButton, addAuthorityButton;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.users);
        ActionBar actionBar = findViewById(R.id.action_bar);
        actionBar.setTitle(getString(R.string.users_title));
        actionBar.setOnActionBarListener(new ActionBarListener(this));
        ArrayList<CameraInfo> opus = DeviceManager.getInstance().getOpuList();
        // An index at or past the list size leaves opuUid null rather than throwing.
        if (opus != null && AppConfig.currentOpuIndex < opus.size()) opuUid = opus.get(AppConfig.currentOpuIndex).getUid();
        usersList = findViewById(R.id.users_list);
        contactsList = findViewById(R.id.contacts_list);
        authorityList = findViewById(R.id.authority_list);
        addUserButton = findViewById(R.id.add_user_btn);
        addContactButton = findViewById(R.id.add_contact_btn);
        addAuthorityButton = findViewById(R.id.add_authority_btn);
        addUserButton.setOnClickListener(v -> openUser(null));
        addContactButton.setOnClickListener(v -> openContact(null, "0"));
        addAuthorityButton.setOnClickListener(v -> openContact(null, "1"));
        // Registered here and removed in onDestroy, so the managers do not keep a finished screen
        // as an observer.
        AuthUserManager.getInstance().addObserver(this);
        ContactManager.getInstance().addObserver(this);
    }

    @Override
    protected void onResume() {
        super.onResume();
        // Rebuilding on resume shows changes made in the modify screens started from here.
        refresh();
    }

    @Override
    protected void onDestroy() {
        AuthUserManager.getInstance().deleteObserver(this);
        ContactManager.getInstance().deleteObserver(this);
        super.onDestroy();
    }

    @Override
    public void update(Observable o, Object data) {
        // Notifications may arrive off the main thread, and the rows are views, so the rebuild is
        // posted to the UI thread.
        runOnUiThread(this::refresh);
    }

    private void refresh() {
        // All three lists are emptied first so each refresh rebuilds them from the managers.
        usersList.removeAllViews();
        contactsList.removeAllViews();
        authorityList.removeAllViews();
        boolean hasHub = opuUid != null, hasAuthority = false;
        addUserButton.setEnabled(hasHub);
        addContactButton.setEnabled(hasHub);
        if (hasHub) {
            for (Account a : AuthUserManager.getInstance().getUsers(opuUid)) {
                addRow(usersList, a.getFirstName() + " " + a.getLastName() + "  " + a.getPhoneNumber(), v -> openUser(a));
            }
            for (Contact c : ContactManager.getInstance().getContacts(opuUid)) {
                boolean authority = "1".equals(c.getType());
                // hasAuthority becomes true once any contact has type "1" and stays true.
                hasAuthority |= authority;
                // The name is trimmed so a missing first name leaves no leading space, e.g. "" and
                // "Police" show as "Police" followed by the number.
                addRow(authority ? authorityList : contactsList, (c.getFirstName() + " " + c.getLastName()).trim() + "  "
                        + c.getPhoneNumber(), v -> openContact(c, c.getType()));
            }
        }
        // The authority button shows only with a hub and no authority yet, which keeps it to one
        // authority entry.
        addAuthorityButton.setVisibility(hasHub && !hasAuthority ? View.VISIBLE : View.GONE);
    }

    private void addRow(LinearLayout list, String text, View.OnClickListener listener) {
        TextView row = (TextView) LayoutInflater.from(this).inflate(R.layout.base_list_item, list, false);
        row.setText(text);
        row.setOnClickListener(listener);
        list.addView(row);
    }

    private void openUser(Account account) {
        Intent i = new Intent(this, OGAuthorizedModifyUsersActivity.class);
        // FLAG "0" asks for a new user and "1" for editing the passed account.
        i.putExtra("FLAG", account == null ? "0" : "1");
        i.putExtra("OPU_UID", opuUid);
        if (account != null) {
            i.putExtra("ACCOUNT", account);
        } else {
            int count = 0;
            // Only users whose isSmartPhone is false are counted, so the next screen can compare
            // that count with the limit, e.g. 2 used of a limit of 3.
            for (Account a : AuthUserManager.getInstance().getUsers(opuUid)) if (!a.isSmartPhone()) count++;
            i.putExtra("FEATURE_PHONE", AuthUserManager.getInstance().getFeaturePhoneLimit(opuUid));
            i.putExtra("count", count);
        }
        startActivity(i);
    }

    private void openContact(Contact contact, String type) {
        Intent i = new Intent(this, OGContactModifyActivity.class);
        i.putExtra("FLAG", contact == null ? "0" : "1");
        i.putExtra("OPU_UID", opuUid);
        // Type "0" makes an emergency contact and "1" the local authority.
        i.putExtra("CONTACT_TYPE", type);
        if (contact != null) {
            i.putExtra("CONTACT", contact);
            // The current notify choice goes along so the next screen starts from it.
            i.putExtra("NOTIFY_BY", contact.getNotifyBy());
        }
        startActivity(i);
    }
}
