/*
 * Updates a label's text, text with tooltip, image or foreground color when execute runs. Each
 * constructor fills its own fields and leaves the rest null. execute returns early for a null or
 * disposed label, then applies whichever values are non-null in the order text, color, image,
 * tooltip.
 */
package com.dalvinia.swt.async;

import com.webperfcenter.util.Debug;
import com.webperfcenter.util.DebugProperties;

import org.eclipse.swt.graphics.Color;
import org.eclipse.swt.graphics.Image;
import org.eclipse.swt.widgets.Label;

public class LabelUpdate implements AsyncUpdateTarget
{

    /**
     * Text is kept as a CharSequence and turned into a String only in execute. A mutable sequence
     * such as a StringBuilder therefore shows its content at execute time, not at construction.
     */
    public LabelUpdate(Label label, CharSequence text)
    {
        _label = label;
        _text = text;
    }

    /**
     * Example: new LabelUpdate(label, "Done", "Saved") sets the text to Done and the tooltip to
     * Saved, and leaves the image and color as they were.
     */
    public LabelUpdate(Label label, CharSequence text, String tooltip)
    {
        _label = label;
        _text = text;
        _tooltip = tooltip;
    }

    public LabelUpdate(Label label, Image image)
    {
        _label = label;
        _image = image;
    }

    public LabelUpdate(Label label, Color color)
    {
        _label = label;
        _color = color;
    }

    public void execute()
    {
        if (_label == null)
        {
            return;
        }

        if (_label.isDisposed())
        {
            return;
        }

        if (_text != null)
        {
            _label.setText(_text.toString());

            if (_debug_updater)
                Debug.log
                        .out("AsyncUpdater.processUpdate() - Updated label text: "
                                + _text);
        }

        if (_color != null)
        {
            _label.setForeground(_color);

            if (_debug_updater)
                Debug.log
                        .out("AsyncUpdater.processUpdate() - Updated label color");
        }

        if (_image != null)
        {
            _label.setImage(_image);

            if (_debug_updater)
                Debug.log
                        .out("AsyncUpdater.processUpdate() - Updated label image");
        }

        if (_tooltip != null)
        {
            _label.setToolTipText(_tooltip);

            if (_debug_updater)
                Debug.log
                        .out("AsyncUpdater.processUpdate() - Updated label tooltip: "
                                + _tooltip);
        }
    }
    
    private Label _label;
    private CharSequence _text;
    private Image _image;
    private Color _color;
    private String _tooltip;

    /**
     * Shared debug switch from the "AsyncUpdater.updates" property; when true, every applied
     * change is logged.
     */
    public static boolean _debug_updater = DebugProperties.getDebugState("AsyncUpdater.updates");

}
