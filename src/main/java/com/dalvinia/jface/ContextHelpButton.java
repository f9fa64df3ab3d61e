/*
 * Image hyperlink that shows a help icon and, when clicked, opens workbench help for the context
 * id given at construction. It listens to its own hyperlink events, and only activation does
 * anything.
 */
package com.dalvinia.jface;

import com.dalvinia.swt.WPImageCache;

import org.eclipse.swt.SWT;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.ui.forms.events.HyperlinkEvent;
import org.eclipse.ui.forms.events.IHyperlinkListener;
import org.eclipse.ui.forms.widgets.ImageHyperlink;
import org.eclipse.ui.internal.help.WorkbenchHelpSystem;

/**
 *  Simple class that consists of a help button.
 */
public class ContextHelpButton
    extends ImageHyperlink
    implements IHyperlinkListener
{
    public ContextHelpButton( Composite composite, String help_id )
    {
        super( composite, SWT.NONE );

        setImage( WPImageCache.getInstance().getImage( "help.gif" ) ); //$NON-NLS-1$


        addHyperlinkListener(this);

        _help_id = help_id;
    }

    private String _help_id;

    /**
     * Hover enter and exit need no response; these methods exist only to satisfy the listener
     * interface.
     */
    public void linkExited(HyperlinkEvent hyperlinkEvent)
    {
    }

    public void linkEntered(HyperlinkEvent hyperlinkEvent)
    {
    }

    public void linkActivated(HyperlinkEvent hyperlinkEvent)
    {
        WorkbenchHelpSystem.getInstance().displayHelp( _help_id );
    }
}
