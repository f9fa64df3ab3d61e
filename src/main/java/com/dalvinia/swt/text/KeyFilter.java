package com.dalvinia.swt.text;

import org.eclipse.swt.events.KeyEvent;

/**
 * Rejects certain keys being typed.
 * 
 */
public interface KeyFilter {

    /**
     * Called for each keystroke.
     * 
     * Set event.doit to FALSE to reject a keystroke.
     * 
     * @see com.dalvinia.swt.text.AlphaKeyFilter
     */
    public void keystroke(KeyEvent event);

}
