/*
 * Drives the insulation tester's main screen and its dialogs: battery and button icons, the status
 * banner, full-screen message overlays, and the exit, saved-tests and setup dialogs. The setup
 * dialog reads the current voltage, mode, insulation limit and filter state from
 * DeviceCommand.LegacyCommands to preselect its spinners. applySettings turns the chosen values
 * back into commands queued on the MD10KVx activity. The saved-tests dialog passes a chosen
 * record's table name to the activity for loading, or checked ones to TestSession for deletion.
 * ResultViews looks up its labels once, so the activity's layout must already be set when this
 * screen is constructed.
 */
package com.soldarix.bluelogg.insulation;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.app.Dialog;
import android.content.DialogInterface;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.Spinner;
import android.widget.Switch;
import android.widget.TextView;

import com.soldarix.bluelogg.DeviceCommand;
import com.soldarix.bluelogg.extended.ExtendedRecord;
import com.sourcetronic.remote.R;

import java.util.List;

/**
 * Every view lookup goes through the activity field, so each method acts on whatever layout that
 * activity currently shows.
 */
public class Md10kvxScreen {

    private final String logTag = "MD10KVxUI";
    private Activity activity;
    /**
     * Built once in the constructor and handed out by getResultViews, so all callers share the
     * same cached labels.
     */
    private ResultViews resultViews;
    /**
     * Replaced on each showSavedTests call; the dialog's confirm and delete listeners read these
     * fields rather than the method arguments.
     */
    private List<ExtendedRecord> savedTests;
    private RecordedItemAdapter savedTestsAdapter;

    Md10kvxScreen(Activity context) {
        this.activity = context;
        resultViews = new ResultViews(activity);
    }

    /**
     * Clears the shared overlay frame before adding a message panel, so only one message shows at
     * a time. The touch listener returns true, consuming every touch on the panel so the controls
     * underneath cannot be used while it is up. The confirm button is hidden and cancel is
     * relabelled OK; pressing it removes the panel but leaves the frame visible and empty.
     */
    @SuppressLint("ClickableViewAccessibility")
    void showTestStopped() {
        final FrameLayout overlay = activity.findViewById(R.id.md10kvx_overlay);
        final View msgOverlay = View.inflate(activity, R.layout.md10kvx_fgr_msg, null);

        overlay.removeAllViews();
        overlay.addView(msgOverlay);
        overlay.setVisibility(View.VISIBLE);

        RelativeLayout ba = msgOverlay.findViewById(R.id.overlay_base);
        ba.requestDisallowInterceptTouchEvent(true);
        ba.setOnTouchListener((v, event) -> true);

        TextView txTitle = msgOverlay.findViewById(R.id.tx_title);
        txTitle.setText(activity.getResources().getString(R.string.md_test_stopped));

        TextView txMsg = msgOverlay.findViewById(R.id.tx_message);
        txMsg.setText(activity.getResources().getString(R.string.md_test_stopped_explained));

        Button btConfirm = msgOverlay.findViewById(R.id.bt_confirm);
        btConfirm.setVisibility(View.GONE);

        Button btCancel = msgOverlay.findViewById(R.id.bt_cancel);
        btCancel.setText(activity.getResources().getString(R.string.md_ok));
        btCancel.setOnClickListener(v -> overlay.removeAllViews());
    }

    public void setBatteryLevel(int value) {
        ImageView icon = activity.findViewById(R.id.ic_battery);
        // Each branch covers the range above the next threshold. For example, 85 selects bat_90,
        // 71 to 80 select bat_80, 6 to 10 select bat_10, and 5, 0 or any negative value fall
        // through to bat_0. Only values of 100 and above show bat_100.
        if (value > 99)
            icon.setImageResource(R.drawable.bat_100);
        else if (value > 80)
            icon.setImageResource(R.drawable.bat_90);
        else if (value > 70)
            icon.setImageResource(R.drawable.bat_80);
        else if (value > 60)
            icon.setImageResource(R.drawable.bat_70);
        else if (value > 50)
            icon.setImageResource(R.drawable.bat_60);
        else if (value > 40)
            icon.setImageResource(R.drawable.bat_50);
        else if (value > 30)
            icon.setImageResource(R.drawable.bat_40);
        else if (value > 20)
            icon.setImageResource(R.drawable.bat_30);
        else if (value > 10)
            icon.setImageResource(R.drawable.bat_20);
        else if (value > 5)
            icon.setImageResource(R.drawable.bat_10);
        else
            icon.setImageResource(R.drawable.bat_0);


    }

