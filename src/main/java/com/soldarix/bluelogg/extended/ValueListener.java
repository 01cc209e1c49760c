/*
 * Callback that receives a value set through a dialog, with its key.
 */
package com.soldarix.bluelogg.extended;

public interface ValueListener {
    void onValueSet(int key, Object value);
}
