/*
 * Backs one RuleStepFragment of the rule wizard and edits, in place, the RuleItem it shares with
 * the wizard. Option clicks on steps 0 to 2 set the trigger, sensor or condition, while step 3
 * takes a typed number and a temperature unit. Each edit calls notifyState, so the resumed step
 * reports whether it is complete. The static isComplete, sensorsFor and fill are also used by
 * RuleEditPresenter to enable Next and to refresh a step when it is selected.
 */
package com.ralvovo.dragon.presentation.rules;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CheckedTextView;

import androidx.recyclerview.widget.RecyclerView;

import com.ralvovo.dragon.R;
import com.ralvovo.dragon.rules.model.RuleItem;
import com.ralvovo.dragon.rules.view.RuleStepFragment;
import com.ralvovo.model.SensorInfo;
import com.ralvovo.utils.TemperatureConverter;

import java.util.ArrayList;
import java.util.function.IntConsumer;

import sdk.client.core.DeviceManager;

/** One wizard step: its option rows, the value and unit of the threshold, and whether the step is complete. */
public class RuleStepPresenter {
    /**
     * These are the strings stored under "UNIT" in valueJson. Their index is the row of rule_units
     * and the position onUnit uses to pick the conversion direction.
     */
    private static final String[] UNITS = {"Celsius", "Fahrenheit"};
    private final RuleStepFragment step;
    private final int stepIndex;
    private final RuleItem item;
    /**
     * The sensors listed on step 1, kept so that a clicked row position maps back to its
     * SensorInfo.
     */
    private ArrayList<SensorInfo> sensors = new ArrayList<>();
    /**
     * Created once and reused, so repeated calls return the same adapter; only its selection is
     * refreshed each time.
     */
    private OptionAdapter unitAdapter;

    public RuleStepPresenter(RuleStepFragment step, int stepIndex, RuleItem item) {
        this.step = step;
        this.stepIndex = stepIndex;
        this.item = item;
    }

    public RecyclerView.Adapter getOptionAdapter() {
        Context context = step.getActivity();
        switch (stepIndex) {
            case 0:
                // Preselects the row whose index is the trigger's ordinal, so the enum order and
                // rule_trigger_types must agree; -1 selects no row.
                return new OptionAdapter(context.getResources().getStringArray(R.array.rule_trigger_types),
                        item.getTriggerType() == null ? -1 : item.getTriggerType().ordinal(), this::onTrigger);
            case 1: {
                // Recomputed on every call from the current trigger; with no trigger chosen the
                // type is null and no sensor fits, so the list is empty.
                sensors = sensorsFor(item.getSensorType());
                String[] names = new String[sensors.size()];
                int selected = -1;
                for (int i = 0; i < names.length; i++) {
                    names[i] = sensors.get(i).getName();
                    // The row whose uid matches the chosen sensor is marked; with no sensor
                    // chosen, nothing is selected.
                    if (sensors.get(i).getUid().equals(item.getSensorUid())) selected = i;
                }
                return new OptionAdapter(names, selected, this::onSensor);
            }
            case 2:
                return new OptionAdapter(context.getResources().getStringArray(R.array.rule_condition_types),
                        item.getConditionType() == null ? -1 : item.getConditionType().ordinal(), this::onCondition);
            default:
                // Steps 3 and 4 get no option rows; the null listener cannot be reached because an
                // empty adapter has no rows to click.
                return new OptionAdapter(new String[0], -1, null);
        }
    }

    /** Row 0 Celsius, row 1 Fahrenheit. */
    public RecyclerView.Adapter getUnitAdapter() {
        if (unitAdapter == null) {
            unitAdapter = new OptionAdapter(step.getActivity().getResources().getStringArray(R.array.rule_units), -1, this::onUnit);
        }
        // Re-read from the rule on every call: "Fahrenheit" gives 1, "Celsius" gives 0, and a
        // missing unit gives -1.
        unitAdapter.selected = UNITS[1].equals(item.getValue("UNIT")) ? 1 : UNITS[0].equals(item.getValue("UNIT")) ? 0 : -1;
        return unitAdapter;
    }

    public void onOptionTextChanged(String text) {
        Long value = null;
        try {
            // Only whole numbers are accepted: " 42 " gives 42. Input such as "4.5" or "", or null
            // text, is caught and leaves null, and putValue with null removes VALUE.
            value = Long.valueOf(text.trim());
        } catch (Exception e) {
            // not a whole number: no value
        }
        item.putValue("VALUE", value);
        notifyState();
    }

