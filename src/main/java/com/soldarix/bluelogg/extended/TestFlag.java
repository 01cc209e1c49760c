package com.soldarix.bluelogg.extended;

import java.util.Observable;

/**
 * Observable flag with an index; observers are notified when it changes
 */
public class TestFlag extends Observable {
    public final int index;
    private boolean enabled;
    public TestFlag(int i, boolean e){
        index = i;
        enabled = e;
    }

    /**
     * Observers are notified only when the value actually changes.
     */
    public void setEnabled(boolean enabled) {
        if(this.enabled != enabled) {
            this.enabled = enabled;
            setChanged();
            notifyObservers();
        }
    }

    public boolean isEnabled() {
        return enabled;
    }

    /**
     * Sets the value without notifying observers.
     */
    public void setSilently(boolean e) {
        this.enabled = e;
    }

    /**
     * Notifies observers even if the value is unchanged.
     */
    public void forceEnabled(boolean e) {
        this.enabled = e;
        setChanged();
        notifyObservers();
    }
}
