/*
 * Shows the rule list from the presenter's adapter and switches to an empty-state view when there
 * are no rules. The action bar either closes the screen or asks the presenter to add a rule. The
 * presenter calls startEditRule to open RuleEditActivity for a result. The index of the rule being
 * edited is stored in editIndex, and the returned rule is passed back to the presenter together
 * with the result code. A single Handler runs both the delayed scroll to the last row and the
 * automatic dismissal of a non-cancelable progress dialog.
 */
package com.ralvovo.dragon.rules.view;

import android.app.Activity;
import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.util.Log;
import android.view.View;
import android.widget.TextView;

import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.ralvovo.dragon.BaseActivity;
import com.ralvovo.dragon.DialogUtils;
import com.ralvovo.dragon.R;
import com.ralvovo.dragon.actionbar.ActionBar;
import com.ralvovo.dragon.actionbar.ActionBarItem;
import com.ralvovo.dragon.presentation.rules.RuleListAdapter;
import com.ralvovo.dragon.presentation.rules.RuleListPresenter;
import com.ralvovo.dragon.rules.model.RuleItem;

import java.util.ArrayList;
import java.util.Locale;

public class RuleListActivity extends BaseActivity implements RuleListView {
    private static final String TAG = RuleListActivity.class.getSimpleName();

