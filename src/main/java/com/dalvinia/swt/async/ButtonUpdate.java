/*
 * Sets a button's text or image when execute runs, and skips the work if the button is already
 * disposed. Each constructor fills one of the two values and leaves the other null, and execute
 * applies only the non-null one.
 */
package com.dalvinia.swt.async;

import com.webperfcenter.util.Debug;
import com.webperfcenter.util.DebugProperties;

import org.eclipse.swt.graphics.Image;
import org.eclipse.swt.widgets.Button;

public class ButtonUpdate implements AsyncUpdateTarget
{

    public ButtonUpdate(Button button, String text)
    {
        _button = button;
        _text = text;
    }

    public ButtonUpdate(Button button, Image image)
    {
        _button = button;
        _image = image;
    }

    public void execute()
    {
        if (_button.isDisposed())
            return;

        if (_text != null)
        {
            _button.setText(_text);

            if (_debug_updater)
                Debug.log
                        .out("AsyncUpdater.processUpdate() - Updated button with: "
                                + _text);
        }

        if (_image != null)
        {
            _button.setImage(_image);

            if (_debug_updater)
                Debug.log
                        .out("AsyncUpdater.processUpdate() - Updated button with new image.");
        }
    }

    private Button _button;
    private String _text = null;
    private Image _image = null;
    
    /**
     * Shared debug switch, read once from the "AsyncUpdater.updates" property when the class
     * loads; when true, each applied change is logged.
     */
    public static boolean _debug_updater = DebugProperties.getDebugState("AsyncUpdater.updates");
}
