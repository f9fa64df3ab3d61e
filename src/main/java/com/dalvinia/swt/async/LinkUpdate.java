/*
 * Sets the text of an SWT Link when execute runs, and skips a disposed link.
 */
package com.dalvinia.swt.async;

import org.eclipse.swt.widgets.Link;

public class LinkUpdate implements AsyncUpdateTarget
{

    public LinkUpdate(Link link, String text)
    {
        _link = link;
        _text = text;
    }

    public void execute()
    {
        if (_link.isDisposed())
            return;
        
        _link.setText(_text);
    }

    private final Link _link;
    private final String _text;
}