    private RecyclerView recyclerView;
    private TextView emptyView;
    private ProgressDialog progressDialog;
    /**
     * This Handler is created while the activity is constructed, so it uses that thread's looper.
     * It is shared by the scroll task and the dialog-dismiss task.
     */
    private Handler handler = new Handler();
    private Runnable scrollToBottomTask = new Runnable() {
        @Override
        public void run() {
            // Scrolls to the last index. With 7 rules, for example, it scrolls to position 6.
            recyclerView.scrollToPosition(adapter.getItemCount() - 1);
        }
    };
    /**
     * Holds the index sent in the most recent startEditRule, so onActivityResult can tell the
     * presenter which rule the result belongs to.
     */
    private int editIndex;
    private RuleListAdapter adapter;
    private RuleListPresenter presenter;
    private Runnable dismissDialogTask = new Runnable() {
        @Override
        public void run() {
            // The dialog is dismissed only while it is showing and the activity is not finishing,
            // so this task does nothing if it runs late.
            if (progressDialog != null && progressDialog.isShowing() && !isFinishing()) {
                progressDialog.dismiss();
            }
        }
    };

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_rule_list);
        emptyView = findViewById(R.id.no_rule_data_view);
        presenter = new RuleListPresenter(this);
        initActionBar();
        initRecyclerView();
        DialogUtils.setTabIcon(this, R.drawable.tab_trigger_condition_selected);

    }

    private void initActionBar() {
        ActionBar actionBar = findViewById(R.id.action_bar);
        actionBar.setTitle(getString(R.string.rule_trigger_condition));
        actionBar.addItem(ActionBarItem.ActionBarIcon.Add, R.id.action_bar_add);
        actionBar.setOnActionBarListener(new ActionBar.OnActionBarListener() {
            @Override
            public void onActionBarItemClick(int id) {
                // Id -1 closes the list and id 0 asks the presenter to add a rule; any other id is
                // ignored.
                switch (id) {
                    case -1:
                        finish();
                        break;

                    case 0:
                        presenter.addRule();
                        break;
                }
            }
        });
    }

    private void initRecyclerView() {
        recyclerView = findViewById(R.id.rule_list_view);

        LinearLayoutManager layoutManager = new LinearLayoutManager(this);
        recyclerView.setLayoutManager(layoutManager);
        // The adapter belongs to the presenter; showRules later pushes new data into this same
        // object.
        adapter = presenter.getAdapter();
        recyclerView.setAdapter(adapter);
    }

    private void dismissDialogDelayed(int time) {
        // Passing null removes every pending callback on the shared handler, which includes a
        // scroll queued by scrollToBottom, so only the newly posted dismiss remains.
        handler.removeCallbacksAndMessages(null);
        handler.postDelayed(dismissDialogTask, time);
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // Dismissing here keeps the dialog from outliving its window when the activity is
        // destroyed while the dialog is showing.
        if (progressDialog != null) {
            progressDialog.dismiss();
            progressDialog = null;
        }
    }

    @Override
    protected void onStart() {
        super.onStart();
        presenter.start();
    }

    @Override
    protected void onStop() {
        super.onStop();
        presenter.stop();
    }

    @Override
    public void showProgress(final boolean show) {
        if (isFinishing()) {
            return;
        }
        // The dialog work is moved to the UI thread, so the presenter can call this from any
        // thread.
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                // The dialog is created once, on first use, and reused for every later call; it
                // cannot be cancelled by the user.
                if (progressDialog == null) {
                    progressDialog = new ProgressDialog(RuleListActivity.this, ProgressDialog.THEME_DEVICE_DEFAULT_LIGHT);
                    progressDialog.setMessage(getString(R.string.please_wait));
                    progressDialog.setIndeterminate(true);
                    progressDialog.setCancelable(false);
                }
                if (show) {
                    if (!progressDialog.isShowing()) {
                        progressDialog.show();
                    }
                    // After a show request the dialog closes itself 1000 ms later. A second show
                    // request within that time restarts the delay, because dismissDialogDelayed
                    // clears the earlier post.
                    dismissDialogDelayed(1000);
                } else {
                    // Hiding also goes through the handler with a 0 ms delay, so the dialog closes
                    // on a later pass of the looper, not during this call.
                    dismissDialogDelayed(0);
                }
            }
        });
    }

    @Override
    public void scrollToBottom() {
        // The scroll runs 50 ms later on the handler instead of during this call.
        handler.postDelayed(scrollToBottomTask, 50);
    }

    @Override
    public void showRuleLimitWarning() {
        DialogUtils.createAlertDialog(this, android.R.string.dialog_alert_title, R.string.rule_exceed_rule_warning, android.R.string.ok, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                if (isFinishing()) {
                    return;
                }
                if (dialog != null) {
                    dialog.dismiss();
                }
            }
        }).show();
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // 12345 is the request code used in startEditRule; results for any other request are not
        // handled here.
        if (requestCode == 12345) {
            RuleItem ruleItem = null;
            // The data is null when the editor finishes without setting a result, for example when
            // it closes in onCreate because of bad arguments. In that case a null rule is passed
            // on with the result code.
            if (data != null) {
                ruleItem = data.getParcelableExtra("KEY_RULE_ITEM");
            }

            Log.d(TAG, String.format(Locale.getDefault(), "onActivityResult: %s", ruleItem));
            presenter.onEditResult(resultCode, editIndex, ruleItem);
        }
    }

    @Override
    public Activity getActivity() {
        return this;
    }

    @Override
    public void showRules(final ArrayList<RuleItem> ruleItemList) {
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                // The empty view is shown whenever there is no adapter or the adapter has zero
                // items after the update.
                if (adapter != null) {
                    adapter.setRules(ruleItemList);
                    adapter.notifyDataSetChanged();
                    if (adapter.getItemCount() > 0) {
                        emptyView.setVisibility(View.GONE);
                    } else {
                        emptyView.setVisibility(View.VISIBLE);
                    }
                } else {
                    emptyView.setVisibility(View.VISIBLE);
                }
            }
        });
    }

    @Override
    public void startEditRule(int ruleIndex, RuleItem item, boolean isNew) {
        Log.d(TAG, String.format(Locale.getDefault(), "startActivityForResultToEditRule: %d/%s/%b", ruleIndex, item, isNew));
        // The index is stored before launching so that it is still available when onActivityResult
        // runs.
        editIndex = ruleIndex;
        Intent intent = new Intent(this, RuleEditActivity.class);
        intent.putExtra("KEY_RULE_ITEM", item);
        startActivityForResult(intent, 12345);
    }
}
