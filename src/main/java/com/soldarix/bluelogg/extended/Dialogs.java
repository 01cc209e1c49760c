/*
 * Builds the app's modal dialogs from one shared yes/no layout. Each factory creates a dialog with
 * no title bar, a transparent window background and touch-outside cancel turned off, then sets its
 * title, icon and message. Button clicks go to small static handlers that dismiss the dialog and,
 * for the confirming button, finish the activity or call closeApp on the owner. The Bluetooth
 * dialog goes through createBaseDialog and hides the No and X buttons so only OK remains, while
 * both exit dialogs repeat that setup inline for Main or EM4058. Nothing is shown here; callers
 * call show on the returned dialog.
 */
package com.soldarix.bluelogg.extended;

import android.app.Activity;
import android.app.Dialog;
import android.content.DialogInterface;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.view.View;
import android.view.Window;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.TextView;

import com.soldarix.bluelogg.Main;
import com.soldarix.bluelogg.em4058.EM4058;
import com.sourcetronic.remote.R;

public class Dialogs {

    /**
     * OK dialog, touch outside disabled.
     * Pressing OK dismisses the dialog and finishes the activity.
     */
    public static Dialog createBluetoothNotFoundDialog(Activity activity) {

        // The dialog_yes_no layout must contain dlg_title, dlg_icon, message, btn_yes, btn_no and
        // btn_close_dlg, because every findViewById result is used without a null check.
        Dialog dialog = createBaseDialog(activity, R.layout.dialog_yes_no, R.drawable.ic_bluetooth_error, R.string.bluetooth_not_found);

        TextView msg = dialog.findViewById(R.id.message);
        msg.setText(R.string.bluetooth_not_found_dlg);

        // GONE removes these views from the layout pass, so the yes button, relabelled OK, is the
        // only action left.
        dialog.findViewById(R.id.btn_no).setVisibility(View.GONE);
        dialog.findViewById(R.id.btn_close_dlg).setVisibility(View.GONE);

        Button btn = dialog.findViewById(R.id.btn_yes);
        btn.setText(R.string.ok);

        // OK first dismisses the dialog, then finishes the activity that owns it.
        btn.setOnClickListener(c -> dismissAndFinish(dialog, activity, c));

        return dialog;
    }

    /**
     * dialog is a layout resource id, icon a drawable id and dlg_title a string id; all three must
     * be resource ids, not raw values.
     */
    private static Dialog createBaseDialog(Activity activity, int dialog, int icon, int dlg_title) {
        Dialog dlg = new Dialog(activity);
        // Android requires requestWindowFeature before setContentView, so this order must be kept.
        dlg.requestWindowFeature(Window.FEATURE_NO_TITLE);
        dlg.setContentView(dialog);
        dlg.setCanceledOnTouchOutside(false);

        // getWindow can return null, so the background is only replaced when a window exists.
        if (dlg.getWindow() != null) {
            dlg.getWindow().setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
        }

        //Title
        TextView title = dlg.findViewById(R.id.dlg_title);
        title.setText(dlg_title);

        //Icon
        ImageView img = dlg.findViewById(R.id.dlg_icon);
        img.setImageResource(icon);

        // A back-key cancel reaches dismissDialog; only dialogs built here get this listener, and
        // the two exit dialogs keep the default cancel handling.
        dlg.setOnCancelListener(d -> dismissDialog(dlg, d));

        return dlg;
    }

    /**
     * Yes/No dialog, touch outside disabled.
     * Yes dismisses the dialog and closes the app;
     * No and X only dismiss the dialog.
     */
    public static Dialog createExitDialog(Main main) {
        // Same setup as createBaseDialog, written inline; touch-outside cancel is set before the
        // content view here, which makes no difference.
        Dialog dialog = new Dialog(main);
        dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
        dialog.setCanceledOnTouchOutside(false);
        dialog.setContentView(R.layout.dialog_yes_no);
        if (dialog.getWindow() != null) {
            dialog.getWindow().setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
        }

        //Title
        TextView title = dialog.findViewById(R.id.dlg_title);
        title.setText(R.string.closing_app);

        //Icon
        ImageView img = dialog.findViewById(R.id.dlg_icon);
        img.setImageResource(R.drawable.ic_exit);

        //Message
        TextView message = dialog.findViewById(R.id.message);
        message.setText(R.string.closing_app_message);

        View btnNo = dialog.findViewById(R.id.btn_no);
        // No and X both only dismiss, so the activity keeps running.
        btnNo.setOnClickListener(c -> dismissByNoButtonMain(dialog, c));

        //Close dialog button
        View btnX = dialog.findViewById(R.id.btn_close_dlg);
        btnX.setOnClickListener(c -> dismissByCloseButtonMain(dialog, c));

        //Yes
        View btn = dialog.findViewById(R.id.btn_yes);
        // Yes dismisses the dialog before main.closeApp runs.
        btn.setOnClickListener(c -> dismissAndExitApp(dialog, main, c));

        return dialog;
    }

    /**
     * Yes/No dialog, touch outside disabled.
     * Yes dismisses the dialog and closes the app;
     * No and X only dismiss the dialog.
     */
    public static Dialog createExitDialog(EM4058 em) {

        Dialog dialog = new Dialog(em);
        dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
        dialog.setCanceledOnTouchOutside(false);
        dialog.setContentView(R.layout.dialog_yes_no);
        if (dialog.getWindow() != null) {
            dialog.getWindow().setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
        }

        //Title
        TextView title = dialog.findViewById(R.id.dlg_title);
        title.setText(R.string.closing_app);

        //Icon
        ImageView img = dialog.findViewById(R.id.dlg_icon);
        img.setImageResource(R.drawable.ic_exit);

        //Message
        TextView message = dialog.findViewById(R.id.message);
        message.setText(R.string.closing_app_message);

        //Close dialog button
        View btnX = dialog.findViewById(R.id.btn_close_dlg);
        btnX.setOnClickListener(c -> dismissByCloseButton(dialog, c));

        View btnNo = dialog.findViewById(R.id.btn_no);
        btnNo.setOnClickListener(c -> dismissByNoButton(dialog, c));

        //Yes
        View btn = dialog.findViewById(R.id.btn_yes);
        // For EM4058, Yes likewise dismisses the dialog and then calls em.closeApp.
        btn.setOnClickListener(c -> dismissAndShutdown(dialog, em, c));

        return dialog;
    }

    private static void dismissDialog(Dialog dialog, DialogInterface dlgInterface) {
        dialog.dismiss();
    }

    private static void dismissAndFinish(Dialog dlg, Activity activity, View c) {
        dlg.dismiss();
        activity.finish();
    }


    /**
     * This handler and the other No or X handlers do the same thing, so any one of them can change
     * without affecting the others.
     */
    private static void dismissByNoButtonMain(Dialog dlg, View c) {
        dlg.dismiss();
    }

    private static void dismissByCloseButtonMain(Dialog dlg, View c) {
        dlg.dismiss();
    }

    private static void dismissAndExitApp(Dialog dlg, Main main, View c) {
        dlg.dismiss();
        main.closeApp();
    }

    private static void dismissByNoButton(Dialog dlg, View c) {
        dlg.dismiss();
    }

    private static void dismissAndShutdown(Dialog dlg, EM4058 em, View c) {
        dlg.dismiss();
        em.closeApp();
    }

    private static void dismissByCloseButton(Dialog dlg, View c) {
        dlg.dismiss();
    }
}