    public void onDismiss() {
        notifyState();
    }

    public void onResume() {
        // Refills the fragment whenever it resumes, so its texts follow changes made on other
        // steps.
        fill(step, stepIndex, item);
    }

    public void onPause() {
    }

    private void onTrigger(int position) {
        // The position is the row in rule_trigger_types, used directly as the enum ordinal.
        RuleItem.TriggerType type = RuleItem.TriggerType.values()[position];
        // A trigger for another kind of reading clears the sensor and the threshold. For example,
        // TEMPERATURE_ABOVE to TEMPERATURE_BELOW keeps both, while HUMIDITY_ABOVE to LUX_ABOVE
        // clears them.
        if (type.sensorType != item.getSensorType()) {
            item.setSensor(null, null, null);
            item.setValueJson(null);
            // A new temperature trigger starts in Celsius, so its value step is complete as soon
            // as a number is typed.
            if (type.sensorType == RuleItem.SensorType.TEMP) item.putValue("UNIT", UNITS[0]);
        }
        item.setTriggerType(type);
        notifyState();
    }

    private void onSensor(int position) {
        SensorInfo sensor = sensors.get(position);
        item.setSensor(sensor.getOpuUid(), sensor.getUid(), sensor.getName());
        notifyState();
    }

    private void onCondition(int position) {
        item.setConditionType(RuleItem.ConditionType.values()[position]);
        notifyState();
    }

    /** A new unit converts the value typed so far into it. */
    private void onUnit(int position) {
        Object old = item.getValue("UNIT");
        // Picking the unit already set changes nothing but still reports the state.
        if (UNITS[position].equals(old)) {
            notifyState();
            return;
        }
        Object value = item.getValue("VALUE");
        // Converts only when both a value and a previous unit exist: position 0 converts the typed
        // value to Celsius, position 1 to Fahrenheit, and the result is stored as a Long.
        if (value != null && old != null) {
            String typed = String.valueOf(value);
            item.putValue("VALUE", Long.valueOf(position == 0 ? TemperatureConverter.toCelsius(typed) : TemperatureConverter.toFahrenheit(typed)));
        }
        item.putValue("UNIT", UNITS[position]);
        // Unlike the other handlers, this one ends by redrawing the options instead of calling
        // notifyState.
        step.showOptions();
    }

    /** Only the step on screen (the resumed one) moves the Next button. */
    private void notifyState() {
        // This check keeps a step that is prepared but off screen from changing Next for the step
        // being shown.
        if (step.isResumed()) {
            step.notifyListener(isComplete(stepIndex, item));
        }
    }

    static boolean isComplete(int step, RuleItem rule) {
        switch (step) {
            case 0:
                return rule.getTriggerType() != null;
            case 1:
                return rule.getSensorUid() != null;
            case 2:
                return rule.getConditionType() != null;
            case 3: {
                RuleItem.SensorType type = rule.getSensorType();
                // Door and motion triggers need no threshold, so their value step is complete at
                // once.
                if (type == RuleItem.SensorType.DOOR || type == RuleItem.SensorType.MOTION) return true;
                // VALUE must be a Long; json-simple also parses whole numbers into Long, so a
                // value read back from stored JSON passes.
                if (type == null || !(rule.getValue("VALUE") instanceof Long)) return false;
                long value = (Long) rule.getValue("VALUE");
                // Temperature accepts any whole number, negatives included, once a unit is set.
                if (type == RuleItem.SensorType.TEMP) return rule.getValue("UNIT") != null;
                // Other readings must not be negative, and humidity must be at most 100: 100
                // passes, while 101 and -1 fail. Lux has no upper limit.
                return value >= 0 && (type != RuleItem.SensorType.HUMIDITY || value <= 100);
            }
            default:
                return true;
        }
    }

