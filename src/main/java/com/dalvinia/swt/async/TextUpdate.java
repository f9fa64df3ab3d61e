/*
 * Defers setting the text of a Text field, a Button or a StyledText, with optional appending for
 * Text and scroll-to-end for StyledText. Each constructor stores one target widget, and execute
 * checks the targets in the order Text, Button, StyledText. The update is skipped if the chosen
 * widget is disposed. When the shared debug flag is on, each applied update is logged with its
 * text.
 */
package com.dalvinia.swt.async;

import com.webperfcenter.util.Debug;
import com.webperfcenter.util.DebugProperties;

import org.eclipse.swt.custom.StyledText;
import org.eclipse.swt.widgets.Button;
import org.eclipse.swt.widgets.Text;

public class TextUpdate implements AsyncUpdateTarget
{
    public TextUpdate(Text text_control, String text)
    {
        _text_control = text_control;
        _text = text;
    }

    public TextUpdate(Button button, String text)
    {
        _button = button;
        _text = text;
    }
    
    public TextUpdate(Text text_control, String text, boolean append)
    {
        _text_control = text_control;
        _text = text;
        _append = append;
    }

    public TextUpdate(StyledText text_control, String text)
    {
        _styled_text_control = text_control;
        _text = text;
    }

    public TextUpdate(StyledText text_control, String text, boolean scroll)
    {
        _styled_text_control = text_control;
        _text = text;
        _scroll = scroll;
    }

    public void execute()
    {
        if (_text_control != null)
        {
            if (_text_control.isDisposed()) return;
            
            // Appending keeps the existing content, so "ab" plus "c" gives "abc", while setText
            // replaces it with just "c".
            if (_append)
            {
                _text_control.append(_text);
            }
            else
            {
                _text_control.setText(_text);
            }
            
            if (_debug_updater)
            {
                Debug.log.out("TextUpdate.execute() - Updated text with: " + _text);
            }            
        }
        else
        if (_button != null)
        {
            if (_button.isDisposed()) return;
            
            _button.setText(_text);
            
            if (_debug_updater)
            {
                Debug.log.out("TextUpdate.execute() - Updated button text with: " + _text);
            }            
        }
        else
        if (_styled_text_control != null)
        {
            if (_styled_text_control.isDisposed()) return;
            
            _styled_text_control.setText(_text);
            
            // Putting the caret at the character count, for example offset 120 for 120 characters,
            // and then showing the selection scrolls the view to the end of the text.
            if (_scroll)
            {
                _styled_text_control.setCaretOffset(_styled_text_control.getCharCount());
                _styled_text_control.showSelection();
            }
            
            if (_debug_updater)
            {
                Debug.log.out("TextUpdate.execute() - Updated text with: " + _text);
            }            
        }          
    }    
    
    private Text _text_control;
    private Button _button;
    private StyledText _styled_text_control;
    private String _text;
    private boolean _append = false;
    private boolean _scroll = false;

    /**
     * Set once when the class is initialized, from the AsyncUpdater.updates debug state; because
     * it is public and static, changing it affects every TextUpdate.
     */
    public static boolean _debug_updater = DebugProperties.getDebugState("AsyncUpdater.updates");
}
