/*
 * Robolectric helpers that drive the app's users screens from the home screen. Each opener
 * launches home through AppStart, clicks a tile or sidebar row, and hands off to next(), which
 * checks the started intent and builds that activity. The click, check, back and answer helpers
 * act on the current screen and then drain the main looper, so work the click posted has run
 * before the test asserts. pickFromAddressBook installs the in-memory AddressBook provider under
 * the contacts authority and returns a phone row to the pick request the screen made.
 */
package com.ralvovo.dragon.account;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.ContentProvider;
import android.content.ContentValues;
import android.content.Intent;
import android.database.Cursor;
import android.database.MatrixCursor;
import android.net.Uri;
import android.os.Looper;
import android.provider.ContactsContract;
import android.provider.ContactsContract.CommonDataKinds.Phone;
import android.provider.ContactsContract.CommonDataKinds.StructuredName;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.EditText;
import android.widget.ListView;

import com.ralvovo.dragon.AppStart;
import com.ralvovo.dragon.R;
import com.ralvovo.dragon.replay.TileAdapter;

import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowAlertDialog;

/** Steps shared by the users and contacts tests: the way there from the home screen, typing, the address book. */
final class UsersFlow {
    private UsersFlow() {}

    /** Home, then the users tile (7). */
    static OGUsersActivity openFromTile() throws Exception {
        Activity home = AppStart.launch();
        // The tile grid is located by its adapter type, not by a view id: the first AdapterView in
        // the home window whose adapter is a TileAdapter.
        AdapterView<?> grid = find(home.getWindow().getDecorView(), TileAdapter.class);
        TileAdapter tiles = (TileAdapter) grid.getAdapter();
        // The loop does not stop at a match, so every tile with id 7 gets clicked; next() then
        // reads only the first intent started.
        for (int i = 0; i < tiles.getCount(); i++) {
            // getView with a null convertView builds a fresh row for that position, and
            // performClick runs that row's own click listener.
            if (tiles.getItem(i).id == 7) tiles.getView(i, null, grid).performClick();
        }
        return next(home, OGUsersActivity.class);
    }

    /** Home, then sidebar item 2. */
    static OGUsersActivity openFromSidebar() throws Exception {
        Activity home = AppStart.launch();
        ListView list = home.findViewById(R.id.sidebar_list);
        // The item click is sent with a null row view, passing 2 as both the position and the row
        // id.
        list.performItemClick(null, 2, 2);
        return next(home, OGUsersActivity.class);
    }

    /** Clicks the view and builds the screen it started. */
    static <T extends Activity> T click(Activity from, int viewId, Class<T> cls) {
        from.findViewById(viewId).performClick();
        return next(from, cls);
    }

    /** Clicks row i of a list on the users screen and builds the screen it started. */
    static <T extends Activity> T clickRow(Activity from, int listId, int i, Class<T> cls) {
        ((ViewGroup) from.findViewById(listId)).getChildAt(i).performClick();
        return next(from, cls);
    }

    /**
     * getNextStartedActivity pops the oldest started intent not yet read, so repeated calls walk
     * through the starts in order. The assertion fails when that intent names a different class.
     * setup() takes the new activity through create, start, resume and visible before it is
     * returned.
     */
    static <T extends Activity> T next(Activity from, Class<T> cls) {
        Intent intent = shadowOf(from).getNextStartedActivity();
        assertEquals(cls.getName(), intent.getComponent().getClassName());
        T a = Robolectric.buildActivity(cls, intent).setup().get();
        idle();
        return a;
    }

    /**
     * Runs every task already due on the main looper, so handlers posted by clicks, dialogs and
     * lifecycle calls finish before the caller continues.
     */
    static void idle() {
        shadowOf(Looper.getMainLooper()).idle();
    }

    /**
     * Only sets the text and does not idle the looper; a following check() or back() drains it.
     */
    static void type(Activity a, int id, String text) {
        ((EditText) a.findViewById(id)).setText(text);
    }

    /** The action bar's check item. */
    static void check(Activity a) {
        a.findViewById(R.id.action_bar_check).performClick();
        idle();
    }

