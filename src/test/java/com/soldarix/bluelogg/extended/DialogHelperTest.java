/*
 * Robolectric test of DialogHelper's number button for a limit held as text with a unit. The
 * button opens a dialog filled from the target's text. Saving multiplies the number by the chosen
 * unit and checks it against the bound minimum and maximum. Only a value inside them is written to
 * the target, and only then does the dialog close.
 */
package com.soldarix.bluelogg.extended;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.app.Dialog;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.Spinner;
import android.widget.TextView;

import androidx.fragment.app.FragmentActivity;

import com.sourcetronic.remote.R;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;

/** MDxxKVR limit input: value and unit from the dialog, checked against the range. */
@RunWith(RobolectricTestRunner.class)
public class DialogHelperTest {

    @Test
    public void resistanceLimitIsScaledByTheChosenUnitAndRangeChecked() {
        FragmentActivity activity = Robolectric.setupActivity(FragmentActivity.class);
        // The listener does nothing; only the target text is checked.
        DialogHelper helper = new DialogHelper(activity, (key, value) -> { });
        TextView target = new TextView(activity);
        target.setText("5 MΩ");
        ImageButton button = new ImageButton(activity);
        // The bounds are 1,000,000 and 1,000,000,000,000 ohms.
        helper.bindNumberButton(button, target, 1000000.0, 1000000000000.0);

        button.performClick();
        Dialog dialog = ShadowDialog.getLatestDialog();
        Spinner unit = dialog.findViewById(R.id.spManualLimUnity);
        EditText number = dialog.findViewById(R.id.et_number);
        // The unit positions are kΩ, MΩ and GΩ, so "5 MΩ" fills position 1 and the number 5.
        assertEquals(1, unit.getSelectedItemPosition());
        assertEquals("5", number.getText().toString());
        TextView warning = dialog.findViewById(R.id.tv_warning);
        // The range text's first colour is kept so the warning colour can be detected later.
        int rangeColour = warning.getCurrentTextColor();

        // 2 kΩ is under the 1 MΩ minimum: the range turns to the warning colour, nothing is set.
        number.setText("2");
        unit.setSelection(0);
        dialog.findViewById(R.id.bt_save).performClick();
        assertTrue(dialog.isShowing());
        assertTrue(warning.getCurrentTextColor() != rangeColour);
        assertEquals("5 MΩ", target.getText().toString());

        // a number too long for an int is refused the same way
        number.setText("3000000000");
        // 3000000000 is above the int maximum of 2147483647, so the dialog stays open and the
        // target is unchanged.
        dialog.findViewById(R.id.bt_save).performClick();
        assertTrue(dialog.isShowing());
        assertEquals("5 MΩ", target.getText().toString());

        // 20 at GΩ is 20,000,000,000 ohms, inside the bounds, so it is written as "20 GΩ" and the
        // dialog closes.
        number.setText("20");
        unit.setSelection(2);
        dialog.findViewById(R.id.bt_save).performClick();
        assertFalse(dialog.isShowing());
        assertEquals("20 GΩ", target.getText().toString());
    }
}
