/*
 * Builds and shows the app's modal dialogs on the given Activity: numeric, resistance and
 * minutes/seconds entry, yes/no prompts, a progress box and a reusable result message. The bind
 * methods attach click handlers that open a fresh entry dialog on each click. Entry dialogs take
 * their start value and unit from a target TextView and, on a valid save, write the formatted
 * value back and dismiss. Invalid input turns the range warning to the warning color, may show a
 * suggestion, and leaves the dialog open. The progress and message dialogs are built once, on
 * first use, kept in fields and shown again later.
 */
package com.soldarix.bluelogg.extended;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.app.Dialog;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.text.InputFilter;
import android.view.View;
import android.view.Window;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.Spinner;
import android.widget.TextView;

import com.soldarix.meter.FormatUtils;
import com.sourcetronic.remote.R;

public class DialogHelper {

    /**
     * Owns every Dialog built here and supplies the strings, colors and layouts they use.
     */
    private final Activity activity;
    /**
     * Only the showNumberDialog path reports through this listener; the other entry dialogs write
     * into their target TextView instead.
     */
    private ValueListener listener;

    /**
     * Both stay null until first needed, then are reused for the helper's lifetime.
     */
    private Dialog warningDialog;
    private Dialog progressDialog;

    /**
     * These four views are looked up once by showWarningDialog; showMessage reads them only after
     * calling it, so they are never read before they are set.
     */
    private ImageView warningIcon;
    private TextView observationText;
    private TextView messageText;
    private Button yesButton;

    public DialogHelper(Activity activity, ValueListener listener) {
        this.activity = activity;
        this.listener = listener;
    }

