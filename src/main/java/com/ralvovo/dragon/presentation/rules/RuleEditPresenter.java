/*
 * Drives the five-step rule wizard for a view that owns the pager and knows the current step. The
 * view reports page changes and selections here, and the presenter answers by setting the action
 * bar title, the Back and Next labels, and whether Next is enabled, all from
 * RuleStepPresenter.isComplete on the shared RuleItem. Step fragments register themselves by
 * position so the presenter can fill them and dismiss their keyboards; a position with no
 * registered fragment is skipped.
 */
package com.ralvovo.dragon.presentation.rules;

import android.util.SparseArray;

import com.ralvovo.dragon.R;
import com.ralvovo.dragon.rules.model.RuleItem;
import com.ralvovo.dragon.rules.view.RuleEditView;
import com.ralvovo.dragon.rules.view.RuleStepFragment;

/**
 * The rule wizard: 0 trigger, 1 sensor, 2 condition and start-after, 3 value, 4 summary. Next moves on
 * only from a complete step; Next on the summary returns the rule, Back on the first step cancels.
 */
public class RuleEditPresenter {
    /**
     * Steps run 0 to 4, and getStepTitle indexes rule_step_titles by step, so that array needs at
     * least this many entries.
     */
    static final int STEP_COUNT = 5;
    private final RuleEditView view;
    private final RuleItem ruleItem;
    private final SparseArray<RuleStepFragment> steps = new SparseArray<>();
    /**
     * The step last reported by onStepChanged, starting at 0; it names the fragment whose keyboard
     * is dismissed when the page changes.
     */
    private int shownStep;

    public RuleEditPresenter(RuleEditView view, RuleItem ruleItem) {
        this.view = view;
        this.ruleItem = ruleItem;
    }

    public String getStepTitle(int step) {
        // Indexes the resource array directly, so a step outside its bounds throws instead of
        // returning a default title.
        return view.getActivity().getResources().getStringArray(R.array.rule_step_titles)[step];
    }

    public RuleItem getRuleItem() {
        return ruleItem;
    }

    public int getStepCount() {
        return STEP_COUNT;
    }

    public void registerStep(int position, RuleStepFragment step) {
        steps.put(position, step);
    }

    public void start() {
        showStep(view.getCurrentStep());
    }

    public void stop() {
        RuleStepFragment step = steps.get(view.getCurrentStep());
        if (step != null) {
            step.dismissKeyboard();
        }
    }

    public void goBack() {
        int step = view.getCurrentStep();
        if (step == 0) {
            view.getActivity().finish();
        } else {
            view.goToStep(step - 1);
        }
    }

    public void goNext() {
        int step = view.getCurrentStep();
        // Completeness is checked again here, so Next on an incomplete step does nothing, whatever
        // the button's enabled state.
        if (!RuleStepPresenter.isComplete(step, ruleItem)) {
            return;
        }
        if (step == STEP_COUNT - 1) {
            view.finishWithRule();
        } else {
            view.goToStep(step + 1);
        }
    }

    /** The step left behind hides its keyboard. */
    public void onStepChanged(int step) {
        RuleStepFragment left = steps.get(shownStep);
        if (shownStep != step && left != null) {
            left.dismissKeyboard();
        }
        shownStep = step;
    }

    public void onStepSelected(int step) {
        showStep(step);
        RuleStepFragment fragment = steps.get(step);
        if (fragment != null) {
            // Refills the fragment because earlier steps may have changed the rule; for example,
            // step 3's title picks up the sensor chosen on step 1.
            RuleStepPresenter.fill(fragment, step, ruleItem);
        }
    }

    private void showStep(int step) {
        view.setActionBarTitle(getStepTitle(step));
        // Step 0 shows Cancel because goBack finishes the activity there, and the last step shows
        // Save because goNext returns the rule there.
        view.setBackText(view.getActivity().getString(step == 0 ? R.string.rule_cancel : R.string.rule_back));
        view.setNextText(view.getActivity().getString(step == STEP_COUNT - 1 ? R.string.rule_save : R.string.rule_next));
        view.setNextEnabled(RuleStepPresenter.isComplete(step, ruleItem));
    }
}
