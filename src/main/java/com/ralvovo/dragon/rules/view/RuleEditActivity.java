/*
 * Runs a step-by-step editor for a single rule that arrives in the launching intent, showing each
 * step as a page in a pager that cannot be swiped. A RuleEditPresenter, built from that rule,
 * drives navigation: the Back and Next texts and the back key call into it, and it calls back
 * through goToStep, setNextEnabled, setActionBarTitle and finishWithRule. Each page change
 * disables Next and informs the presenter. The step fragments turn Next back on through
 * StepListener. The rule is returned to the caller with RESULT_OK from finishWithRule, or with
 * RESULT_CANCELED from the action bar.
 */
package com.ralvovo.dragon.rules.view;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.util.Log;
import android.view.View;
import android.widget.TextView;

import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentPagerAdapter;
import androidx.viewpager.widget.ViewPager;

import com.ralvovo.dragon.BaseActivity;
import com.ralvovo.dragon.R;
import com.ralvovo.dragon.actionbar.ActionBar;
import com.ralvovo.dragon.media.SingleVideoViewPager;
import com.ralvovo.dragon.presentation.rules.RuleEditPresenter;
import com.ralvovo.dragon.rules.model.RuleItem;
import com.ralvovo.dragon.ui.CirclePageIndicator;

public class RuleEditActivity extends BaseActivity implements RuleEditView, RuleStepFragment.StepListener {
    private static final String TAG = RuleEditActivity.class.getSimpleName();

    private SingleVideoViewPager viewPager;
    private TextView stepBackText;
    private TextView stepNextText;
    /**
     * Created in loadRuleItem, so it is non-null in every method that runs after onCreate returns
     * normally.
     */
    private RuleEditPresenter presenter;
    private ActionBar actionBar;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_rule_edit);
        // Calling finish() inside onCreate makes Android go straight to onDestroy, skipping
        // onStart and onStop, so presenter.start and presenter.stop never run with a null
        // presenter.
        if (!loadRuleItem()) {
            Log.e(TAG, "Invalid intent arguments, activity finished.");
            finish();
            return;
        }
        // The order matters: the presenter must exist before the action bar asks it for the title
        // of step 0, and before the adapter asks it for the step count.
        initActionBar();
        initViewPager();
        initStepButtons();
    }

    private void initActionBar() {
        actionBar = findViewById(R.id.action_bar);
        actionBar.setTitle(presenter.getStepTitle(0));
        actionBar.setOnActionBarListener(new ActionBar.OnActionBarListener() {
            @Override
            public void onActionBarItemClick(int id) {
                Intent intent = new Intent();
                // Even a cancelled result carries the presenter's current rule item.
                intent.putExtra("KEY_RULE_ITEM", presenter.getRuleItem());
                switch (id) {
                    // Only id -1 is handled; any other action bar id is ignored here.
                    case -1:
                        setResult(RESULT_CANCELED, intent);
                        finish();
                        break;
                }
            }
        });
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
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

    private void initStepButtons() {
        stepBackText = findViewById(R.id.rule_edit_step_back_text_view);
        stepNextText = findViewById(R.id.rule_edit_step_next_text_view);
        stepBackText.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Once finish() has been requested, taps no longer reach the presenter, so a late
                // click cannot move between steps.
                if (!isFinishing()) {
                    presenter.goBack();
                }
            }
        });
        stepNextText.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (!isFinishing()) {
                    presenter.goNext();
                }
            }
        });
        // Next starts disabled and becomes enabled only through onNextEnabledChanged from a step
        // fragment or through the presenter calling setNextEnabled.
        setNextEnabled(false);
    }

    private boolean loadRuleItem() {
        RuleItem ruleItem = getIntent().getParcelableExtra("KEY_RULE_ITEM");
        if (ruleItem == null) {
            return false;
        }
        presenter = new RuleEditPresenter(this, ruleItem);
        return true;
    }

    private void initViewPager() {
        viewPager = findViewById(R.id.rule_edit_view_pager);
        // With swiping off, the page changes only through goToStep, so the presenter controls
        // every move between steps.
        viewPager.setSwipeEnabled(false);
        viewPager.setAdapter(new StepPagerAdapter(getSupportFragmentManager()));
        viewPager.addOnPageChangeListener(new ViewPager.OnPageChangeListener() {
            @Override
            public void onPageSelected(int position) {
                // Next is disabled before the presenter is told about the new step, so each step
                // must enable it again itself. onStepChanged runs before onStepSelected.
                setNextEnabled(false);
                presenter.onStepChanged(position);
                presenter.onStepSelected(position);
            }

            @Override
            public void onPageScrolled(int position, float offset, int offsetPixel) {
            }

            @Override
            public void onPageScrollStateChanged(int state) {
            }
        });

        CirclePageIndicator indicator = findViewById(R.id.rule_edit_step_indicator_view);
        indicator.setViewPager(viewPager);
    }

    @Override
    public void goToStep(int step) {
        viewPager.setCurrentItem(step);
    }

    @Override
    public void setActionBarTitle(String title) {
        actionBar.setTitle(title);
    }

    @Override
    public int getCurrentStep() {
        return viewPager.getCurrentItem();
    }

    @Override
    public void setNextText(String text) {
        // A null text is ignored and the current label stays in place.
        if (text != null) {
            stepNextText.setText(text);
        }
    }

    @Override
    public void setBackText(String text) {
        if (text != null) {
            stepBackText.setText(text);
        }
    }

    @Override
    public void finishWithRule() {
        Intent intent = new Intent();
        intent.putExtra("KEY_RULE_ITEM", presenter.getRuleItem());
        setResult(RESULT_OK, intent);
        finish();
    }

    @Override
    public void onBackPressed() {
        // The back key behaves like tapping Back, so the presenter decides whether to go to the
        // previous step or finish; the activity does not finish on its own.
        stepBackText.performClick();
    }

    @Override
    public void onNextEnabledChanged(boolean enabled) {
        setNextEnabled(enabled);
    }

    @Override
    public void setNextEnabled(boolean enabled) {
        stepNextText.setEnabled(enabled);
    }

    private class StepPagerAdapter extends FragmentPagerAdapter {
        StepPagerAdapter(FragmentManager fm) {
            // With this behaviour only the page currently shown reaches RESUMED; the neighbouring
            // pages the pager keeps stop at STARTED.
            super(fm, BEHAVIOR_RESUME_ONLY_CURRENT_FRAGMENT);
        }

        @Override
        public int getCount() {
            return presenter.getStepCount();
        }

        @Override
        public Fragment getItem(int position) {
            // Positions 0 to 3 get a regular step page and any higher position gets the summary
            // page. With a step count of 5, for example, positions 0–3 are RuleStepFragment and
            // position 4 is RuleLastStepFragment. Each new fragment is registered with the
            // presenter under its position.
            if (position < 4) {
                RuleStepFragment fragment = RuleStepFragment.newInstance(position, presenter.getRuleItem());
                presenter.registerStep(position, fragment);
                return fragment;
            } else {
                RuleLastStepFragment fragment = RuleLastStepFragment.newInstance(position, presenter.getRuleItem());
                presenter.registerStep(position, fragment);
                return fragment;
            }
        }
    }

    @Override
    public Activity getActivity() {
        return this;
    }
}
