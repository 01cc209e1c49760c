/*
 * Builds and shows the dialogs used by the chart screens, and saves a chart image to a file. Two
 * dialogs, error and lock, are created once on first use and kept in fields so later calls reuse
 * them; the rest are built fresh on each call. The timer and number dialogs edit a TextView in
 * place. They read its current text into input fields. On save they check the entry against the
 * given limits, then either write the result back and dismiss, or color the range hint as a
 * warning and stay open.
 */
package com.soldarix.bluelogg.chart;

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

import com.soldarix.bluelogg.extended.RangeInputFilter;
import com.sourcetronic.remote.R;

import java.io.File;
import java.io.FileOutputStream;
import java.text.DecimalFormat;

public class DialogHelper {

    private String tag = "HELPER";
    /**
     * Host activity used as the Context for every dialog, adapter and resource lookup below.
     */
    private Activity activity;

    /**
     * Created by showErrorDialog on its first call and reused afterwards; null until then.
     */
    private Dialog errorDialog;
    /**
     * Created by showLockDialog on its first call and reused; its message is replaced on every
     * show.
     */
    private Dialog lockDialog;

    /**
     * Pads to two digits, so 5 becomes "05"; used to write timer values back in MM:SS form.
     */
    private DecimalFormat timeFormat = new DecimalFormat("00");

    DialogHelper(Activity activity) {
        this.activity = activity;
    }

    /**
     * The caller's layout must contain dlg_title and dlg_icon views, or the casts below hit a null
     * view. title and icon are resource ids, not text. The dialog is returned unshown so the
     * caller can fill the rest of the layout first.
     */
    Dialog createMessageDialog(int layout, int icon, int title) {

        Dialog dialog = new Dialog(activity);
        // The title feature must be requested before setContentView, or Android throws.
        dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
        dialog.setCanceledOnTouchOutside(false);
        dialog.setContentView(layout);

        if (dialog.getWindow() != null) {
            // A transparent window background lets only the layout's own background show, instead
            // of the default dialog frame.
            dialog.getWindow().setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
        }
        ((TextView) dialog.findViewById(R.id.dlg_title)).setText(title);
        ((ImageView) dialog.findViewById(R.id.dlg_icon)).setImageResource(icon);

        return dialog;

    }

    /**
     * Fills the spinner with id resource inside the dialog from the string-array resource list.
     * The spinner must already be in the dialog's content view.
     */
    Spinner createSpinner(int resource, int list, Dialog dialog) {

        ArrayAdapter<CharSequence> adapter = ArrayAdapter.createFromResource(activity, list, android.R.layout.simple_spinner_item);
        adapter.setDropDownViewResource(android.R.layout.simple_list_item_activated_1);
        Spinner spinner = (Spinner) dialog.findViewById(resource);
        spinner.setAdapter(adapter);

        return spinner;
    }

    /**
     * Same as createSpinner, but the entries come from an array supplied at run time instead of a
     * resource.
     */
    Spinner createSpinnerFromArray(int resource, String[] data, Dialog dialog) {

        Spinner spinner = (Spinner) dialog.findViewById(resource);
        ArrayAdapter adapter = new ArrayAdapter(activity, android.R.layout.simple_spinner_item, data);
        adapter.setDropDownViewResource(android.R.layout.simple_list_item_activated_1);
        spinner.setAdapter(adapter);

        return spinner;
    }

