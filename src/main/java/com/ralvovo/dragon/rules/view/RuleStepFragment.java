/*
 * Shows one step of the rule editor. The step index and the rule item come from the fragment
 * arguments, and a RuleStepPresenter built from them supplies the adapters and receives every
 * option edit. The step index picks which sections are visible. Steps 0 and 2 also preselect the
 * rule's saved trigger or condition by clicking its row once the list has been laid out.
 * showOptions reads the sensor type and the value JSON and fills the option area with a unit list
 * for TEMP or a plain number for LUX and HUMIDITY. Whether Next may be used is reported to an
 * attached StepListener, such as RuleEditActivity, and lifecycle start and stop are forwarded to
 * the presenter.
 */
package com.ralvovo.dragon.rules.view;

import android.app.Activity;
import android.content.Context;
import android.os.Bundle;
import android.text.Editable;
import android.text.InputFilter;
import android.text.TextWatcher;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.EditorInfo;
import android.view.inputmethod.InputMethodManager;
import android.widget.EditText;
import android.widget.RadioGroup;
import android.widget.TextView;

import androidx.fragment.app.Fragment;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.ralvovo.dragon.DialogUtils;
import com.ralvovo.dragon.R;
import com.ralvovo.dragon.presentation.rules.RuleStepPresenter;
import com.ralvovo.dragon.rules.model.RuleItem;
import com.ralvovo.dragon.rules.model.RuleTextFormatter;

import org.json.simple.JSONObject;
import org.json.simple.parser.JSONParser;

import java.util.HashMap;

import timber.log.Timber;

/**
 * A simple {@link Fragment} subclass showing one step of rule editing.
 * A context implementing {@link RuleStepFragment.StepListener} is told
 * whether the next step may be entered.
 * Use the {@link RuleStepFragment#newInstance} factory method to
 * create an instance of this fragment.
 */
public class RuleStepFragment extends Fragment {
    private RadioGroup startAfterGroup;
    private TextView topTitleText;
    private TextView topDescriptionText;
    private View dividerView;
    private RecyclerView listView;
    private View optionLayout;
    private TextView optionUnitText;
    private TextView optionNoteText;
    private View unitLayout;
    private TextView optionTitleText;
    private EditText optionEditText;
    private RecyclerView optionListView;
    /**
     * This is the rule item from the arguments; the start-after radio buttons write into it
     * directly.
     */
    private RuleItem ruleItem;
    /**
     * Stays 0 when no arguments are set, so such a fragment is set up as the first step.
     */
    private int stepIndex;
    private RuleStepPresenter presenter;
    private StepListener mListener;
    private TextView listHeaderText;
    private View scrollView;

    public RuleStepFragment() {
        // Required empty public constructor
    }

    /**
     * Hiding also hides the option title, the option edit text and the option list. Showing
     * restores only the title, description, divider and list header, so the option controls keep
     * whatever visibility they had.
     */
    private void setContentHidden(boolean isHidden) {
        if (isHidden) {
            topTitleText.setVisibility(View.GONE);
            topDescriptionText.setVisibility(View.GONE);
            dividerView.setVisibility(View.GONE);
            listHeaderText.setVisibility(View.GONE);
            optionEditText.setVisibility(View.GONE);
            optionTitleText.setVisibility(View.GONE);
            optionListView.setVisibility(View.GONE);

        } else {
            topTitleText.setVisibility(View.VISIBLE);
            topDescriptionText.setVisibility(View.VISIBLE);
            dividerView.setVisibility(View.VISIBLE);
            listHeaderText.setVisibility(View.VISIBLE);
        }

        // Always hidden at this point; step 2 makes it visible again right after this call.
        startAfterGroup.setVisibility(View.GONE);
    }

