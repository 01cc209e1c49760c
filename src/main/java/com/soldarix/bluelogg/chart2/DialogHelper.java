/*
 * Builds and shows the app's dialogs and small UI pieces for a chart screen: spinners filled from
 * a string-array resource or a String array, a PNG snapshot of the chart, reusable error and
 * "locked" message dialogs, and input dialogs for a mm:ss duration, a decimal value, an integer
 * value and a voltage. Each input dialog pre-fills its field from current text, shows the allowed
 * range in a warning line, and hands the OK press to a matching confirm method. A confirm method
 * returns quietly on empty or unparsable input, turns the warning line to the warning colour when
 * the value is out of range, and otherwise writes the result back and dismisses the dialog. The
 * error and locked dialogs are kept in fields and built only on first use.
 */
package com.soldarix.bluelogg.chart2;

import android.app.ActionBar;
import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.os.Environment;
import android.text.InputFilter;
import android.view.View;
import android.view.Window;
import android.view.inputmethod.InputMethodManager;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.EditText;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.Spinner;
import android.widget.TextView;

import com.soldarix.b.measurement.CommandCodec;
import com.soldarix.b.measurement.Settings2;
import com.soldarix.bluelogg.extended.RangeInputFilter;
import com.sourcetronic.remote.R;

import java.io.File;
import java.io.FileOutputStream;
import java.text.DecimalFormat;

/**
 * Factory with methods to present standardized dialogs.
 */
public class DialogHelper {

    private String TAG = "HELPER";

    /**
     * Pads minutes and seconds to two digits, e.g. 5 becomes "05", so written times read "05:30".
     */
    private DecimalFormat twoDigitFormat = new DecimalFormat("00");
    /**
     * Always two decimals, e.g. 3.5 becomes "3.50"; used both for the range hint and for the value
     * written back by confirmFloatInput.
     */
    private DecimalFormat decimalFormat = new DecimalFormat("0.00");
    private Activity activity;

    /**
     * Locked dialog, when try to change parameters in
     * locked state.
     */
    private Dialog lockedDialog;

    /**
     * Built lazily by showInternalErrorDialog and reused on later calls.
     */
    private Dialog errorDialog;


    DialogHelper(Activity activity) {
        this.activity = activity;
    }

    /**
     * Looks up the Spinner by the view id in resource and fills it from the string-array resource
     * passed as layout. Items show in the platform's simple spinner row, and the drop-down uses
     * the activated list row so the current choice is highlighted.
     */
    Spinner createResourceSpinner(int resource, int layout, View rootView) {
        ArrayAdapter<CharSequence> adapter = ArrayAdapter.createFromResource(activity,
                layout, android.R.layout.simple_spinner_item);
        adapter.setDropDownViewResource(android.R.layout.simple_list_item_activated_1);
        Spinner spinner = (Spinner) rootView.findViewById(resource);
        spinner.setAdapter(adapter);

        return spinner;
    }

    /**
     * Same as createResourceSpinner but takes the items directly from values.
     */
    Spinner createArraySpinner(int resource, String[] values, View rootView) {

        Spinner spinner = (Spinner) rootView.findViewById(resource);

        ArrayAdapter adapter = new ArrayAdapter(activity, android.R.layout.simple_spinner_item, values);
        adapter.setDropDownViewResource(android.R.layout.simple_list_item_activated_1);

        spinner.setAdapter(adapter);

        return spinner;
    }

    /**
     * Writes the chart's captured bitmap into saveDir as a PNG named after the selected type (0
     * voltage, 1 current, 2 resistance). Returns the written file, or null when external storage
     * is not mounted or writing throws.
     */
    File saveChartBitmap(ChartFragment chartFragment, File saveDir) {
        // Stays empty for any other selected type, giving a file named just ".png".
        String type = "";

        switch (chartFragment.getSelectedType()) {
            case 0:
                type = "voltage";
                break;

            case 1:
                type = "current";
                break;

            case 2:
                type = "resistance";
                break;
        }

        Bitmap bitmap = chartFragment.captureBitmap();
        File file = null;

        if (Environment.getExternalStorageState().equals(Environment.MEDIA_MOUNTED)) {
            file = new File(saveDir.getAbsolutePath() + File.separator + type + ".png");
        }

        if (file != null) {
            try {
                FileOutputStream fos = new FileOutputStream(file);
                // PNG is lossless, so the quality argument 10 does not affect the output.
                bitmap.compress(Bitmap.CompressFormat.PNG, 10, fos);
                fos.close();
            } catch (Exception e) {
                e.printStackTrace();
                // Null tells the caller that nothing usable was saved.
                file = null;
            }
        }

        return file;
    }