    /**
     * Writes the fragment's captured chart as a PNG into dir, named after the chart mode: mode 0
     * gives voltage.png, mode 1 gives current.png, and any other mode gives just ".png". Returns
     * the file, or null when external storage is not mounted or writing fails. An existing file of
     * that name is overwritten.
     */
    File saveScreenshot(ChartFragment fragment, File dir) {

        String type = "";

        switch (fragment.getMode()) {
            case 0:
                type = "voltage";
                break;
            case 1:
                type = "current";
                break;
            default:
                break;
        }
        Bitmap bm = fragment.captureChart();

        File out = null;
        File pic = null;

        // A target file is chosen only when external storage is mounted. Otherwise pic stays null
        // and the method returns null without writing.
        if (Environment.getExternalStorageState().equals(Environment.MEDIA_MOUNTED)) {
            out = dir;
            pic = new File(out.getAbsolutePath() + File.separator + (type.concat(".png")));
        }

        if (pic != null) {
            try {
                FileOutputStream fos = new FileOutputStream(pic);
                // PNG is lossless, so the quality value 10 has no effect on the output.
                bm.compress(Bitmap.CompressFormat.PNG, 10, fos);
                fos.close();

            } catch (Exception e) {
                e.printStackTrace();
                // A failed write also returns null, so the caller cannot tell it apart from
                // unmounted storage.
                return null;
            }

        }
        return pic;
    }

    /**
     * Built on the first call only; later calls just show the same instance. Back press and
     * outside touch are both disabled, so the OK button is the only way to close it.
     */
    void showErrorDialog() {

        if (errorDialog == null) {

            errorDialog = new Dialog(activity);
            errorDialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
            errorDialog.setCanceledOnTouchOutside(false);
            errorDialog.setCancelable(false);
            errorDialog.setContentView(R.layout.dialog_message_white);
            if (errorDialog.getWindow() != null)
                errorDialog.getWindow().setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
            ((TextView) errorDialog.findViewById(R.id.dlg_title)).setText(R.string.internal_error);
            ((ImageView) errorDialog.findViewById(R.id.dlg_icon)).setImageResource(R.drawable.ic_warning);
            ((TextView) errorDialog.findViewById(R.id.observation)).setText("");
            // Hides the extra warning icon and the close button of the shared message layout,
            // leaving OK as the only control.
            errorDialog.findViewById(R.id.ui_iv_warning).setVisibility(View.GONE);
            errorDialog.findViewById(R.id.btn_close_dlg).setVisibility(View.GONE);
            ((Button) errorDialog.findViewById(R.id.btn_yes)).setText(R.string.md_ok);
            errorDialog.findViewById(R.id.btn_yes).setOnClickListener((view) -> dismissErrorDialog(view));
            ((TextView) errorDialog.findViewById(R.id.message)).setText(activity.getResources().getString(R.string.internal_error_message));

        }

        errorDialog.show();

    }

    private void dismissErrorDialog(View view) {
        errorDialog.dismiss();
    }

    /**
     * Removes every child and hides the container so it takes no layout space.
     */
    void clearLayout(FrameLayout layout) {
        layout.removeAllViews();
        layout.setVisibility(View.GONE);
    }