    /**
     * Takes string and drawable resource ids. showUserMessageText does the same with a ready
     * string. spin shows or hides the progress bar beside the message.
     */
    void showUserMessageRes(int msg, int bkg, boolean spin) {
        activity.findViewById(R.id.ct_user_message)
                .setBackground(activity.getResources().getDrawable(bkg));
        TextView lb = activity.findViewById(R.id.lb_user_message);
        lb.setText(activity.getResources().getString(msg));
        activity.findViewById(R.id.pBar).setVisibility(spin ? View.VISIBLE : View.GONE);
    }

    /**
     * Touches outside the dialog do not close it. The close and No buttons only dismiss it. Yes
     * dismisses it first, then finishes the activity passed in. The back key cancels the dialog,
     * which the cancel listener turns into a dismiss.
     */
    @SuppressLint("ClickableViewAccessibility")
    void showExitConfirm(MD10KVx mA) {
        final Dialog dlgExit = new Dialog(activity);
        dlgExit.requestWindowFeature(Window.FEATURE_NO_TITLE);
        dlgExit.setContentView(R.layout.dialog_yes_no);
        dlgExit.setCanceledOnTouchOutside(false);

        if (dlgExit.getWindow() != null)
            dlgExit.getWindow().setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));

        TextView txTitle = dlgExit.findViewById(R.id.dlg_title);
        txTitle.setText(R.string.md_close_app);

        ImageView icon = dlgExit.findViewById(R.id.dlg_icon);
        icon.setImageResource(R.drawable.ic_warning);

        TextView txMsg = dlgExit.findViewById(R.id.message);
        txMsg.setText(R.string.md_close_app_confirmation);

        dlgExit.findViewById(R.id.btn_close_dlg).setOnClickListener(view -> dlgExit.dismiss());
        dlgExit.findViewById(R.id.btn_no).setOnClickListener(view -> dlgExit.dismiss());
        dlgExit.findViewById(R.id.btn_yes).setOnClickListener(view -> {
            dlgExit.dismiss();
            mA.finish();
        });
        dlgExit.setOnCancelListener(DialogInterface::dismiss);
        dlgExit.show();
    }

    /**
     * The list shows fileList through a RecordedItemAdapter. Tapping a row loads it. The confirm
     * button switches the list into multi-select and swaps itself for the delete button, which
     * removes every checked record. Cancel and the close icon just dismiss.
     */
    @SuppressLint("ClickableViewAccessibility")
    void showSavedTests(MD10KVx mA, TestSession reportLoader, List<ExtendedRecord> fileList) {


        final Dialog savedTestsDlg = new Dialog(activity);
        savedTestsDlg.requestWindowFeature(Window.FEATURE_NO_TITLE);
        savedTestsDlg.setContentView(R.layout.md10kvx_fgr_manager);
        savedTestsDlg.setCanceledOnTouchOutside(false);

        if (savedTestsDlg.getWindow() != null) {
            WindowManager.LayoutParams wmlp = savedTestsDlg.getWindow().getAttributes();
            wmlp.width = WindowManager.LayoutParams.MATCH_PARENT;
            savedTestsDlg.getWindow().setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
        }

        TextView txTitle = savedTestsDlg.findViewById(R.id.tx_title);
        txTitle.setText(R.string.md_saved_tests);

        ImageButton btClose = savedTestsDlg.findViewById(R.id.btn_close_dlg);
        if (btClose != null)
            btClose.setOnClickListener(view -> savedTestsDlg.dismiss());

        ListView lvFiles = (ListView) savedTestsDlg.findViewById(R.id.listview);

        savedTests = fileList;
        savedTestsAdapter = new RecordedItemAdapter(mA, savedTests);
        lvFiles.setAdapter(savedTestsAdapter);

        // The adapter resolves the tapped position to its record. Only that record's tableName
        // goes to the activity before the dialog closes.
        lvFiles.setOnItemClickListener((parent, view, position, id) -> {
            mA.loadResults(savedTestsAdapter.getRecord(position).tableName);
            savedTestsDlg.dismiss();
        });

        Button btDelete = savedTestsDlg.findViewById(R.id.bt_delete_selected);
        btDelete.setVisibility(View.GONE);

        Button btConfirm = savedTestsDlg.findViewById(R.id.bt_confirm);
        // With no records there is nothing to select, so the press is ignored and the confirm
        // button stays in place.
        btConfirm.setOnClickListener(view -> {
            try {
                if (savedTests == null || savedTests.isEmpty()) return;
                savedTestsAdapter.setSelectionMode(true);
                btConfirm.setVisibility(View.GONE);
                btDelete.setVisibility(View.VISIBLE);

            } catch (Exception e) {
            }
        });

        // Deletion goes ahead only when the adapter's isEclipses returns true. It walks every
        // adapter position and calls deleteRecord with each checked record's tableName. The dialog
        // closes afterwards rather than refreshing the list.
        btDelete.setOnClickListener(view -> {
            if (!savedTestsAdapter.isEclipses()) return;
            int count = savedTestsAdapter.getCount();
            for (int i = 0; i < count; i++) {
                if (savedTestsAdapter.isItemChecked(i))
                    reportLoader.deleteRecord(savedTestsAdapter.getRecord(i).tableName);
            }
            savedTestsDlg.dismiss();
        });

        Button btCancel = savedTestsDlg.findViewById(R.id.bt_cancel);
        btCancel.setOnClickListener(v -> savedTestsDlg.dismiss());
        savedTestsDlg.show();
    }

    /**
     * Fills five spinners and a filter switch from the device state held in
     * DeviceCommand.LegacyCommands. It wires listeners that keep the voltage label and the enabled
     * state of the limit and timer spinners consistent. Save is handed to ApplySettingsListener.
     * With readonly set, the mode, limit and timer controls are locked, and in SVT modes so is the
     * voltage.
     */
    @SuppressLint({"ClickableViewAccessibility", "SetTextI18n"})
    void showSetup(MD10KVx mA, boolean readonly) {

        final Dialog setupDlg = new Dialog(this.activity);
        setupDlg.requestWindowFeature(Window.FEATURE_NO_TITLE);
        setupDlg.setContentView(R.layout.md10kvx_fgr_setup);
        setupDlg.setCanceledOnTouchOutside(false);

        if (setupDlg.getWindow() != null) {
            WindowManager.LayoutParams wmlp = setupDlg.getWindow().getAttributes();
            wmlp.width = WindowManager.LayoutParams.MATCH_PARENT;
            setupDlg.getWindow().setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
        }




        ImageButton btClose = setupDlg.findViewById(R.id.btn_close_dlg);
        if (btClose != null) {
            btClose.setOnClickListener(view -> setupDlg.dismiss());
        }

        final TextView voltageSelected = setupDlg.findViewById(R.id.lb_voltage_set);
        final Switch swtFilter = setupDlg.findViewById(R.id.swt_filter);

        // Position 0 is a normal test, and positions 1 and 2 are the two SVT modes. applySettings
        // sends the position as the test mode unless a timer is chosen.
        final String[] testSVT = {"NORMAL", "SVT:1", "SVT:2"};
        final Spinner spOpmode = setupDlg.findViewById(R.id.sp_opmode);
        ArrayAdapter<String> modeTest;
        modeTest = new ArrayAdapter<String>(mA, android.R.layout.simple_spinner_item, testSVT);
        modeTest.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
        spOpmode.setAdapter(modeTest);


        // The selected position is sent unchanged as the limit index. Position 0 shows the "- - -"
        // placeholder.
        final String[] insLimit = {"- - -", "10 MΩ", "100 MΩ", "1 GΩ", "10 GΩ"};
        final Spinner spLim = setupDlg.findViewById(R.id.sp_lim);
        ArrayAdapter<String> testLIM;
        testLIM = new ArrayAdapter<String>(mA, android.R.layout.simple_spinner_item, insLimit);
        testLIM.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
        spLim.setAdapter(testLIM);


        // Position t above 0 is folded into the mode as t + 2 by applySettings. For example,
        // "03:00" at position 3 becomes mode 5.
        final String[] timeLimit = {"- - -", "00:30", "01:00", "03:00", "10:00", "30:00"};
        ArrayAdapter<String> testTIMER;
        testTIMER = new ArrayAdapter<String>(mA, android.R.layout.simple_spinner_item, timeLimit);
        testTIMER.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
        final Spinner spTimer = setupDlg.findViewById(R.id.sp_timer);
        spTimer.setAdapter(testTIMER);


        // The position equals the kV count, from 0 to 10. applySettings multiplies the position by
        // 1000 and uses the last entry, 10, as the 10000 cap.
        final String[] bpOpts = {"000", "001", "002", "003", "004", "005", "006", "007", "008", "009", "010"};
        ArrayAdapter<String> bp;
        bp = new ArrayAdapter<String>(mA, android.R.layout.simple_spinner_item, bpOpts);
        bp.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
        final Spinner spinner1 = setupDlg.findViewById(R.id.spinner1);
        spinner1.setAdapter(bp);


        // Forty entries in 25 V steps from 000 to 975. These are used whenever the kV spinner is
        // above 0.
        final String[] vltOpts = {"000", "025", "050", "075", "100", "125", "150", "175", "200", "225", "250", "275", "300",
                "325", "350", "375", "400", "425", "450", "475", "500", "525", "550", "575", "600", "625", "650",
                "675", "700", "725", "750", "775", "800", "825", "850", "875", "900", "925", "950", "975"};
        ArrayAdapter<String> vlt;
        vlt = new ArrayAdapter<String>(mA, android.R.layout.simple_spinner_item, vltOpts);
        vlt.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
        final Spinner spinner2 = setupDlg.findViewById(R.id.Spinner01);
        spinner2.setAdapter(vlt);


        // Only the upper twenty entries, 500 to 975. These are used while the kV spinner is at 0,
        // so a setting below 1 kV starts at 500 V.
        final String[] vltOpts2 = {"500", "525", "550", "575", "600", "625", "650", "675", "700", "725", "750", "775", "800",
                "825", "850", "875", "900", "925", "950", "975"};
        ArrayAdapter<String> vlt2;
        vlt2 = new ArrayAdapter<String>(mA, android.R.layout.simple_spinner_item, vltOpts2);
        vlt2.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);

        spOpmode.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {

            @Override
            public void onItemSelected(AdapterView<?> arg0, View arg1,
                                       int arg2, long arg3) {
                // Case 1 sets pos to 1 and deliberately falls through into case 2. Both SVT modes
                // therefore share one branch that reselects their own position, then disables the
                // limit and timer spinners and resets them to "- - -". Only case 0 leaves them
                // editable.
                int pos = 2;
                switch (arg2) {

                    case 0:
                        spLim.setEnabled(true);
                        spTimer.setEnabled(true);
                        break;

                    case 1:
                        pos = 1;
                    case 2:
                        spOpmode.setSelection(pos);
                        spLim.setEnabled(false);
                        spLim.setSelection(0);
                        spTimer.setEnabled(false);
                        spTimer.setSelection(0);
                        break;
                    default:
                        break;
                }
            }

            @Override
            public void onNothingSelected(AdapterView<?> arg0) {
            }
        });


        // This first label uses the spinners' default positions. The kV and volts listeners
        // rewrite it when their selections change.
        voltageSelected.setText(spinner1.getSelectedItem().toString() + "," + spinner2.getSelectedItem().toString() + " V");
        swtFilter.setChecked(DeviceCommand.LegacyCommands.getFilterState() == 1);

        // Decodes the stored value into the kV and volts spinners in three ranges. At 10000 or
        // above, kV goes to its last position and volts to 000. Below 1000, only the 500 to 975
        // list is offered. Otherwise the decimal digits are split into kV and volts.
        int setSVT = DeviceCommand.LegacyCommands.getSelectedSvt();

        if (setSVT >= 10000) {
            spinner1.setSelection((bpOpts.length - 1));
            spinner2.setSelection(0);
        } else if (setSVT < 1000) {
            // deltaVlt is 40 − 20 = 20, the number of entries the short list drops. For example,
            // 750 gives 750 / 25 − 20 = 10, which is "750" in vltOpts2.
            int deltaVlt = (vltOpts.length - vltOpts2.length);
            int nMag = Integer.parseInt("" + setSVT);
            spinner1.setSelection(0);
            spinner2.setAdapter(vlt2);
            spinner2.setSelection(nMag / 25 - deltaVlt);
        } else {

            // A four-digit value splits into its first digit and its last three. For example, 2750
            // gives o1 "2" and o2 "750", so kV goes to position 2 and volts to 750 / 25 = 30,
            // which is "750".
            String smag = "" + setSVT;
            String o1 = "";
            String o2 = "";
            if (smag.length() > 4) {
                o1 = smag.substring(0, 2);
                o2 = smag.substring(2, 5);
            } else {
                o1 = smag.substring(0, 1);
                o2 = smag.substring(1, 4);
            }
            int nMag = Integer.parseInt(o1);
            int nMinor = Integer.parseInt(o2);

            spinner1.setSelection(nMag);
            spinner2.setSelection(nMinor / 25); // 25 V steps
        }

        // Modes 1 and 2 are the SVT modes and lock out the limit and timer spinners. Mode 0 and
        // modes 3 to 7 are normal tests, with modes 3 to 7 selecting timer position mode − 2. This
        // is the inverse of the mode folding in applySettings. Unknown modes leave the spinners as
        // they are.
        int selectedMode = DeviceCommand.LegacyCommands.getSelectedMode();
        switch (selectedMode) {
            case 0:
                spOpmode.setSelection(0);
                spLim.setSelection(0);
                spLim.setEnabled(true);
                spTimer.setSelection(0);
                spTimer.setEnabled(true);

                break;
            case 1:
                spOpmode.setSelection(1);
                spLim.setEnabled(false);
                spLim.setSelection(0);
                spTimer.setEnabled(false);
                spTimer.setSelection(0);

                break;
            case 2:
                spOpmode.setSelection(2);
                spLim.setSelection(0);
                spLim.setEnabled(false);
                spTimer.setSelection(0);

                spTimer.setEnabled(false);
                break;

            // For example, mode 3 shows timer "00:30" at position 1, and applySettings would write
            // it back as 1 + 2 = 3.
            case 3:
                spOpmode.setSelection(0);
                spLim.setSelection(0);
                spLim.setEnabled(true);
                spTimer.setSelection(1);
                spTimer.setEnabled(true);
                break;

            case 4:
                spOpmode.setSelection(0);
                spLim.setSelection(0);
                spLim.setEnabled(true);
                spTimer.setSelection(2);
                spTimer.setEnabled(true);
                break;

            case 5:
                spOpmode.setSelection(0);
                spLim.setSelection(0);
                spLim.setEnabled(true);
                spTimer.setSelection(3);
                spTimer.setEnabled(true);
                break;

            case 6:
                spOpmode.setSelection(0);
                spLim.setSelection(0);
                spLim.setEnabled(true);
                spTimer.setSelection(4);
                spTimer.setEnabled(true);
                break;

            case 7:
                spOpmode.setSelection(0);
                spLim.setSelection(0);
                spLim.setEnabled(true);
                spTimer.setSelection(5);
                spTimer.setEnabled(true);
                break;

            default:
                break;
        }


        // The spinner ends on the stored value itself, which is used directly as a position in
        // insLimit.
        int selectedLimiit = DeviceCommand.LegacyCommands.getSelectedInsulation();
        if (selectedLimiit >
                0) spLim.setSelection(0);
        spLim.setSelection(selectedLimiit);


        // Each change calls markSkipFlag on the activity first. kV 0 swaps in the 500 V and up
        // list and labels volts only. kV 10 forces volts to 000 and locks that spinner, giving
        // 10,000 V. Any other kV restores the full list. Adapters are swapped only when the wrong
        // one is installed.
        spinner1.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {

            @Override
            public void onItemSelected(AdapterView<?> arg0, View arg1,
                                       int arg2, long arg3) {

                mA.markSkipFlag();
                if (arg2 == 0) {
                    spinner2.setEnabled(true);
                    if (spinner2.getAdapter() == vlt) spinner2.setAdapter(vlt2);
                    voltageSelected.setText(spinner2.getSelectedItem().toString() + " V");
                } else if (arg2 == 10) {
                    spinner2.setAdapter(vlt);
                    spinner2.setSelection(0);
                    spinner2.setEnabled(false);
                    voltageSelected.setText(spinner1.getSelectedItem().toString() + "," + spinner2.getSelectedItem().toString() + " V");
                } else {
                    spinner2.setEnabled(true);
                    if (spinner2.getAdapter() == vlt2) spinner2.setAdapter(vlt);
                    voltageSelected.setText(spinner1.getSelectedItem().toString() + "," + spinner2.getSelectedItem().toString() + " V");
                }
            }

            @Override
            public void onNothingSelected(AdapterView<?> arg0) {
            }

        });

        spinner2.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {

            @Override
            public void onItemSelected(AdapterView<?> arg0, View arg1,
                                       int arg2, long arg3) {
                mA.markSkipFlag();
                // kV index 0 shows the volts alone, as the kV spinner's listener does.
                if (spinner1.getSelectedItemPosition() == 0)
                    voltageSelected.setText(spinner2.getSelectedItem().toString() + " V");
                else
                    voltageSelected.setText(spinner1.getSelectedItem().toString() + "," + spinner2.getSelectedItem().toString() + " V");
            }

            @Override
            public void onNothingSelected(AdapterView<?> arg0) {
            }
        });


        // The listener receives this screen together with every widget applySettings reads, plus
        // the dialog so it can be dismissed after the commands are queued.
        Button btSave = setupDlg.findViewById(R.id.bt_save);
        btSave.setOnClickListener(new ApplySettingsListener(this, spinner1, spinner2, bpOpts, spOpmode, spLim, spTimer, swtFilter, mA, setupDlg));

        Button btCancel = setupDlg.findViewById(R.id.bt_cancel);
        btCancel.setOnClickListener(view -> setupDlg.dismiss());

        // Removing the mode listener stops it from re-enabling the limit and timer spinners. In
        // SVT modes the voltage is locked as well; only the kV listener is detached.
        if (readonly) {
            spOpmode.setEnabled(false);
            spLim.setEnabled(false);
            spTimer.setEnabled(false);
            spOpmode.setOnItemSelectedListener(null);

            int opMode = DeviceCommand.LegacyCommands.getSelectedMode();

            if (opMode == 1 || opMode == 2) {
                spinner1.setEnabled(false);
                spinner2.setEnabled(false);
                spinner1.setOnItemSelectedListener(null);
            }
        }

        setupDlg.show();
    }

    /**
     * Builds the target voltage from the two spinners: the kV position × 1000 plus the volts
     * entry, capped at 10 × 1000. The total is then converted to 25 V steps. The timer choice is
     * folded into the mode, the filter is toggled only if it differs, and the setup command is
     * queued. The buttons are then disabled and an updating banner is shown until the activity
     * re-enables them.
     */
    void applySettings(Spinner spinner1, Spinner spinner2, String[] bpOpts, Spinner spOpmode, Spinner spLim, Spinner spTimer,
                       Switch swtFilter, MD10KVx mA, Dialog setupDlg, View view) {
        int mag = spinner1.getSelectedItemPosition();
        mag *= 1000;
        int min = Integer.parseInt(spinner2.getSelectedItem().toString());
        // bpOpts' last entry is "010", so max is 10000. Any combination above it is clamped there.
        int max = Integer.parseInt(bpOpts[bpOpts.length - 1]) * 1000;
        int total = mag + min;
        if (total > max)
            total = max;


        // For example, kV position 2 with "500" gives 2000 + 500 = 2500, which becomes svt 100.
        // The clamped maximum of 10000 becomes 400.
        int svt = total / 25;


        int testMode = spOpmode.getSelectedItemPosition();
        int limitIndex = spLim.getSelectedItemPosition();
        int testTime = spTimer.getSelectedItemPosition();
        // Only a normal test can carry a timer. Timer position t becomes mode t + 2, so positions
        // 1 to 5 become modes 3 to 7, matching the read-back switch in showSetup.
        if (testMode == 0 && testTime > 0) testMode = testTime + 2;


        // filterToggle flips the filter instead of setting it, so it is queued only when the
        // switch and the device state disagree. Sending it unconditionally would invert a filter
        // that was already correct.
        if ((swtFilter.isChecked() ? 1 : 0) != DeviceCommand.LegacyCommands.getFilterState()) {
            mA.queueCommand(DeviceCommand.LegacyCommands.filterToggle());
        }

        // The filter toggle, if any, is queued ahead of the setup write. The buttons stay disabled
        // from here until other code re-enables them.
        mA.queueCommand(DeviceCommand.LegacyCommands.writeSetup(svt, testMode, limitIndex));
        mA.setButtonsEnabled(false);
        showUserMessageText(activity.getResources().getString(R.string.md_updating), R.drawable.chamfer_small_yellow, true);
        setupDlg.dismiss();
    }

    /**
     * Same as showUserMessageRes, but takes text that has already been resolved or built at run
     * time.
     */
    void showUserMessageText(String msg, int bkg, boolean spin) {
        activity.findViewById(R.id.ct_user_message)
                .setBackground(activity.getResources().getDrawable(bkg));
        TextView lb = activity.findViewById(R.id.lb_user_message);
        lb.setText(msg);
        activity.findViewById(R.id.pBar).setVisibility(spin ? View.VISIBLE : View.GONE);
    }

    void setGpsButtonEnabled(boolean enabled) {
        ImageButton keyGPS = activity.findViewById(R.id.bt_gps);
        // 0x33 is 51 of 255, about 20% opacity. This dimmed look is used for every disabled image
        // button on this screen.
        int l = enabled ? 255 : 0x33;
        keyGPS.setEnabled(enabled);
        keyGPS.getDrawable().setAlpha(l);
    }

    /**
     * Save and export are driven from one flag in opposite directions. A report date on the
     * TestSession is also required before export can be enabled.
     */
    void updateSaveButtons(boolean enabled, TestSession reportLoader) {

        ImageButton keySave = activity.findViewById(R.id.button_save);
        int l = enabled ? 255 : 0x33;
        keySave.setEnabled(enabled);
        keySave.getDrawable().setAlpha(l);


        // Export stays disabled while there is no report date
        boolean exportEnabled = !enabled;
        if (reportLoader.getDate().equals(""))
            exportEnabled = false;

        // For example, enabled true dims export. enabled false with a non-empty date makes it
        // active.
        ImageButton keyExport = activity.findViewById(R.id.bt_export);
        l = exportEnabled ? 255 : 0x33;
        keyExport.setEnabled(exportEnabled);
        keyExport.getDrawable().setAlpha(l);
    }

    /**
     * Uses the same overlay mechanics as showTestStopped, with the remote-control-locked texts. It
     * also offers only an OK button that empties the overlay.
     */
    @SuppressLint("ClickableViewAccessibility")
    public void showRemoteLocked() {
        final FrameLayout overlay = activity.findViewById(R.id.md10kvx_overlay);
        final View msgOverlay = View.inflate(activity, R.layout.md10kvx_fgr_msg, null);

        overlay.removeAllViews();
        overlay.addView(msgOverlay);
        overlay.setVisibility(View.VISIBLE);

        RelativeLayout ba = msgOverlay.findViewById(R.id.overlay_base);
        ba.requestDisallowInterceptTouchEvent(true);
        ba.setOnTouchListener((v, event) -> true);

        TextView txTitle = msgOverlay.findViewById(R.id.tx_title);
        txTitle.setText(activity.getResources().getString(R.string.md_remote_control_locked));

        TextView txMsg = msgOverlay.findViewById(R.id.tx_message);
        txMsg.setText(activity.getResources().getString(R.string.md_remote_control_locked_explained));

        Button btConfirm = msgOverlay.findViewById(R.id.bt_confirm);
        btConfirm.setVisibility(View.GONE);

        Button btCancel = msgOverlay.findViewById(R.id.bt_cancel);
        btCancel.setText(activity.getResources().getString(R.string.md_ok));
        btCancel.setOnClickListener(v -> overlay.removeAllViews());
    }

    /**
     * The alpha is set after the image is replaced. Setting it first would dim the old drawable
     * and leave the new one at full opacity.
     */
    public void setIconButton(int id, int icon, boolean enabled) {
        ImageButton keyGPS = activity.findViewById(id);
        keyGPS.setImageResource(icon);
        int l = enabled ? 255 : 0x33;
        keyGPS.setEnabled(enabled);
        keyGPS.getDrawable().setAlpha(l);

    }

    /**
     * The cancel button is hidden, so the only way to close this overlay is the sync button.
     */
    @SuppressLint("ClickableViewAccessibility")
    void showConfigChanged(MD10KVx mA) {
        final FrameLayout overlay = activity.findViewById(R.id.md10kvx_overlay);
        final View msgOverlay = View.inflate(activity, R.layout.md10kvx_fgr_msg, null);

        overlay.removeAllViews();
        overlay.addView(msgOverlay);
        overlay.setVisibility(View.VISIBLE);

        RelativeLayout ba = msgOverlay.findViewById(R.id.overlay_base);
        ba.requestDisallowInterceptTouchEvent(true);
        ba.setOnTouchListener((v, event) -> true);

        TextView txTitle = msgOverlay.findViewById(R.id.tx_title);
        txTitle.setText(activity.getResources().getString(R.string.md_configurations_changed));

        TextView txMsg = msgOverlay.findViewById(R.id.tx_message);
        txMsg.setText(activity.getResources().getString(R.string.md_configurations_changed_explained));

        Button btConfirm = msgOverlay.findViewById(R.id.bt_confirm);
        btConfirm.setText(activity.getResources().getString(R.string.md_sync_configurations));
        // Queues a readSetup command on the activity, then removes the panel. The settings
        // themselves are refreshed by whatever handles that command's reply.
        btConfirm.setOnClickListener(v -> {
            mA.queueCommand(DeviceCommand.LegacyCommands.readSetup());
            overlay.removeAllViews();
        });

        Button btCancel = msgOverlay.findViewById(R.id.bt_cancel);
        btCancel.setVisibility(View.GONE);
    }

    /**
     * Same dimming scheme as setGpsButtonEnabled, applied to the manager button.
     */
    void setManagerButtonEnabled(boolean enabled) {
        ImageButton keyLoad = activity.findViewById(R.id.button_manager);
        int l = enabled ? 255 : 0x33;
        keyLoad.setEnabled(enabled);
        keyLoad.getDrawable().setAlpha(l);
    }

    ResultViews getResultViews() {
        return resultViews;
    }

    /**
     * Same dimming scheme, applied to the record button.
     */
    void setRecordButtonEnabled(boolean enabled) {
        ImageButton keyRec = activity.findViewById(R.id.bt_record);
        int l = enabled ? 255 : 0x33;
        keyRec.setEnabled(enabled);
        keyRec.getDrawable().setAlpha(l);
    }

    /**
     * Same dimming scheme, applied to the picture button.
     */
    void setPictureButtonEnabled(boolean enabled) {
        ImageButton keyGPS = activity.findViewById(R.id.bt_picture);
        int l = enabled ? 255 : 0x33;
        keyGPS.setEnabled(enabled);
        keyGPS.getDrawable().setAlpha(l);
    }

    /**
     * Holds references to the main screen's result and setup labels, looked up once. Callers set
     * and read plain strings through it. "- - -" is the placeholder for any empty value.
     */
    public class ResultViews {
        private Activity activity;

        private TextView testNumber;
        private TextView timeElapsed;
        private TextView resistance;
        private TextView voltage;
        private TextView current;
        private TextView definedVoltage;
        private TextView limit;
        private TextView timer;
        private TextView svt;

        private TextView capacitanceResult;
        private TextView piResult;
        private TextView svtResult;
        private TextView daiResult;
        private TextView model;

        /**
         * findViewById runs here only once, so the activity's content view must already contain
         * these ids. Otherwise the fields stay null and later setters fail.
         */
        ResultViews(Activity context) {
            this.activity = context;

            testNumber = this.activity.findViewById(R.id.lb_test_number);
            timeElapsed = this.activity.findViewById(R.id.lb_time_elapsed);
            resistance = this.activity.findViewById(R.id.lb_resistance);
            voltage = this.activity.findViewById(R.id.lb_voltage);
            current = this.activity.findViewById(R.id.lb_current);

            definedVoltage = this.activity.findViewById(R.id.lb_defined_voltage);
            limit = this.activity.findViewById(R.id.lb_lim);
            timer = this.activity.findViewById(R.id.lb_timer);
            svt = this.activity.findViewById(R.id.lb_svt);

            capacitanceResult = this.activity.findViewById(R.id.lb_result_capacitance);
            piResult = this.activity.findViewById(R.id.lb_result_pi);
            svtResult = this.activity.findViewById(R.id.lb_result_svt);
            daiResult = this.activity.findViewById(R.id.lb_result_dai);

            model = this.activity.findViewById(R.id.lb_model);


            View small = this.activity.findViewById(R.id.container_resistance);
            int height = small.getHeight();
        }

        /**
         * Blanks the live readings and computed results but keeps the setup labels: defined
         * voltage, limit, timer, svt and model.
         */
        public void clearResults() {
            testNumber.setText("- - -");
            timeElapsed.setText("- - -");
            resistance.setText("- - -");
            voltage.setText("- - -");
            current.setText("- - -");

            capacitanceResult.setText("- - -");
            piResult.setText("- - -");
            svtResult.setText("- - -");
            daiResult.setText("- - -");
        }

        public void setModel(String value) {
            model.setText(value);
        }

        /**
         * Runs clearResults and then blanks the four setup labels too. The model label is the only
         * one left unchanged.
         */
        void resetAll() {
            clearResults();
            definedVoltage.setText("- - -");
            limit.setText("- - -");
            timer.setText("- - -");
            svt.setText("- - -");
        }

        public void setTestNumber(String value) {
            testNumber.setText(value);
        }

        /**
         * Prefixing "" converts the label's CharSequence to a String. The same pattern is used by
         * every getter here.
         */
        public String getModel() {
            return "" + model.getText();
        }

        void setTimeElapsed(String value) {
            timeElapsed.setText(value);
        }

        public String getTestNumber() {
            return "" + testNumber.getText();
        }

        public void setCurrent(String value) {
            current.setText(value);
        }

        String getCapacitance() {
            return "" + capacitanceResult.getText();
        }

        public void setResistance(String value) {
            resistance.setText(value);
        }

        public String getPiResult() {
            return "" + piResult.getText();
        }

        public void setVoltage(String value) {
            voltage.setText(value);
        }

        public String getDaiResult() {
            return "" + daiResult.getText();
        }

        void setCapacitance(String value) {
            capacitanceResult.setText(value);
        }

        public String getSvtResult() {
            return "" + svtResult.getText();
        }

        public void setPiResult(String value) {
            piResult.setText(value);
        }

        public void setDaiResult(String value) {
            daiResult.setText(value);
        }

        public void setSvtResult(String value) {
            svtResult.setText(value);
        }

        void setLimit(String value) {
            limit.setText(value);
        }

        void setDefinedVoltage(String value) {
            definedVoltage.setText(value);
        }

        void setTimer(String value) {
            timer.setText(value);
        }

        void setSvt(String value) {
            svt.setText(value);
        }
    }
}