    void showInternalErrorDialog() {

        // Only the first call builds the dialog; later calls just show the same instance again.
        if (errorDialog == null) {
            errorDialog = new Dialog(this.activity);
            errorDialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
            errorDialog.setCanceledOnTouchOutside(false);
            // Not cancelable, so the OK button is the only way to close it.
            errorDialog.setCancelable(false);
            errorDialog.setContentView(R.layout.dialog_message_white);

            if (errorDialog.getWindow() != null) {
                errorDialog.getWindow().setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
            }

            ((TextView)errorDialog.findViewById(R.id.dlg_title)).setText(R.string.internal_error);
            ((ImageView)errorDialog.findViewById(R.id.dlg_icon)).setImageResource(R.drawable.ic_warning);

            ((TextView)errorDialog.findViewById(R.id.observation)).setText("");
            // Hides the extra warning image and close button of the shared message layout, leaving
            // OK as the single action.
            errorDialog.findViewById(R.id.ui_iv_warning).setVisibility(View.GONE);
            errorDialog.findViewById(R.id.btn_close_dlg).setVisibility(View.GONE);

            ((Button)errorDialog.findViewById(R.id.btn_yes)).setText(R.string.md_ok);
            errorDialog.findViewById(R.id.btn_yes).setOnClickListener(this::dismissErrorDialog);

            ((TextView)errorDialog.findViewById(R.id.message)).setText(activity.getResources().getString(R.string.internal_error_message));
        }

        errorDialog.show();
    }

    /**
     * Removes the children before hiding, so the layout holds no views once gone.
     */
    void hideLayout(FrameLayout fLayout) {
        fLayout.removeAllViews();
        fLayout.setVisibility(View.GONE);
    }

    /**
     * Edits a duration shown in tv as "mm:ss". The upper bound shown and checked is max_seconds
     * truncated to whole minutes, e.g. 125 s gives max_mm 2, i.e. 120 s.
     */
    void showTimerDialog(final TextView tv, final int min_seconds, final int max_seconds, final int step_seconds) {
        final Dialog dialog = new Dialog(this.activity);
        dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
        dialog.setCanceledOnTouchOutside(false);
        dialog.setContentView(R.layout.main_dialog_timer);
        if (dialog.getWindow() != null) {
            dialog.getWindow().setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
        }

        final EditText et_mm = (EditText)dialog.findViewById(R.id.et_number_mm);
        final EditText et_ss = (EditText)dialog.findViewById(R.id.et_number_ss);

        final TextView message = (TextView)dialog.findViewById(R.id.tv_message);
        final TextView tv_warning = (TextView)dialog.findViewById(R.id.tv_warning);

        final int max_mm = max_seconds / 60;

        message.setText(activity.getString(R.string.test_duration));

        // The minute field is given bounds 0–20 and the second field 0–59; the real limit on the
        // total is still checked in confirmTimeInput.
        et_mm.setFilters(new InputFilter[]{new RangeInputFilter(0, 20)});
        et_ss.setFilters(new InputFilter[]{new RangeInputFilter(0, 59)});

        // tv must hold text with a colon and an integer before it, or the lines below throw.
        String[] parts = tv.getText().toString().split(":");

        // Parsing and re-printing drops leading zeros, so "05" is shown as "5".
        et_mm.setText("" + Integer.parseInt(parts[0]));
        et_ss.setText(parts[1]);

        et_mm.setSelectAllOnFocus(true);
        et_ss.setSelectAllOnFocus(true);
        // One listener serves both fields: on focus the current text is saved and the field
        // cleared for fresh typing; on leaving, an empty field gets its saved text back. Since
        // only one field holds focus at a time, the single lastText is enough.
        View.OnFocusChangeListener onFocusChangeListener = new View.OnFocusChangeListener() {
            String lastText = "";

            @Override
            public void onFocusChange(View v, boolean hasFocus) {
                EditText et = (EditText)v;
                if (hasFocus) {
                    lastText = et.getText().toString();
                    et.setText("");
                }
                else if (et.getText().toString().equals("")) {
                    et.setText(lastText);
                }
            }
        };
        et_mm.setOnFocusChangeListener(onFocusChangeListener);
        et_ss.setOnFocusChangeListener(onFocusChangeListener);

        // The range text uses min_seconds in seconds but the maximum in whole minutes, e.g. "30 s
        // - 2 m".
        tv_warning.setText(activity.getString(R.string.range) + ": " + min_seconds + " s - "
                + max_mm + " m (" + activity.getString(R.string.step, step_seconds + " s)"));

        Button bt_ok = (Button)dialog.findViewById(R.id.bt_save);
        bt_ok.setOnClickListener(v -> confirmTimeInput(et_mm, et_ss, step_seconds, min_seconds,
                max_mm, tv, dialog, tv_warning, v));

        Button bt_cancel = (Button)dialog.findViewById(R.id.bt_cancel);
        bt_cancel.setOnClickListener(v -> { dismissDialog(dialog, v); });

        dialog.show();
    }