    /**
     * Edits view in place; min and max are in seconds. The view's text must be "M:S" with a colon,
     * since values[1] is read without a check. Minutes are parsed as an integer, so "05:30" puts 5
     * and 30 in the fields.
     */
    void showTimerDialog(TextView view, int min, int max, int step) {

        Dialog dialog = new Dialog(activity);
        dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
        dialog.setCanceledOnTouchOutside(false);
        dialog.setContentView(R.layout.main_dialog_timer);
        if (dialog.getWindow() != null)
            dialog.getWindow().setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));

        EditText mm = (EditText) dialog.findViewById(R.id.et_number_mm);
        EditText ss = (EditText) dialog.findViewById(R.id.et_number_ss);
        TextView message = (TextView) dialog.findViewById(R.id.tv_message);
        TextView warning = (TextView) dialog.findViewById(R.id.tv_warning);
        message.setText(activity.getString(R.string.test_duration));

        // The minute field gets the bounds 0 to max/60 using integer division, so max 330 gives 0
        // to 5. The seconds field gets 0 to 59.
        mm.setFilters(new InputFilter[] { new RangeInputFilter(0, max / 60)});
        ss.setFilters(new InputFilter[] { new RangeInputFilter(0, 59)});

        String[] values = view.getText().toString().split(":");

        mm.setText( "" + Integer.parseInt(values[0]));

        ss.setText(values[1]);

        mm.setSelectAllOnFocus(true);
        ss.setSelectAllOnFocus(true);

        // clears the field on focus and restores the previous text if it is left empty
        View.OnFocusChangeListener component = new View.OnFocusChangeListener() {

            // One listener instance serves both fields, so previous holds the text of whichever
            // field gained focus last.
            String previous = "";

            @Override
            public void onFocusChange(View v, boolean hasFocus) {
                EditText widget = (EditText) v;
                if (hasFocus) {
                    previous = widget.getText().toString();
                    widget.setText("");
                } else {
                    if (widget.getText().toString().equals("")) {
                        widget.setText(previous);
                    }
                }
            }
        };

        mm.setOnFocusChangeListener(component);
        ss.setOnFocusChangeListener(component);

        // With a step, the hint shows the range in seconds plus the step. Without one, it shows
        // the limits in whole minutes: min 60 and max 300 give "1 m / 5 m".
        String warningMsg = (step > 0)
                ? activity.getString(R.string.range) + ": " + min + " s - " + max + " s" + " (" + activity.getString(R.string.step, step + " s)")
                : activity.getString(R.string.range) + ": " + (min / 60) + " m / " + (max / 60) + " m";

        warning.setText(warningMsg);

        ((Button) dialog.findViewById(R.id.bt_save)).setOnClickListener((v) -> applyTimerValue(mm, ss, step, min, max, view, dialog, warning, v));

        ((Button) dialog.findViewById(R.id.bt_cancel)).setOnClickListener((v) -> dismissDialog(dialog, v));
        dialog.show();
    }

    /**
     * Returns silently if either field is empty, leaving the dialog open. Otherwise seconds are
     * rounded down to the step and the total in seconds is checked. For example, step 15 with 2
     * min and 37 s gives 30 s and a value of 150. On success view shows "02:30"; on failure only
     * the hint color changes.
     */
    private void applyTimerValue(EditText mm, EditText ss, int step, int min, int max, TextView view, Dialog dialog, TextView warning, View v) {

        int mValue, sValue, value;

        if (mm.getText().toString().equals("") || ss.getText().toString().equals("")) return;

        mValue = Integer.parseInt(mm.getText().toString());
        sValue = Integer.parseInt(ss.getText().toString());

        if (step > 0) {
            // Integer division drops to the lower multiple of step, so 37 with step 15 becomes 30.
            sValue = (sValue / step) * step;
        }

        value = (mValue * 60) + sValue;

        // with a step any value inside the range is accepted, without one only the two limits
        if ((step > 0 && (value < min || value > max)) || (step <= 0 && value != min && value != max)) {
            warning.setTextColor(activity.getResources().getColor(R.color.warning));
        } else {
            view.setText(timeFormat.format(mValue) + ":" + timeFormat.format(sValue));
            dialog.dismiss();
        }

    }

    private static void dismissDialog(Dialog dialog, View v) {
        dialog.dismiss();
    }

    /**
     * Edits view in place. Its text is a number followed by unit, so "120 V" with unit "V" puts
     * "120" in the field. The field is focused with its text selected, and the soft keyboard is
     * forced open. Cancel and a successful save both hide the keyboard again before dismissing.
     */
    void showNumberDialog(TextView view, int title, String unit, int min, int max, int step) {

        Dialog dialog = new Dialog(activity);
        dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
        dialog.setCanceledOnTouchOutside(false);
        dialog.setContentView(R.layout.main_dialog_number);
        if (dialog.getWindow() != null)
            dialog.getWindow().setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));

        EditText value = (EditText) dialog.findViewById(R.id.et_number);
        TextView message = (TextView) dialog.findViewById(R.id.tv_message);
        TextView warning = (TextView) dialog.findViewById(R.id.tv_warning);
        TextView unitWidget = (TextView) dialog.findViewById(R.id.tv_unit);
        message.setText(activity.getString(title));
        unitWidget.setText(unit);
        value.setText(view.getText().toString().replace(unit, "").trim());
        value.setSelection(0, value.getText().length());
        value.requestFocus();

        InputMethodManager imm = (InputMethodManager) activity.getSystemService(Context.INPUT_METHOD_SERVICE);
        // SHOW_FORCED keeps the keyboard up until it is hidden explicitly, which is why the
        // closing paths call hideSoftInputFromWindow.
        imm.toggleSoftInput(InputMethodManager.SHOW_FORCED, InputMethodManager.SHOW_IMPLICIT);

        String warningMsg = activity.getString(R.string.range) + ": " + min + " " + unit + " - " + max + " " + unit + " (" + activity.getString(R.string.step, step + " " + unit) + ")";

        warning.setText(warningMsg);

        ((Button) dialog.findViewById(R.id.bt_save)).setOnClickListener((v) -> applyNumberValue(value, unit, step, min, max, view, imm, dialog, warning, v));

        ((Button) dialog.findViewById(R.id.bt_cancel)).setOnClickListener((v) -> {
            hideKeyboardAndDismiss(imm, value, dialog, v);
        });

        dialog.show();

    }

    /**
     * Uses the field's window token to hide the keyboard before the dialog, and with it that
     * window, goes away.
     */
    private static void hideKeyboardAndDismiss(InputMethodManager imm, EditText value, Dialog dialog, View v) {
        imm.hideSoftInputFromWindow(value.getWindowToken(), 0);
        dialog.dismiss();
    }

    /**
     * Does nothing on empty input. Non-numeric text is rejected with the warning color, and a step
     * of 0 causes a division by zero.
     */
    private void applyNumberValue(EditText value, String unit, int step, int min, int max, TextView view
            , InputMethodManager imm, Dialog dialog, TextView warning, View v) {

        if (value.getText().toString().equals("")) return;

        int v1;
        try {
            v1 = Integer.parseInt(value.getText().toString().replace(unit, "").trim());
        } catch (NumberFormatException e) {
            warning.setTextColor(activity.getResources().getColor(R.color.warning));
            return;
        }

        // Rounds toward zero to a multiple of step: 127 with step 5 gives 125, and -7 gives -5.
        // The range check then runs on the rounded value.
        v1 = (v1 / step) * step;

        if (v1 < min || v1 > max) {
            warning.setTextColor(activity.getResources().getColor(R.color.warning));
        } else {
            view.setText(v1 + " " + unit);
            imm.hideSoftInputFromWindow(value.getWindowToken(), 0);
            dialog.dismiss();
        }
    }

    /**
     * Built on the first call and reused, but the message is set on every call from spark, so one
     * instance serves both texts. Like the error dialog, it can only be closed with OK.
     */
    void showLockDialog(boolean spark) {

        if (lockDialog == null) {

            lockDialog = new Dialog(activity);
            lockDialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
            lockDialog.setCanceledOnTouchOutside(false);
            lockDialog.setCancelable(false);
            lockDialog.setContentView(R.layout.dialog_message_white);
            if (lockDialog.getWindow() != null)
                lockDialog.getWindow().setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
            ((TextView) lockDialog.findViewById(R.id.dlg_title)).setText(R.string.md_remote_control_locked);
            ((ImageView) lockDialog.findViewById(R.id.dlg_icon)).setImageResource(R.drawable.ic_warning);
            ((TextView) lockDialog.findViewById(R.id.observation)).setText("");
            lockDialog.findViewById(R.id.ui_iv_warning).setVisibility(View.GONE);
            ((Button) lockDialog.findViewById(R.id.btn_yes)).setText(R.string.md_ok);
            lockDialog.findViewById(R.id.btn_yes).setOnClickListener((v) -> dismissLockDialog(v));
            lockDialog.findViewById(R.id.btn_close_dlg).setVisibility(View.GONE);

        }
        if (spark) {
            ((TextView) lockDialog.findViewById(R.id.message)).setText(activity.getResources().getString(R.string.remote_control_locked_spark));
        } else {
            ((TextView) lockDialog.findViewById(R.id.message)).setText(activity.getResources().getString(R.string.remote_control_locked));
        }

        lockDialog.show();

    }

    private void dismissLockDialog(View v) {
        lockDialog.dismiss();
    }
}
