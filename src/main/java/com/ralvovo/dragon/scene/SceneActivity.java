package com.ralvovo.dragon.scene;

import android.os.Bundle;

import androidx.fragment.app.Fragment;
import androidx.lifecycle.ViewModelProviders;

import com.ralvovo.dragon.BaseActivity;
import com.ralvovo.dragon.R;
import com.ralvovo.dragon.actionbar.ActionBar;
import com.ralvovo.dragon.actionbar.ActionBarItem;
import com.ralvovo.dragon.scene.ui.SceneDetailFragment;
import com.ralvovo.dragon.scene.ui.ScenesFragment;
import com.ralvovo.dragon.scene.ui.ToolbarButtonListener;
import com.ralvovo.dragon.scene.ui.ToolbarButtonListener.ToolbarButton;

/** Hosts the scene list and the scene editor; its toolbar buttons go to the page shown. */
public class SceneActivity extends BaseActivity {
    private ActionBar actionBar;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.scene_activity);
        actionBar = findViewById(R.id.action_bar);
        actionBar.addItem(ActionBarItem.ActionBarIcon.Add, R.id.action_bar_add);
        actionBar.addItem(ActionBarItem.ActionBarIcon.Check, R.id.action_bar_check);
        actionBar.setOnActionBarListener(index ->
                forward(index == 0 ? ToolbarButton.NEW_SCENE : index == 1 ? ToolbarButton.SAVE : ToolbarButton.BACK));
        SceneViewModel model = ViewModelProviders.of(this).get(SceneViewModel.class);
        model.getEditing().observe(this, this::showPage);
    }

    private void showPage(Boolean editing) {
        boolean detail = Boolean.TRUE.equals(editing);
        actionBar.setTitle(getString(detail ? R.string.scene : R.string.scenes));
        actionBar.setItemVisible(0, !detail);
        actionBar.setItemVisible(1, detail);
        Fragment shown = getSupportFragmentManager().findFragmentById(R.id.scene_container);
        if (shown != null && (shown instanceof SceneDetailFragment) == detail) return;
        hideKeyboard(null);
        getSupportFragmentManager().beginTransaction()
                .replace(R.id.scene_container, detail ? new SceneDetailFragment() : new ScenesFragment()).commitNow();
    }

    private void forward(ToolbarButton button) {
        Fragment shown = getSupportFragmentManager().findFragmentById(R.id.scene_container);
        if (shown instanceof ToolbarButtonListener) ((ToolbarButtonListener) shown).onButtonClicked(button);
    }

    @Override
    public void onBackPressed() {
        forward(ToolbarButton.BACK);
    }
}
