package com.dalvinia.swt.text;

import org.eclipse.swt.events.KeyEvent;

/**
 * Only allows letters and spaces to be typed into a text control.
 * 
 */
public class AlphaKeyFilter implements KeyFilter {
    
    public void keystroke(KeyEvent event) {
        // Control characters pass untouched, so Backspace, Delete, Tab and Enter still work. Keys
        // with no character, such as arrows, report 0, which also passes.
        if (Character.isISOControl(event.character)) {
            return;
        }
        if (!Character.isLetter(event.character) && (event.character != ' ')) {
          event.doit = false;
        }
    }

}