    /**
     * Edits a decimal value shown in tv as "number symbol", for example "2.50 V", checked against
     * min_value..max_value on OK.
     */
    void showFloatNumberDialog(final TextView tv, int message, final String symbol, final double min_value, final double max_value) {

        final Dialog dialog = new Dialog(this.activity);
        dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
        dialog.setCanceledOnTouchOutside(false);
        dialog.setContentView(R.layout.main_dialog_number_float);
        if (dialog.getWindow() != null) {
            // Widens the dialog to the full screen width instead of setting a transparent
            // background as the other input dialogs do.
            dialog.getWindow().getAttributes().width = ActionBar.LayoutParams.MATCH_PARENT;
        }

        final EditText et_value_number_float = (EditText)dialog.findViewById(R.id.et_number);
        final TextView tv_message = (TextView)dialog.findViewById(R.id.tv_message);
        final TextView tv_warning = (TextView)dialog.findViewById(R.id.tv_warning);
        final TextView tv_unity = (TextView)dialog.findViewById(R.id.tv_unit);

        tv_message.setText(activity.getString(message));
        tv_unity.setText(symbol);

        // Strips the unit so only the number is put into the field.
        et_value_number_float.setText(tv.getText().toString().replace(symbol, "").trim());
        // Selecting the whole text lets the first keystroke replace the old value.
        et_value_number_float.setSelection(0, et_value_number_float.getText().length());
        et_value_number_float.requestFocus();

        final InputMethodManager imm = (InputMethodManager) activity.getSystemService(Context.INPUT_METHOD_SERVICE);
        if (imm != null) {
            // Forces the soft keyboard open so the focused field can be typed into at once.
            imm.toggleSoftInput(InputMethodManager.SHOW_FORCED, InputMethodManager.HIDE_IMPLICIT_ONLY);
        }

        tv_warning.setText(activity.getString(R.string.range) + ": " + decimalFormat.format(min_value) + " " + symbol +
                " - " + decimalFormat.format(max_value) + " " + symbol);

        Button bt_ok = (Button)dialog.findViewById(R.id.bt_save);
        bt_ok.setOnClickListener(v -> confirmFloatInput(et_value_number_float, symbol, min_value, max_value, tv, imm, dialog, tv_warning, v));

        Button bt_cancel = (Button)dialog.findViewById(R.id.bt_cancel);
        bt_cancel.setOnClickListener(v -> { hideKeyboardAndDismiss(imm, et_value_number_float, dialog, v); });

        dialog.show();
    }

