/*
 * Click handler that captures a controller, a list view and three buttons at construction. On
 * every click it forwards them, with the clicked view, to the static
 * Dt70kvController.onCloseFileSelection, which holds the logic.
 */
package com.soldarix.bluelogg.chart;

import android.view.View;
import android.widget.Button;
import android.widget.ListView;

public final class CloseFileSelectionListener implements View.OnClickListener {
    private final Dt70kvController controller;
    private final ListView listView;
    private final Button firstButton;
    private final Button secondButton;
    private final Button thirdButton;

    /**
     * Argument order matters: button, button2 and button3 become the first, second and third
     * buttons in the forwarded call.
     */
    public CloseFileSelectionListener(Dt70kvController dt70kvController, ListView listView, Button button, Button button2, Button button3) {
        this.controller = dt70kvController;
        this.listView = listView;
        this.firstButton = button;
        this.secondButton = button2;
        this.thirdButton = button3;
    }

    @Override
    public final void onClick(View view) {
        Dt70kvController.onCloseFileSelection(this.controller, this.listView, this.firstButton, this.secondButton, this.thirdButton, view);
    }
}