    static ArrayList<SensorInfo> sensorsFor(RuleItem.SensorType type) {
        ArrayList<SensorInfo> list = new ArrayList<>();
        for (SensorInfo sensor : DeviceManager.getInstance().getSensors()) {
            boolean fits = false;
            // Illumination is also checked for null; temperature and humidity count as present
            // when they are not empty.
            if (type == RuleItem.SensorType.TEMP) fits = !sensor.getTemperature().isEmpty();
            else if (type == RuleItem.SensorType.HUMIDITY) fits = !sensor.getHumidity().isEmpty();
            else if (type == RuleItem.SensorType.LUX) fits = sensor.getIllumination() != null && !sensor.getIllumination().isEmpty();
            else if (type == RuleItem.SensorType.DOOR) fits = sensor.isDoorSensor();
            else if (type == RuleItem.SensorType.MOTION) fits = sensor.isMotionSensor();
            if (fits) list.add(sensor);
        }
        return list;
    }

    /** Fills a step's texts and content from the rule; the step must have its view. */
    static void fill(RuleStepFragment fragment, int step, RuleItem rule) {
        Context context = fragment.getActivity();
        // Returns quietly before the fragment is attached or has its view; a later onResume or
        // onStepSelected fills it then.
        if (context == null || fragment.getView() == null || rule == null) {
            return;
        }
        // The trigger's label, or an empty string before a trigger is chosen, serves as the title
        // on steps 1 and 3.
        String trigger = rule.getTriggerType() == null ? "" : context.getResources().getStringArray(R.array.rule_trigger_types)[rule.getTriggerType().ordinal()];
        switch (step) {
            case 1:
                fragment.setTopTitle(trigger);
                // With no matching sensors the description says so, and the list is still
                // refreshed so it shows empty.
                fragment.setDescription(context.getString(sensorsFor(rule.getSensorType()).isEmpty() ? R.string.rule_no_sensor : R.string.rule_choose_sensor));
                fragment.setListHeader(context.getString(R.string.rule_sensors));
                fragment.refreshList();
                break;
            case 2:
                // Only exactly 60 seconds checks its own radio; any other startAfter, 0 included,
                // checks the 0 radio.
                fragment.checkStartAfter(rule.getStartAfter() == 60 ? R.id.rule_edit_last_start_after_radio_60 : R.id.rule_edit_last_start_after_radio_0);
                break;
            case 3:
                // With no trigger there is no sensor type, so the value step's texts are left as
                // they are.
                if (rule.getSensorType() == null) {
                    break;
                }
                boolean needsValue = rule.getSensorType() != RuleItem.SensorType.DOOR && rule.getSensorType() != RuleItem.SensorType.MOTION;
                // With a sensor chosen the title reads, for example, "Kitchen: " followed by the
                // trigger label.
                fragment.setTopTitle(rule.getSensorName() == null ? trigger : rule.getSensorName() + ": " + trigger);
                fragment.setDescription(context.getString(needsValue ? R.string.rule_value_description : R.string.rule_no_value));
                fragment.setListHeader("");
                // rule_value_titles is indexed by SensorType ordinal, so it must follow the TEMP
                // to MOTION order.
                fragment.setOptionTitle(context.getResources().getStringArray(R.array.rule_value_titles)[rule.getSensorType().ordinal()]);
                fragment.showOptions();
                break;
            default:
                break;
        }
    }

    /** Single-choice rows; a click selects the row and reports its position. */
    static class OptionAdapter extends RecyclerView.Adapter<RecyclerView.ViewHolder> {
        private final String[] labels;
        private final IntConsumer listener;
        int selected;

        OptionAdapter(String[] labels, int selected, IntConsumer listener) {
            this.labels = labels;
            this.selected = selected;
            this.listener = listener;
        }

        @Override
        public int getItemCount() {
            return labels.length;
        }

        @Override
        public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
            View row = LayoutInflater.from(parent.getContext()).inflate(android.R.layout.simple_list_item_single_choice, parent, false);
            return new RecyclerView.ViewHolder(row) {
            };
        }

        @Override
        public void onBindViewHolder(final RecyclerView.ViewHolder holder, int position) {
            ((CheckedTextView) holder.itemView).setText(labels[position]);
            ((CheckedTextView) holder.itemView).setChecked(position == selected);
            holder.itemView.setOnClickListener(v -> {
                int clicked = holder.getAdapterPosition();
                // A click on a row that is being removed reports NO_POSITION, which is -1, and is
                // ignored.
                if (clicked < 0) return;
                selected = clicked;
                // Rebinds every row so that the previous check mark is cleared.
                notifyDataSetChanged();
                listener.accept(clicked);
            });
        }
    }
}