    /**
     * Edits an integer value in tv as "number symbol"; confirmIntInput rounds the input down to a
     * multiple of step before checking min_value..max_value.
     */
    void
    showIntNumberDialog(final TextView tv, int message, final String symbol, final int min_value, final int max_value,
                        final int step) {

        final Dialog dialog = new Dialog(this.activity);
        dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
        dialog.setCanceledOnTouchOutside(false);
        dialog.setContentView(R.layout.main_dialog_number);
        if (dialog.getWindow() != null) {
            dialog.getWindow().setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
        }

        final EditText et_value_number_int = (EditText)dialog.findViewById(R.id.et_number);
        final TextView tv_message = (TextView)dialog.findViewById(R.id.tv_message);
        final TextView tv_warning = (TextView)dialog.findViewById(R.id.tv_warning);
        final TextView tv_unity = (TextView)dialog.findViewById(R.id.tv_unit);

        tv_message.setText(activity.getString(message));
        tv_unity.setText(symbol);

        // A decimal comma is turned into a point so confirmIntInput can parse a pre-filled "12,0"
        // style value.
        et_value_number_int.setText(tv.getText().toString().replace(symbol, "").replace(",", ".").trim());
        et_value_number_int.setSelection(0, et_value_number_int.getText().length());
        et_value_number_int.requestFocus();

        final InputMethodManager imm = (InputMethodManager) activity.getSystemService(Context.INPUT_METHOD_SERVICE);
        if (imm != null) {
            imm.toggleSoftInput(InputMethodManager.SHOW_FORCED, InputMethodManager.HIDE_IMPLICIT_ONLY);
        }

        tv_warning.setText(activity.getString(R.string.range) + ": " + min_value + " " + symbol +
                " - " + max_value + " " + symbol + " (" + activity.getString(R.string.step, String.valueOf(step) + " " + symbol) + ")");

        Button bt_ok = (Button)dialog.findViewById(R.id.bt_save);
        bt_ok.setOnClickListener(v -> confirmIntInput(et_value_number_int, symbol, step, min_value, max_value, tv,
                imm, dialog, tv_warning, v));

        Button bt_cancel = (Button)dialog.findViewById(R.id.bt_cancel);
        // Cancel only hides the keyboard and dismisses; tv is left as it was.
        bt_cancel.setOnClickListener(v -> { hideKeyboardAndDismissTimer(imm, et_value_number_int, dialog, v); });

        dialog.show();
    }

    /**
     * Asks for a voltage, pre-filled from settings2's last range. On a valid OK,
     * confirmVoltageInput stores the value and sends a page request built by commandCodec through
     * controller.
     */
    void
    showVoltageDialog(final Hp60kvController controller, final CommandCodec commandCodec, final Settings2 settings2,
                      final int min_value, final int max_value, final int step) {

        final Dialog dialog = new Dialog(this.activity);
        dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
        dialog.setCanceledOnTouchOutside(false);
        dialog.setContentView(R.layout.main_dialog_number);
        if (dialog.getWindow() != null) {
            dialog.getWindow().setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
        }

        final EditText et_value_number_int = (EditText)dialog.findViewById(R.id.et_number);
        final TextView tv_message = (TextView)dialog.findViewById(R.id.tv_message);
        final TextView tv_warning = (TextView)dialog.findViewById(R.id.tv_warning);
        final TextView tv_unity = (TextView)dialog.findViewById(R.id.tv_unit);

        // The unit symbol used in the label, the range hint and when stripping the input.
        final String U = "V";

        tv_message.setText(activity.getString(R.string.voltage));
        tv_unity.setText(U);
        et_value_number_int.setText("" + settings2.getLastRange());
        et_value_number_int.setSelection(0, et_value_number_int.getText().length());
        et_value_number_int.requestFocus();

        final InputMethodManager imm = (InputMethodManager) activity.getSystemService(Context.INPUT_METHOD_SERVICE);
        if (imm != null) {
            imm.toggleSoftInput(InputMethodManager.SHOW_FORCED, InputMethodManager.HIDE_IMPLICIT_ONLY);
        }

        tv_warning.setText(activity.getString(R.string.range) + ": " + min_value + " " + U +
                " - " + max_value + " " + U + " (" + activity.getString(R.string.step, String.valueOf(step) + " " + U) + ")");

        Button bt_ok = (Button)dialog.findViewById(R.id.bt_save);
        bt_ok.setOnClickListener(v -> confirmVoltageInput(et_value_number_int, U, step, min_value, max_value,
                settings2, imm, controller, commandCodec, dialog, tv_warning, v));

        Button bt_cancel = (Button)dialog.findViewById(R.id.bt_cancel);
        bt_cancel.setOnClickListener(v -> { hideKeyboardAndDismissVoltage(imm, et_value_number_int, dialog, v); });

        dialog.show();
    }