    static void back(Activity a) {
        // Presses the action bar's home view, not the system back key.
        a.findViewById(R.id.actionbar_home).performClick();
        idle();
    }

    /**
     * The button is an AlertDialog.BUTTON_* constant; the cast fails when the latest dialog shown
     * is not an AlertDialog.
     */
    static void answer(int button) {
        AlertDialog d = (AlertDialog) ShadowAlertDialog.getLatestDialog();
        d.getButton(button).performClick();
        idle();
    }

    /**
     * Counts child views now attached to the list, which for a ListView are only the rows laid
     * out, not the adapter's full count.
     */
    static int rows(Activity a, int listId) {
        return ((ViewGroup) a.findViewById(listId)).getChildCount();
    }

    /**
     * Depth-first, parent before children: the view itself is tested first, so an outer matching
     * AdapterView wins over inner ones, and null comes back when the tree has none.
     */
    @SuppressWarnings("unchecked")
    private static AdapterView<?> find(View v, Class<?> adapterType) {
        if (v instanceof AdapterView && adapterType.isInstance(((AdapterView<?>) v).getAdapter())) return (AdapterView<?>) v;
        if (v instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) v).getChildCount(); i++) {
                AdapterView<?> f = find(((ViewGroup) v).getChildAt(i), adapterType);
                if (f != null) return f;
            }
        }
        return null;
    }

    /** Picks a phone row of the address book (Android's contacts provider, here one contact) for the screen. */
    static void pickFromAddressBook(Activity a) {
        // The provider is registered before the result is delivered, so any contacts query the
        // screen makes on receiving it is answered by AddressBook.
        Robolectric.setupContentProvider(AddressBook.class, ContactsContract.AUTHORITY);
        org.robolectric.shadows.ShadowActivity.IntentForResult pick = shadowOf(a).getNextStartedActivityForResult();
        assertEquals(1001, pick.requestCode);
        assertEquals(Intent.ACTION_PICK, pick.intent.getAction());
        assertEquals(Phone.CONTENT_URI, pick.intent.getData());
        // The returned data is the phone content URI with "/7" appended, which matches the _ID of
        // the single phone row AddressBook serves.
        shadowOf(a).receiveResult(pick.intent, Activity.RESULT_OK, new Intent().setData(Uri.withAppendedPath(Phone.CONTENT_URI, "7")));
    }

    /** One contact: Ann Kim, +1 (555) 222-3333. */
    public static class AddressBook extends ContentProvider {
        @Override public boolean onCreate() { return true; }

        /**
         * Any URI that starts with the phone content URI, including the one with "/7" appended,
         * gets the one phone row. Any other URI gets the structured-name columns, with a row only
         * when the selection arguments are "70" (that row's CONTACT_ID) and the StructuredName
         * item type, and an empty cursor otherwise.
         */
        @Override
        public Cursor query(Uri uri, String[] projection, String selection, String[] args, String sortOrder) {
            if (uri.toString().startsWith(Phone.CONTENT_URI.toString())) {
                MatrixCursor c = new MatrixCursor(new String[] {Phone._ID, Phone.DISPLAY_NAME, Phone.NUMBER, Phone.CONTACT_ID});
                c.addRow(new Object[] {7, "Ann Kim", "+1 (555) 222-3333", 70});
                return c;
            }
            MatrixCursor c = new MatrixCursor(new String[] {StructuredName.GIVEN_NAME, StructuredName.MIDDLE_NAME, StructuredName.FAMILY_NAME});
            if ("70".equals(args[0]) && StructuredName.CONTENT_ITEM_TYPE.equals(args[1])) c.addRow(new Object[] {"Ann", null, "Kim"});
            return c;
        }

        /**
         * The write and type calls store nothing and report nothing changed; the flow only reads.
         */
        @Override public String getType(Uri uri) { return null; }
        @Override public Uri insert(Uri uri, ContentValues values) { return null; }
        @Override public int delete(Uri uri, String s, String[] a) { return 0; }
        @Override public int update(Uri uri, ContentValues v, String s, String[] a) { return 0; }
    }
}
