package com.soldarix.bluelogg.extended;

import java.util.Observable;

/**
 * Observable status text (a string resource id) with an id; observers are notified on every
 * message, even a repeated one. Screens call it under two sets of names: id/setMessage/getMessage
 * and tag/show/getCode.
 */
public class StatusMessage extends Observable {
    public final int id;
    /**
     * Always equal to id; both names stay final.
     */
    public final int tag;
    private int message;

    public StatusMessage(int id, int message) {
        this.id = id;
        this.tag = id;
        this.message = message;
    }

    public void setMessage(int message) {
        this.message = message;
        // Set on every call, so a repeated message notifies too.
        setChanged();
        notifyObservers();
    }

    public void show(int message) {
        setMessage(message);
    }

    public int getMessage() {
        return message;
    }

    public int getCode() {
        return message;
    }
}