    /**
     * Tells the user that changes are blocked while locked; spark chooses between the two message
     * texts.
     */
    void showLockedDialog(boolean spark) {
        // Built only once; the message below is still set on every call because spark may differ
        // between calls.
        if (lockedDialog == null) {
            lockedDialog = new Dialog(this.activity);
            lockedDialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
            lockedDialog.setCanceledOnTouchOutside(false);
            lockedDialog.setCancelable(false);
            lockedDialog.setContentView(R.layout.dialog_message_white);

            if (lockedDialog.getWindow() != null) {
                lockedDialog.getWindow().setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
            }

            ((TextView)lockedDialog.findViewById(R.id.dlg_title)).setText(R.string.md_remote_control_locked);
            ((ImageView)lockedDialog.findViewById(R.id.dlg_icon)).setImageResource(R.drawable.ic_warning);

            ((TextView)lockedDialog.findViewById(R.id.observation)).setText("");
            lockedDialog.findViewById(R.id.ui_iv_warning).setVisibility(View.GONE);
            lockedDialog.findViewById(R.id.btn_close_dlg).setVisibility(View.GONE);

            ((Button)lockedDialog.findViewById(R.id.btn_yes)).setText(R.string.md_ok);
            lockedDialog.findViewById(R.id.btn_yes).setOnClickListener(this::dismissLockedDialog);
        }

        if (spark) {
            ((TextView)lockedDialog.findViewById(R.id.message)).setText(
                    activity.getResources().getString(R.string.remote_control_locked_spark));
        }
        else {
            ((TextView)lockedDialog.findViewById(R.id.message)).setText(
                    activity.getResources().getString(R.string.remote_control_locked));
        }

        lockedDialog.show();
    }



    /**
     * Reads minutes and seconds, rounds the seconds down to a multiple of step_seconds, and checks
     * the total against min_seconds..max_mm*60. E.g. 1 min 37 s with step 5: 37/5 = 7, 7*5 = 35,
     * total 95 s; with a minimum of 30 and max_mm 2 (120 s) tv becomes "01:35". step_seconds must
     * not be zero.
     */
    private void confirmTimeInput(EditText et_mm, EditText et_ss, int step_seconds, int min_seconds, int max_mm,
                                  TextView tv, Dialog dialog, TextView tv_warning, View v) {
        // An empty field leaves the dialog open with no feedback.
        if (et_mm.getText().toString().equals("") || et_ss.getText().toString().equals("")) {
            return;
        }
        int min = Integer.parseInt(et_mm.getText().toString());
        int sec = Integer.parseInt(et_ss.getText().toString());
        int t = min * 60;

        sec /= step_seconds;
        sec *= step_seconds;

        t += sec;

        // Out of range only recolours the hint; the dialog stays open for another try.
        if (t < min_seconds || t > max_mm * 60) {
            tv_warning.setTextColor(activity.getResources().getColor(R.color.warning));
        }
        else {
            // Writes back the rounded seconds, not what was typed.
            tv.setText(twoDigitFormat.format(min) + ":" + twoDigitFormat.format(sec));
            dialog.dismiss();
        }
    }

    /**
     * Parses the field after removing the unit and turning a decimal comma into a point, so "2,5
     * V" and "2.5" both give 2.5. Bounds are inclusive.
     */
    void confirmFloatInput(EditText et, String symbol, double min, double max, TextView tv,
                                   InputMethodManager imm, Dialog dialog, TextView tv_warning, View v) {
        if (et.getText().toString().equals("")) {
            return;
        }

        double value;
        try {
            value = Double.parseDouble(et.getText().toString().replace(symbol, "")
                    .replace(",", ".").trim());
        } catch (NumberFormatException e) {
            // Unparsable text is ignored and the dialog stays open.
            return;
        }

        if (value < min || value > max) {
            tv_warning.setTextColor(activity.getResources().getColor(R.color.warning));
        }
        else {
            // Writes back with two decimals and the unit, e.g. 2.5 becomes "2.50 V".
            tv.setText(decimalFormat.format(value) + " " + symbol);

            if (imm != null) {
                // The keyboard is hidden before dismissing because it was forced open when the
                // dialog showed.
                imm.hideSoftInputFromWindow(et.getWindowToken(), 0);
            }

            dialog.dismiss();
        }
    }

