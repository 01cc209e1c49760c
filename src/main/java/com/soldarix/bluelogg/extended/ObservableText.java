package com.soldarix.bluelogg.extended;

import java.util.Observable;

/**
 * Observable text with a label id; observers are notified when it changes
 */
public class ObservableText extends Observable {
    public final int labelId;
    private String text;

    public ObservableText(int labelId, String text) {
        this.labelId = labelId;
        this.text = text;
    }

    /**
     * Observers are notified only when the text actually changes.
     */
    public void setText(String text) {
        // The current text must not be null here; a new null text counts as a change.
        if (!this.text.equals(text)) {
            setTextAlways(text);
        }
    }

    public String getText() {
        return text;
    }

    /**
     * Notifies observers even if the text is unchanged.
     */
    public void setTextAlways(String text) {
        this.text = text;
        // Without setChanged, notifyObservers notifies no one.
        setChanged();
        notifyObservers();
    }
}