    /**
     * Reuses the yes/no layout and hides the no and close buttons, leaving a single OK button that
     * only dismisses.
     */
    public void showRemoteLockedDialog() {
        final Dialog dialog = new Dialog(activity);
        dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
        // Taps outside do not dismiss, but the back key still cancels, because setCancelable is
        // left at its default.
        dialog.setCanceledOnTouchOutside(false);
        dialog.setContentView(R.layout.dialog_yes_no_white);
        // A transparent window background lets only the layout's own shapes show around the
        // content.
        if(dialog.getWindow() != null)
            dialog.getWindow().setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));

        ((TextView) dialog.findViewById(R.id.dlg_title)).setText(R.string.md_remote_control_locked);
        ((ImageView) dialog.findViewById(R.id.dlg_icon)).setImageResource(R.drawable.ic_warning);
        ((TextView) dialog.findViewById(R.id.message)).setText(activity.getResources().getString(R.string.md_remote_control_locked_explained));

        dialog.findViewById(R.id.btn_no).setVisibility(View.GONE);
        dialog.findViewById(R.id.btn_close_dlg).setVisibility(View.GONE);

        Button button = (Button) dialog.findViewById(R.id.btn_yes);
        button.setText(R.string.ok);
        button.setOnClickListener(v -> dismissDialog(dialog, v));
        dialog.show();
    }


    /**
     * Unlike the target-based dialogs, the accepted value goes to listener.onValueSet with the
     * caller's id, and nothing is written to a view.
     */
    @SuppressLint("SetTextI18n")
    public void showNumberDialog(final int id, int def, final String unit, final int min, final int max, final int div) {
        final Dialog dialog = new Dialog(activity);
        dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
        dialog.setCanceledOnTouchOutside(false);

        dialog.setContentView(R.layout.main_dialog_number);
        if (dialog.getWindow() != null)
            dialog.getWindow().setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));

        TextView tvMessage = (TextView) dialog.findViewById(R.id.tv_message);
        final EditText mEditText = (EditText) dialog.findViewById(R.id.et_number);
        final TextView tips = (TextView) dialog.findViewById(R.id.tv_tips);
        final TextView warning = (TextView) dialog.findViewById(R.id.tv_warning);
        final TextView tvUnit = (TextView) dialog.findViewById(R.id.tv_unit);

        tvUnit.setText(unit);
        tvMessage.setText(activity.getString(R.string.enter_number));
        // The default is shown as plain digits; the unit sits in its own label next to the field.
        mEditText.setText(def + "");
        // The warning lists min, max and step, each followed by the unit, and is recolored later
        // if the input fails.
        warning.setText(activity.getString(R.string.generic_range_with_steps, min + " " + unit, max + " " + unit, div + " " + unit));

        // Save runs applyStepNumber, which dismisses only on a valid value; otherwise the dialog
        // stays open with the warning and a tip.
        dialog.findViewById(R.id.bt_save).setOnClickListener(v -> applyStepNumber(mEditText, min, max, div, id, dialog, warning, tips, unit, v));

        dialog.findViewById(R.id.bt_cancel).setOnClickListener(v -> dismissDialogOnCancel(dialog, v));
        dialog.show();
    }

    public void showStartTestDialog(final View.OnClickListener listener) {
        final Dialog dialog = new Dialog(activity);
        dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
        dialog.setCanceledOnTouchOutside(false);
        dialog.setContentView(R.layout.dialog_yes_no_white);
        if (dialog.getWindow() != null)
            dialog.getWindow().setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));

        ((TextView) dialog.findViewById(R.id.dlg_title)).setText(R.string.md_warning_test_start);
        ((ImageView) dialog.findViewById(R.id.dlg_icon)).setImageResource(R.drawable.ic_warning);
        ((TextView) dialog.findViewById(R.id.message)).setText(activity.getResources().getString(R.string.want_start_test).toUpperCase());

        // No and close only dismiss; yes runs the caller's listener first and dismisses
        // afterwards.
        dialog.findViewById(R.id.btn_no).setOnClickListener(v -> dismissDialogOnNo(dialog, v));
        dialog.findViewById(R.id.btn_close_dlg).setOnClickListener(v -> dismissDialogOnClose(dialog, v));
        ((Button) dialog.findViewById(R.id.btn_yes)).setOnClickListener(v -> clickAndDismiss(listener, dialog, v));
        dialog.show();
    }

    /**
     * With double bounds this overload opens the resistance dialog; int arguments would pick the
     * int overload below and open the timer dialog instead.
     */
    public void bindNumberButton(final ImageButton button, final TextView target, final double min, final double max) {
        button.setOnClickListener(v -> showResistanceFromButton(target, min, max, v));
    }

    public void bindStepNumberButton(final ImageButton button, final TextView target, final int min, final int max, final int step) {
        button.setOnClickListener(v -> showNumberFromButton(target, min, max, step, v));
    }

    /**
     * With int bounds (in seconds, as showTimerDialog reads them) this overload opens the timer
     * dialog.
     */
    public void bindNumberButton(final ImageButton button, final TextView target, final int min, final int max) {
        button.setOnClickListener(v -> showTimerFromButton(target, min, max, v));
    }

    /**
     * The ratio dialog reads the paired view each time it opens, so its upper limit follows that
     * view's current value.
     */
    public void bindRatioButton(final ImageButton button, final TextView target, final int min, final TextView below, final int pace, final float ratio) {
        button.setOnClickListener(v -> showRatioFromButton(target, min, below, pace, ratio, v));
    }

    public void bindRatioPairButton(final ImageButton button, final TextView target, final TextView pair, final int min, final int max, final int pace, final float ratio) {
        button.setOnClickListener(v -> showRatioPairFromButton(target, pair, min, max, pace, ratio, v));
    }

    /**
     * min and max are in ohms; the entered integer is scaled by the spinner position before the
     * range check.
     */
    @SuppressLint("SetTextI18n")
    public void showResistanceDialog(final TextView target, final double min, final double max) {
        final Dialog dialog = new Dialog(activity);
        dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
        dialog.setCanceledOnTouchOutside(false);
        dialog.setContentView(R.layout.main_dialog_number_unity_selector);

        final EditText mEditText = (EditText) dialog.findViewById(R.id.et_number);
        final TextView tvMessage = (TextView) dialog.findViewById(R.id.tv_message);
        final TextView warning = (TextView) dialog.findViewById(R.id.tv_warning);

        tvMessage.setText(activity.getString(R.string.minimum_resistance));

        // The unit part of the target's current text decides which spinner entry is preselected.
        final String currentUnit = FormatUtils.extractUnit(target.getText().toString());
        warning.setText(activity.getString(R.string.ohm_range, FormatUtils.formatOhms((long) min), FormatUtils.formatOhms((long) max)));
        warning.setVisibility(View.VISIBLE);

        final Spinner manualLimUnity = (Spinner) dialog.findViewById(R.id.spManualLimUnity);

        // Checks run T, then G, then M, else position 0; for example, "MΩ" selects 1 and text with
        // none of these letters selects 0.
        if (currentUnit.contains("T")) manualLimUnity.setSelection(3);
        else if (currentUnit.contains("G")) manualLimUnity.setSelection(2);
        else manualLimUnity.setSelection(currentUnit.contains("M") ? 1 : 0);

        // Only the first number of the target text is shown, so a value such as "4 MΩ" starts the
        // field at 4.
        mEditText.setText(FormatUtils.parseFirstNumber(target.getText().toString()) + "");

        // Save runs applyResistanceInput, which returns at once on empty or decimal input and
        // leaves the dialog open.
        dialog.findViewById(R.id.bt_save).setOnClickListener(v -> applyResistanceInput(mEditText, manualLimUnity, min, max, target, dialog, warning, v));

        dialog.findViewById(R.id.bt_cancel).setOnClickListener(v -> dismissDialogOnUnitCancel(dialog, v));
        dialog.show();
    }

    /**
     * min and max are in seconds, while the dialog shows separate minute and second fields.
     */
    @SuppressLint("SetTextI18n")
    public void showTimerDialog(final TextView target, final int min, final int max) {
        final Dialog dialog = new Dialog(activity);
        dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
        dialog.setCanceledOnTouchOutside(false);
        dialog.setContentView(R.layout.main_dialog_timer);

        if (dialog.getWindow() != null) dialog.getWindow().setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));

        final EditText mmEditText = (EditText) dialog.findViewById(R.id.et_number_mm);
        final EditText ssEditText = (EditText) dialog.findViewById(R.id.et_number_ss);
        final TextView tvMessage = (TextView) dialog.findViewById(R.id.tv_message);
        final TextView warning = (TextView) dialog.findViewById(R.id.tv_warning);

        tvMessage.setText(activity.getString(R.string.test_duration));

        // Integer division truncates, so a min of 90 s gives 1 minute for the minute filter and
        // the warning text.
        final int minTimeMinutes = min / 60, maxTimeMinutes = max / 60;
        // The minute field's filter is built from the minute bounds and the second field's from 0
        // to 59.
        mmEditText.setFilters(new InputFilter[]{new RangeInputFilter(minTimeMinutes, maxTimeMinutes)});
        ssEditText.setFilters(new InputFilter[]{new RangeInputFilter(0, 59)});

        warning.setText(activity.getString(R.string.ohm_range, minTimeMinutes + " min", maxTimeMinutes + " min"));

        // The minute field is seeded from FormatUtils.parseHours and the second field from
        // FormatUtils.parseMinutes, both read from the target's text.
        mmEditText.setText(FormatUtils.parseHours(target.getText().toString()) + "");
        ssEditText.setText(FormatUtils.parseMinutes(target.getText().toString()) + "");

        // The full range is checked again on save in seconds, since the minute bounds alone cannot
        // catch, for example, 1:10 when min is 90 s.
        dialog.findViewById(R.id.bt_save).setOnClickListener(v -> applyMinSecInput(mmEditText, ssEditText, min, max, target, dialog, warning, v));

        dialog.findViewById(R.id.bt_cancel).setOnClickListener(v -> dismissDialogOnTimerCancel(dialog, v));
        dialog.show();
    }

    /**
     * These forwarders ignore the clicked view and build a new dialog on each click.
     */
    private void showResistanceFromButton(TextView target, double min, double max, View v) {
        showResistanceDialog(target, min, max);
    }

    private void showNumberFromButton(TextView target, int min, int max, int step, View v) {
        showStepNumberDialog(target, min, max, step);
    }

    private void showTimerFromButton(TextView target, int min, int max, View v) {
        showTimerDialog(target, min, max);
    }

    private void showRatioFromButton(TextView target, int min, TextView below, final int pace, float ratio, View v) {
        showRatioDialog(target, min, below, pace, ratio);
    }

    private void showRatioPairFromButton(TextView target, TextView above, int min, int max, final int pace, float ratio, View v) {
        showRatioPairDialog(target, above, min, max, pace, ratio);
    }


    /**
     * The dismiss helpers below all do the same thing; the separate names only tell the buttons
     * apart.
     */
    private static void dismissDialog(Dialog dialog, View v) {
        dialog.dismiss();
    }

    /**
     * The caller's listener runs before dismiss, so it still sees the dialog's button as the
     * clicked view.
     */
    private static void clickAndDismiss(View.OnClickListener listener, Dialog dialog, View v) {
        listener.onClick(v);
        dialog.dismiss();
    }

    private static void dismissDialogOnRatioPairCancel(Dialog dialog, View v) {
        dialog.dismiss();
    }

    private static void dismissDialogOnCancel(Dialog dialog, View v) {
        dialog.dismiss();
    }

    private static void dismissDialogOnUnitCancel(Dialog dialog, View v) {
        dialog.dismiss();
    }

    private static void dismissDialogOnTimerCancel(Dialog dialog, View v) {
        dialog.dismiss();
    }

    private static void dismissDialogOnNumberCancel(Dialog dialog, View v) {
        dialog.dismiss();
    }

    private static void dismissDialogOnRatioCancel(Dialog dialog, View v) {
        dialog.dismiss();
    }

    private static void dismissDialogOnNo(Dialog dialog, View v) {
        dialog.dismiss();
    }

    private static void dismissDialogOnClose(Dialog dialog, View v) {
        dialog.dismiss();
    }

    /**
     * The step check needs step to be non-zero, because the modulo in applyUnitNumberStepped
     * throws ArithmeticException on zero.
     */
    @SuppressLint("SetTextI18n")
    public void showStepNumberDialog(final TextView target, final int min, final int max, final int step) {
        final Dialog dialog = new Dialog(activity);
        dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
        dialog.setCanceledOnTouchOutside(false);
        dialog.setContentView(R.layout.main_dialog_number);

        if (dialog.getWindow() != null) dialog.getWindow().setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));

        TextView tvMessage = (TextView) dialog.findViewById(R.id.tv_message);
        final EditText mEditText = (EditText) dialog.findViewById(R.id.et_number);
        final TextView tips = (TextView) dialog.findViewById(R.id.tv_tips);
        final TextView warning = (TextView) dialog.findViewById(R.id.tv_warning);
        TextView tvUnit = (TextView) dialog.findViewById(R.id.tv_unit);

        // The unit taken from the target is shown beside the field and appended again on save, so
        // the target keeps its unit.
        final String currentUnit = FormatUtils.extractUnit(target.getText().toString());
        final int currentValue = FormatUtils.parseFirstNumber(target.getText().toString());

        tvUnit.setText(currentUnit);
        tvMessage.setText(activity.getString(R.string.enter_number));
        mEditText.setText(currentValue + "");
        warning.setText(activity.getString(R.string.generic_range_with_steps, min + " " + currentUnit, max + " " + currentUnit, step + " " + currentUnit));

        // The target is written only when the value is in range and a multiple of step.
        dialog.findViewById(R.id.bt_save).setOnClickListener(v -> applyUnitNumberStepped(mEditText, min, max, step, target, currentUnit, dialog, warning, tips, v));

        dialog.findViewById(R.id.bt_cancel).setOnClickListener(v -> dismissDialogOnNumberCancel(dialog, v));
        dialog.show();
    }

    /**
     * The upper limit comes from the paired view below times ratio, rounded down to a multiple of
     * pace; min is fixed by the caller.
     */
    @SuppressLint("SetTextI18n")
    public void showRatioDialog(final TextView target, final int min, final TextView below, final int pace, float ratio) {
        final Dialog dialog = new Dialog(activity);
        dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
        dialog.setCanceledOnTouchOutside(false);
        dialog.setContentView(R.layout.main_dialog_number);
        if (dialog.getWindow() != null)
            dialog.getWindow().setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));

        final int currentValue = FormatUtils.parseFirstNumber(below.getText().toString());
        // The cast truncates the product first; for example, below 150, ratio 0.8 and pace 25 give
        // 120, then 120 / 25 * 25 = 100.
        final int max = (int) (currentValue * ratio) / pace * pace;

        TextView tvMessage = (TextView) dialog.findViewById(R.id.tv_message);
        final EditText mEditText = (EditText) dialog.findViewById(R.id.et_number);
        final TextView tips = (TextView) dialog.findViewById(R.id.tv_tips);
        final TextView warning = (TextView) dialog.findViewById(R.id.tv_warning);
        TextView tvUnit = (TextView) dialog.findViewById(R.id.tv_unit);

        final String currentUnit = FormatUtils.extractUnit(target.getText().toString());
        final int currentAbove = FormatUtils.parseFirstNumber(target.getText().toString());

        tvUnit.setText(currentUnit);
        tvMessage.setText(activity.getString(R.string.enter_number));
        mEditText.setText(currentAbove + "");
        warning.setText(activity.getString(R.string.generic_range_with_steps, min + " " + currentUnit, max + " " + currentUnit, pace + " " + currentUnit));

        // Save applies the same range and step check as the stepped dialog, using the limit
        // computed above.
        dialog.findViewById(R.id.bt_save).setOnClickListener(v -> applyUnitNumber(mEditText, min, max, pace, target, currentUnit, dialog, warning, tips, v));

        dialog.findViewById(R.id.bt_cancel).setOnClickListener(v -> dismissDialogOnRatioPairCancel(dialog, v));
        dialog.show();
    }

    /**
     * Edits target within fixed bounds; after a valid save the view passed as above may be lowered
     * to stay within target times ratio.
     */
    @SuppressLint("SetTextI18n")
    public void showRatioPairDialog(final TextView target, final TextView above, final int min, final int max, final int pace, float ratio) {
        final Dialog dialog = new Dialog(activity);
        dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
        dialog.setCanceledOnTouchOutside(false);
        dialog.setContentView(R.layout.main_dialog_number);
        if (dialog.getWindow() != null)
            dialog.getWindow().setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));

        TextView tvMessage = (TextView) dialog.findViewById(R.id.tv_message);
        final EditText mEditText = (EditText) dialog.findViewById(R.id.et_number);
        final TextView tips = (TextView) dialog.findViewById(R.id.tv_tips);
        final TextView warning = (TextView) dialog.findViewById(R.id.tv_warning);
        TextView tvUnit = (TextView) dialog.findViewById(R.id.tv_unit);

        final String currentUnit = FormatUtils.extractUnit(target.getText().toString());
        final int currentBelow = FormatUtils.parseFirstNumber(target.getText().toString());

        tvUnit.setText(currentUnit);
        tvMessage.setText(activity.getString(R.string.enter_number));
        mEditText.setText(currentBelow + "");
        warning.setText(activity.getString(R.string.generic_range_with_steps, min + " " + currentUnit, max + " " + currentUnit, pace + " " + currentUnit));

        // The above view is passed as applyRatioNumber's paired view, where it is named below.
        dialog.findViewById(R.id.bt_save).setOnClickListener(v -> applyRatioNumber(mEditText, min, max, pace, target, currentUnit, above, ratio, dialog, warning, tips, v));
        dialog.findViewById(R.id.bt_cancel).setOnClickListener(v -> dismissDialogOnRatioCancel(dialog, v));
        dialog.show();
    }

    /**
     * toggleProgress must have run at least once before this call, otherwise progressDialog is
     * still null.
     */
    public void setStatus(String status) {
        ((TextView) progressDialog.findViewById(R.id.status)).setText(status);
    }

    /**
     * The first call builds the dialog with a fixed title and message; later calls only show or
     * dismiss that same instance.
     */
    public void toggleProgress(boolean turnOn) {
        if (progressDialog == null) {
            progressDialog = new Dialog(activity);
            progressDialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
            progressDialog.setCanceledOnTouchOutside(false);
            progressDialog.setContentView(R.layout.progress_bar);
            if (progressDialog.getWindow() != null)
                progressDialog.getWindow().setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));

            ((TextView) progressDialog.findViewById(R.id.dlg_title)).setText(R.string.please_wait);
            ((TextView) progressDialog.findViewById(R.id.message)).setText(R.string.saving_data_in_pdf);
            progressDialog.findViewById(R.id.dlg_icon).setVisibility(View.GONE);
            progressDialog.findViewById(R.id.btn_close_dlg).setVisibility(View.GONE);
        }
        // Dismissing keeps the instance, so a later toggleProgress(true) shows it again with
        // whatever status was last set.
        if (turnOn)
            progressDialog.show();
        else
            progressDialog.dismiss();
    }

    /**
     * Built once, then reused, so text set by an earlier showMessage stays until it is
     * overwritten.
     */
    private void showWarningDialog() {
        if (warningDialog == null) {
            warningDialog = new Dialog(activity);
            warningDialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
            warningDialog.setCanceledOnTouchOutside(false);
            // With cancel disabled, neither the back key nor an outside tap closes it; only the
            // yes button does, through dismissWarning.
            warningDialog.setCancelable(false);
            warningDialog.setContentView(R.layout.dialog_message_white);
            if (warningDialog.getWindow() != null)
                warningDialog.getWindow().setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));

            ((ImageView) warningDialog.findViewById(R.id.dlg_icon)).setImageResource(R.drawable.ic_warning);
            ((TextView) warningDialog.findViewById(R.id.dlg_title)).setText(R.string.md_test_finished);
            // Cached in fields so that showMessage and updateMessage can change the text without
            // looking the views up again.
            warningIcon = (ImageView) warningDialog.findViewById(R.id.ui_iv_warning);
            observationText = (TextView) warningDialog.findViewById(R.id.observation);
            messageText = (TextView) warningDialog.findViewById(R.id.message);
            yesButton = (Button) warningDialog.findViewById(R.id.btn_yes);

            warningDialog.findViewById(R.id.btn_close_dlg).setVisibility(View.GONE);
            observationText.setText("");
            warningIcon.setVisibility(View.GONE);

            yesButton.setOnClickListener(v -> dismissWarning(v));
        }
        // The show call is skipped when the dialog is already visible, so repeated updates change
        // the text in place.
        if (!warningDialog.isShowing())
            warningDialog.show();
    }

    private void dismissWarning(View v) {
        warningDialog.dismiss();
    }

    /** Replaces the observation line of the message shown, keeping its messages. */
    public void updateMessage(boolean test, String observations) {
        showMessage(test, observations);
    }

    /**
     * When no messages are passed, the message line keeps its previous text; updateMessage relies
     * on this.
     */
    public void showMessage(boolean test, String observations, String... messages) {
        showWarningDialog();
        if (messages != null && messages.length > 0) {
            String msg = "";
            // Each message gets "\r\n" appended, and the last one is removed below; for example,
            // "A" and "B" become "A\r\nB".
            for (String message : messages) msg += message + "\r\n";
            try {
                msg = msg.substring(0, msg.length() - 2);
            } catch (Exception e) {
            }
            messageText.setText(msg);
        }
        observationText.setText(observations);
        // INVISIBLE rather than GONE keeps the icon's space, so the layout does not shift between
        // test and non-test states.
        warningIcon.setVisibility(test ? View.VISIBLE : View.INVISIBLE);
        yesButton.setText(test ? R.string.wait : R.string.ok);
    }




    /**
     * The fields hold minutes and seconds; they are combined into seconds and checked against min
     * and max, which are also in seconds.
     */
    private void applyMinSecInput(final EditText mmEditText, final EditText ssEditText, int min, int max, TextView target, Dialog dialog, TextView warning, View v) {
        // Either field being empty does nothing, and the dialog stays open without a warning.
        if (mmEditText.getText().toString().equals("") || ssEditText.getText().toString().equals("")) return;
        String minS = mmEditText.getText().toString().trim();
        String secS = ssEditText.getText().toString().trim();
        // For example, 2 and 30 give 150 seconds.
        int number = (Integer.parseInt(minS) * 60) + Integer.parseInt(secS);

        // An out-of-range total only recolors the warning; the fields keep what the user typed.
        if (number < min || number > max) warning.setTextColor(activity.getResources().getColor(R.color.warning));
        else {
            target.setText(FormatUtils.formatDuration(number));
            dialog.dismiss();
        }
    }

    /**
     * Works in whole ohms as a long, so the scaled value can go past int range.
     */
    void applyResistanceInput(final EditText mEditText, final Spinner manualLimUnity, double min, double max, TextView target, Dialog dialog, final TextView warning, View v) {
        String mStr = mEditText.getText().toString();
        // Decimal input returns with no warning, so only whole numbers pass.
        if (mStr.equals("") || mStr.contains(".") || mStr.contains(",")) return;

        // Input that is not an int, such as one too long for int, is rejected with the warning
        // color.
        long rawNumber;
        try {
            rawNumber = Integer.parseInt(mStr);
        } catch (NumberFormatException e) {
            warning.setTextColor(activity.getResources().getColor(R.color.warning));
            return;
        }
        // Spinner position 0 maps to one power of 1000, position 1 to two powers, and so on,
        // matching the preselection order in showResistanceDialog.
        int unity = manualLimUnity.getSelectedItemPosition() + 1; // 1 = kΩ 2 = MΩ
        // For example, 5 at position 1 gives 5 × 1000² = 5,000,000.
        long number = (long) (rawNumber * Math.pow(1000, unity));
        if (number < min || number > max) warning.setTextColor(activity.getResources().getColor(R.color.warning));
        else {
            target.setText(FormatUtils.formatOhms(number));
            dialog.dismiss();
        }
    }

    /**
     * The suggestion rounds the input down to a multiple of div, clamps it into range and offers
     * it with the next step up.
     */
    private void applyStepNumber(final EditText mEditText, int min, int max, int div, int id, Dialog dialog, TextView warning, TextView tips, String unit, View v) {
        if (mEditText.getText().toString().equals("")) return;
        int number = FormatUtils.parseFirstNumber(mEditText.getText().toString());
        // div must be non-zero, because the modulo throws ArithmeticException on zero.
        if (number < min || number > max || number % div != 0) {
            warning.setTextColor(activity.getResources().getColor(R.color.warning));
            // The tip is shown only when the range is non-empty; when min equals max, only the
            // warning color changes.
            if (max > min) {
                // Worked cases for min 10, max 100, div 5: 23 gives "20 or 25", 103 rounds to 100,
                // which reaches max and becomes 95 ("95 or 100"), and 7 rounds to 5, below min,
                // and becomes 10 ("10 or 15").
                number -= number % div;
                if (number >= max) number = max - div;
                else if (number < min) number = min;

                int aux = number + div;
                tips.setVisibility(View.VISIBLE);
                tips.setText(activity.getString(R.string.did_you_mean_x_or_y, number + " " + unit, aux + " " + unit));
            }
        } else {
            // The value is passed as a boxed Integer under the caller's id.
            listener.onValueSet(id, number);
            dialog.dismiss();
        }
    }

    /**
     * Same check and suggestion as applyStepNumber, but a valid value is written to the target
     * with its unit.
     */
    private void applyUnitNumberStepped(final EditText mEditText, int min, int max, int div, TextView target, String unit, Dialog dialog, TextView warning, TextView tips, View v) {
        if (mEditText.getText().toString().equals("")) return;
        int number = FormatUtils.parseFirstNumber(mEditText.getText().toString());

        if (number < min || number > max || number % div != 0) {
            warning.setTextColor(activity.getResources().getColor(R.color.warning));
            if (max > min) {
                int aux = number - number % div;
                if (aux >= max) aux = max - div;
                else if (aux < min) aux = min;

                number = aux;
                aux = number + div;
                tips.setVisibility(View.VISIBLE);
                tips.setText(activity.getString(R.string.did_you_mean_x_or_y, number + " " + unit, aux + " " + unit));
            }
        } else {
            target.setText(number + " " + unit);
            dialog.dismiss();
        }
    }


    /**
     * Same logic as applyUnitNumberStepped; showRatioDialog uses it with a max derived from the
     * paired view.
     */
    private void applyUnitNumber(final EditText mEditText, int min, int max, int div, TextView target, String unit, Dialog dialog, TextView warning, TextView tips, View v) {
        if (mEditText.getText().toString().equals("")) return;
        int number = FormatUtils.parseFirstNumber(mEditText.getText().toString());

        if (number < min || number > max || number % div != 0) {
            warning.setTextColor(activity.getResources().getColor(R.color.warning));
            if (max > min) {
                int aux = number - number % div;
                if (aux >= max) aux = max - div;
                else if (aux < min) aux = min;

                number = aux;
                aux = number + div;
                tips.setVisibility(View.VISIBLE);
                tips.setText(activity.getString(R.string.did_you_mean_x_or_y, number + " " + unit, aux + " " + unit));
            }
        } else {
            target.setText(number + " " + unit);
            dialog.dismiss();
        }
    }

    /**
     * Checks the value like the stepped methods, then may lower the paired view so that it stays
     * at or under number times ratio.
     */
    void applyRatioNumber(final EditText mEditText, int min, int max, int div, TextView target, String unit, TextView below, float ratio, Dialog dialog, TextView warning, TextView tips, View v) {
        if (mEditText.getText().toString().equals("")) return;
        int number = FormatUtils.parseFirstNumber(mEditText.getText().toString());

        if (number < min || number > max || number % div != 0) {
            warning.setTextColor(activity.getResources().getColor(R.color.warning));
            if (max > min) {
                int aux = number - number % div;
                if (aux >= max) aux = max - div;
                else if (aux < min) aux = min;

                number = aux;
                aux = number + div;
                tips.setVisibility(View.VISIBLE);
                tips.setText(activity.getString(R.string.did_you_mean_x_or_y, number + " " + unit, aux + " " + unit));
            }
        } else {
            target.setText(number + " " + unit);

            // Lower the paired value to a step below the ratio limit when it exceeds it
            int currentBelow = FormatUtils.parseFirstNumber(below.getText().toString());
            // For example, number 100 and ratio 0.8 give 80; with div 25, a paired value of 90 is
            // lowered to 80 / 25 * 25 = 75.
            int newMax = (int) (number * ratio);
            if (currentBelow > newMax) below.setText(newMax / div * div + " " + unit);


            dialog.dismiss();
        }
    }

}