    /**
     * Accepts a whole or decimal number; a decimal is cut toward zero by the cast, e.g. "12.7"
     * gives 12.
     */
    void confirmIntInput(EditText et, String symbol, int step, int min, int max, TextView tv,
                                 InputMethodManager imm, Dialog dialog, TextView tv_warning, View v) {
        if (et.getText().toString().equals("")) {
            return;
        }
        String text = et.getText().toString().replace(symbol, "").replace(",", ".").trim();
        int value;
        try {
            value = text.contains(".") ? (int) Double.parseDouble(text) : Integer.parseInt(text);
        } catch (NumberFormatException e) {
            return;
        }

        // Integer division rounds toward zero, so with step 5: 12 gives 10 and -7 gives -5. The
        // check below uses this rounded value, and step must not be zero.
        value /= step;
        value *= step;

        if (value < min || value > max) {
            tv_warning.setTextColor(activity.getResources().getColor(R.color.warning));
        }
        else {
            // Written as "value symbol", e.g. "10 mA" when symbol is "mA".
            tv.setText(value + " " + symbol);

            if (imm != null) {
                imm.hideSoftInputFromWindow(et.getWindowToken(), 0);
            }

            dialog.dismiss();
        }
    }

    /**
     * Parses and rounds like confirmIntInput, then stores the accepted voltage in settings2
     * instead of writing it to a TextView.
     */
    void confirmVoltageInput(EditText et, String symbol, int step, int min, int max,
                                     Settings2 settings2, InputMethodManager imm, Hp60kvController controller,
                                     CommandCodec commandCodec, Dialog dialog, TextView tv_warning, View v) {
        if (et.getText().toString().equals("")) {
            return;
        }
        String text = et.getText().toString().replace(symbol, "").replace(",", ".").trim();
        int value;
        try {
            value = text.contains(".") ? (int) Double.parseDouble(text) : Integer.parseInt(text);
        } catch (NumberFormatException e) {
            return;
        }

        value /= step;
        value *= step;

        if (value < min || value > max) {
            tv_warning.setTextColor(activity.getResources().getColor(R.color.warning));
        }
        else {
            // Stored before sending, because the request below reads the value back from
            // settings2.
            settings2.setLastRange(value);

            if (imm != null) {
                imm.hideSoftInputFromWindow(et.getWindowToken(), 0);
            }

            // The command is sent only for an in-range value; empty, unparsable or out-of-range
            // input sends nothing.
            controller.send(commandCodec.parameterized.requestPage(settings2.getLastRange()));

            dialog.dismiss();
        }
    }

    /**
     * Used as the cancel action of the integer dialog; hides the keyboard opened for the field,
     * then dismisses without applying input.
     */
    private static void hideKeyboardAndDismissTimer(InputMethodManager imm, EditText et, Dialog dialog, View v) {
        if (imm != null) {
            imm.hideSoftInputFromWindow(et.getWindowToken(), 0);
        }

        dialog.dismiss();
    }

    /**
     * Hides the cached dialog without clearing the field, so the next showInternalErrorDialog
     * reuses it.
     */
    private void dismissErrorDialog(View v) {
        errorDialog.dismiss();
    }

    /**
     * Like dismissErrorDialog, keeps lockedDialog for reuse by showLockedDialog.
     */
    private void dismissLockedDialog(View v) {
        lockedDialog.dismiss();
    }

    /**
     * Cancel action of the voltage dialog: hides the keyboard and dismisses, leaving settings2
     * unchanged and sending nothing.
     */
    private static void hideKeyboardAndDismissVoltage(InputMethodManager imm, EditText et, Dialog dialog, View v) {
        if (imm != null) {
            imm.hideSoftInputFromWindow(et.getWindowToken(), 0);
        }

        dialog.dismiss();
    }

    /**
     * Cancel action of the decimal dialog; same steps as the other keyboard-hiding helpers.
     */
    private static void hideKeyboardAndDismiss(InputMethodManager imm, EditText et, Dialog dialog, View v) {
        if (imm != null) {
            imm.hideSoftInputFromWindow(et.getWindowToken(), 0);
        }

        dialog.dismiss();
    }

    /**
     * Cancel action of the timer dialog, which needs no keyboard handling as it does not force the
     * keyboard open.
     */
    private static void dismissDialog(Dialog dialog, View v) {
        dialog.dismiss();
    }

}
