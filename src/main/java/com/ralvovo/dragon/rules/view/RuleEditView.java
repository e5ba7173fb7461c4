package com.ralvovo.dragon.rules.view;

import android.app.Activity;

/** What the rule wizard presenter drives on its screen. */
public interface RuleEditView {
    void goToStep(int step);

    void setActionBarTitle(String title);

    int getCurrentStep();

    void setNextText(String text);

    void setBackText(String text);

    void finishWithRule();

    void setNextEnabled(boolean enabled);

    Activity getActivity();
}