    private void initStepContent() {
        // Steps 0, 2 and 4 hide the text sections and steps 1 and 3 show them. Only step 2 shows
        // the start-after group. Any other index changes no visibility here.
        switch (stepIndex) {
            case 0:
                // The post delays the work until the list has been laid out. The enum ordinal is
                // used as the row index, so a saved trigger with ordinal 2 clicks row 2. A null
                // type leaves nothing selected.
                listView.post(() -> {
                    RuleItem.TriggerType type = ruleItem.getTriggerType();
                    if (type != null) {
                        scrollToOption(type.ordinal());
                    }
                });
                setContentHidden(true);
                break;

            case 1:
                setContentHidden(false);
                break;

            case 2:
                listView.post(() -> {
                    RuleItem.ConditionType type = ruleItem.getConditionType();
                    if (type != null) {
                        scrollToOption(type.ordinal());
                    }
                });
                setContentHidden(true);
                startAfterGroup.setVisibility(View.VISIBLE);
                break;

            case 3:
                setContentHidden(false);
                break;

            case 4:
                setContentHidden(true);
                break;
        }

        // The list setup below is the same for every step index and runs after the step-specific
        // visibility is set.
        listView.setLayoutManager(new LinearLayoutManager(getActivity()));
        listView.setAdapter(presenter.getOptionAdapter());
        optionListView.setLayoutManager(new LinearLayoutManager(getActivity()));
        optionEditText.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {

            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
                // If the presenter throws on the typed text, it is called again with null.
                try {
                    presenter.onOptionTextChanged(s.toString());
                } catch (Exception e) {
                    presenter.onOptionTextChanged(null);
                }
            }

            @Override
            public void afterTextChanged(Editable s) {

            }
        });
        // Limits the option input to at most 5 characters.
        optionEditText.setFilters(new InputFilter[]{new InputFilter.LengthFilter(5)});
        optionEditText.setOnEditorActionListener((v, actionId, event) -> {
            // The Done key hides the keyboard and consumes the action; any other action returns
            // false so the default handling runs.
            if (actionId == EditorInfo.IME_ACTION_DONE && getActivity() != null) {
                DialogUtils.hideKeyboard(getActivity());
                return true;
            }
            return false;
        });
        // Only the two known radio ids change the rule, setting start-after to 0 or 60; other ids
        // are ignored, as is a null rule.
        startAfterGroup.setOnCheckedChangeListener((radioGroup, checkedId) -> {
            switch (checkedId) {
                case R.id.rule_edit_last_start_after_radio_0:
                    if (ruleItem != null) {
                        ruleItem.setStartAfter(0);
                    }
                    break;

                case R.id.rule_edit_last_start_after_radio_60:
                    if (ruleItem != null) {
                        ruleItem.setStartAfter(60);
                    }
                    break;
            }
        });
    }

    /**
     * Any id other than the two start-after buttons is ignored, so the group never gets an unknown
     * selection.
     */
    public void checkStartAfter(int radioButtonId) {
        switch (radioButtonId) {
            case R.id.rule_edit_last_start_after_radio_0:
            case R.id.rule_edit_last_start_after_radio_60:
                startAfterGroup.check(radioButtonId);
                break;
        }
    }

    public void setDescription(String description) {
        if (description == null) {
            return;
        }
        topDescriptionText.setText(description);
    }

    public void setListHeader(String header) {
        if (header == null) {
            return;
        }
        listHeaderText.setText(header);
    }

    public void setOptionTitle(String title) {
        optionTitleText.setText(title);
    }

    public void setTopTitle(String title) {
        if (title == null) {
            return;
        }
        topTitleText.setText(title);
    }

    public void notifyListener(boolean isNextEnabled) {
        // Fires only while a listener is attached and the user-visible hint holds.
        if (mListener != null && getUserVisibleHint()) {
            mListener.onNextEnabledChanged(isNextEnabled);
        }
    }

    /**
     * Setting the adapter again makes the list rebind all of its rows from whatever adapter the
     * presenter now returns.
     */
    public void refreshList() {
        listView.setAdapter(presenter.getOptionAdapter());
    }

    public void notifyCompleted() {
        // Completing a step enables Next through the listener, subject to the same checks as
        // notifyListener.
        notifyListener(true);
    }

    public void showOptions() {
        optionLayout.setVisibility(View.VISIBLE);
        String valueJson = ruleItem.getValueJson();
        // If parsing fails, the map stays an empty JSONObject, so the lookups below return null
        // instead of throwing.
        HashMap map = new JSONObject();
        try {
            map = (JSONObject) new JSONParser().parse(valueJson);
        } catch (Exception e) {
            // do nothing
        }

        RuleItem.SensorType type = ruleItem.getSensorType();
        // The sensor type picks the option layout. TEMP shows the unit list, LUX and HUMIDITY show
        // a number with its unit text and note, and any other type hides the option area and
        // clears the input.
        switch (type) {
            case TEMP: {
                unitLayout.setVisibility(View.VISIBLE);
                optionUnitText.setVisibility(View.GONE);
                optionNoteText.setVisibility(View.GONE);
                optionListView.setAdapter(presenter.getUnitAdapter());
                String unit = (String) map.get("UNIT");
                // After layout, the row matching the saved unit is clicked: "Celsius" selects row
                // 0 and "Fahrenheit" selects row 1. Any other unit leaves nothing selected.
                optionListView.post(() -> {
                    RecyclerView.ViewHolder holder = null;
                    if ("Celsius".equals(unit)) {
                        holder = optionListView.findViewHolderForAdapterPosition(0);
                    } else if ("Fahrenheit".equals(unit)) {
                        holder = optionListView.findViewHolderForAdapterPosition(1);
                    }
                    if (holder != null) {
                        holder.itemView.performClick();
                    }
                });
                optionEditText.setText(RuleTextFormatter.formatValue(ruleItem));
                break;
            }
            case LUX:
                unitLayout.setVisibility(View.GONE);
                optionUnitText.setVisibility(View.VISIBLE);
                optionNoteText.setVisibility(View.VISIBLE);
                optionListView.setAdapter(null);
                // json-simple parses whole numbers as Long, so an integer VALUE such as 300 comes
                // back as a Long and is shown as "300".
                Long lux = (Long) map.get("VALUE");
                if (lux != null) {
                    optionEditText.setText(String.valueOf(lux));
                }
                break;

            case HUMIDITY: {
                unitLayout.setVisibility(View.GONE);
                optionUnitText.setVisibility(View.VISIBLE);
                optionNoteText.setVisibility(View.VISIBLE);
                optionListView.setAdapter(null);
                Long humidity = (Long) map.get("VALUE");
                if (humidity != null) {
                    optionEditText.setText(String.valueOf(humidity));
                }
            }
            break;

            // Resetting the input and the adapter leaves no values from an earlier sensor type
            // behind in the hidden area.
            default:
                optionLayout.setVisibility(View.GONE);
                optionEditText.setText("");
                optionListView.setAdapter(null);
                break;
        }
    }

    public void dismissKeyboard() {
        // The presenter is told about the dismissal even when the activity is gone or finishing;
        // only the keyboard hiding is skipped in those cases.
        presenter.onDismiss();
        Activity activity = getActivity();
        if (activity == null || activity.isFinishing()) {
            return;
        }
        InputMethodManager imm = (InputMethodManager) activity.getSystemService(Context.INPUT_METHOD_SERVICE);
        if (imm != null && optionEditText != null) {
            // The edit text's window token is used to hide the keyboard, and nothing happens
            // before the view has been created.
            imm.hideSoftInputFromWindow(optionEditText.getWindowToken(), 0);
        }
    }

    public void scrollToOption(final int optionIndex) {
        // -1 means no option, so the whole step is scrolled back to the top.
        if (optionIndex == -1) {
            scrollView.scrollTo(0, 0);
            return;
        }
        listView.post(() -> {
            try {
                // The list is scrolled two rows past the target, and the target row is clicked if
                // it is already bound. With optionIndex 3, for example, it scrolls to 5 and clicks
                // the holder at 3. A row that is not laid out yet gives a null holder and no
                // click.
                listView.scrollToPosition(optionIndex + 2);
                RecyclerView.ViewHolder holder = listView.findViewHolderForAdapterPosition(optionIndex);
                if (holder != null) {
                    holder.itemView.performClick();
                }
            } catch (Exception e) {
                // If the first attempt throws, it is tried once more 100 ms later, this time
                // scrolling to the option's own position. A second failure is only printed.
                listView.postDelayed(() -> {
                    try {
                        listView.scrollToPosition(optionIndex);
                        RecyclerView.ViewHolder holder = listView.findViewHolderForAdapterPosition(optionIndex);
                        if (holder != null) {
                            holder.itemView.performClick();
                        }
                    } catch (Exception e1) {
                        e1.printStackTrace();
                    }
                }, 100);
            }
        });
    }

    @Override
    public void onDetach() {
        super.onDetach();
        mListener = null;
    }

    @Override
    public void onStart() {
        super.onStart();
        // The presenter's resume and pause follow the fragment's start and stop, so it stays
        // active while the page is at least STARTED, which includes the neighbouring pages the
        // pager keeps.
        presenter.onResume();
    }

    @Override
    public void onStop() {
        super.onStop();
        presenter.onPause();
    }

    public static RuleStepFragment newInstance(int stepIndex, RuleItem ruleItem) {
        Timber.d("newInstance: %d - %s", stepIndex, ruleItem);
        RuleStepFragment fragment = new RuleStepFragment();
        Bundle args = new Bundle();
        args.putParcelable("KEY_RULE_ITEM", ruleItem);
        args.putInt("ARG_PARAM_STEP_INDEX", stepIndex);
        fragment.setArguments(args);
        return fragment;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // With no arguments, the rule stays null and the step index stays 0, yet the presenter
        // below is still created with those values.
        if (getArguments() != null) {
            ruleItem = getArguments().getParcelable("KEY_RULE_ITEM");
            stepIndex = getArguments().getInt("ARG_PARAM_STEP_INDEX");
        }
        presenter = new RuleStepPresenter(this, stepIndex, ruleItem);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        // Inflate the layout for this fragment
        View view = inflater.inflate(R.layout.fragment_rule_edit_step, container, false);
        topTitleText = view.findViewById(R.id.rule_edit_top_title_text_view);
        topDescriptionText = view.findViewById(R.id.rule_edit_top_description_text_view);
        dividerView = view.findViewById(R.id.rule_edit_divider);
        listHeaderText = view.findViewById(R.id.rule_edit_list_header_text_view);
        listView = view.findViewById(R.id.rule_edit_list_view);
        optionLayout = view.findViewById(R.id.rule_edit_option_layout);
        unitLayout = view.findViewById(R.id.rule_edit_unit_layout);
        optionTitleText = view.findViewById(R.id.rule_edit_option_title);
        optionNoteText = view.findViewById(R.id.rule_edit_option_note);
        optionEditText = view.findViewById(R.id.rule_edit_option_content);
        optionUnitText = view.findViewById(R.id.rule_edit_option_content_unit);
        optionListView = view.findViewById(R.id.rule_edit_option_list);
        scrollView =  view.findViewById(R.id.rule_edit_scroll_view);
        startAfterGroup = view.findViewById(R.id.rule_edit_last_start_after_radio_group_layout);

        // All of the views must be found before this call, because initStepContent uses them and
        // attaches their listeners.
        initStepContent();
        return view;
    }

    @Override
    public void onAttach(Context context) {
        super.onAttach(context);

        // Only a context that implements StepListener is kept; with any other host, notifyListener
        // does nothing.
        if (context instanceof StepListener) {
            mListener = (StepListener) context;
        } else {
            mListener = null;
        }
    }

    /**
     * Declared package-private, so only classes in this package, such as RuleEditActivity, can
     * implement it.
     */
    interface StepListener {
        void onNextEnabledChanged(boolean isEnabled);
    }
}
