/*
 * Defers one change to a toolbar item: its text, its image or its enabled state, chosen by
 * constructor. execute returns at once if the item is disposed. It then applies each field that
 * was set, logging each change when the debug flag is on.
 */
package com.dalvinia.swt.async;

import com.webperfcenter.util.Debug;
import com.webperfcenter.util.DebugProperties;

import org.eclipse.swt.graphics.Image;
import org.eclipse.swt.widgets.ToolItem;

public class ToolItemUpdate implements AsyncUpdateTarget
{
    public ToolItemUpdate(ToolItem button, String text)
    {
        _item = button;
        _text = text;
    }

    public ToolItemUpdate(ToolItem button, Image image)
    {
        _item = button;
        _image = image;
    }

    public ToolItemUpdate(ToolItem button, boolean enabled)
    {
        _item = button;
        _enabled = enabled;
    }

    public void execute()
    {
        if (_item.isDisposed()) return;
        
        if (_text != null)
        {
            _item.setText(_text);
            
            if (_debug_updater)
            {
                Debug.log.out("AsyncUpdater.processUpdate() - Updated toolitem with: " + _text);
            }            
        }

        if (_image != null)
        {
            _item.setImage(_image);
            
            if (_debug_updater)
            {
                Debug.log.out("AsyncUpdater.processUpdate() - Updated toolitem with new image.");
            }         
        }       
        
        // _enabled is a Boolean rather than a boolean so that null can mean no state change was
        // asked for; the text and image constructors leave it null and so never touch the enabled
        // state.
        if (_enabled != null)
        {
            _item.setEnabled(_enabled.booleanValue());
            
            if (_debug_updater)
            {
                Debug.log.out("AsyncUpdater.processUpdate() - Updated toolitem state.");
            }
        }
    }

    private ToolItem _item;
    private String _text = null;
    private Image _image = null;
    private Boolean _enabled;
    /**
     * Set once at class initialization and shared by all instances.
     */
    public static boolean _debug_updater = DebugProperties.getDebugState("AsyncUpdater.updates");         
}
