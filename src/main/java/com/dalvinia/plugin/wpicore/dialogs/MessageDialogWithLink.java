/*
 * Extends the JFace message dialog with one extra control. createCustomArea, which MessageDialog
 * calls while it builds the dialog, adds a Link whose whole text is a single anchor, and selecting
 * that link hands the stored address to PortalActions.openURL. The link text and address are fixed
 * at construction and used only when the area is built or the link is clicked.
 */
package com.dalvinia.plugin.wpicore.dialogs;

import com.dalvinia.plugin.wpicore.portal.PortalActions;

import org.eclipse.jface.dialogs.MessageDialog;
import org.eclipse.swt.SWT;
import org.eclipse.swt.events.SelectionAdapter;
import org.eclipse.swt.events.SelectionEvent;
import org.eclipse.swt.graphics.Image;
import org.eclipse.swt.layout.GridData;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Control;
import org.eclipse.swt.widgets.Link;
import org.eclipse.swt.widgets.Shell;

/**
 * A message dialog with a link below the message; a click on the link opens its address in the
 * browser.
 */
public class MessageDialogWithLink extends MessageDialog
{
	public MessageDialogWithLink(Shell shell, String title, Image image, String message, int type, String[] labels, int default_index, String link_text, String url)
	{
		super(shell, title, image, message, type, labels, default_index);
		_link_text = link_text;
		_url = url;
	}

	@Override
	protected Control createCustomArea(Composite parent)
	{
		Link link = new Link(parent, SWT.NONE);
		// The text is wrapped in one anchor element so the whole label is the clickable part;
		// characters in _link_text go into the Link markup as they are.
		link.setText("<a>" + _link_text + "</a>");
		link.setLayoutData(new GridData(SWT.FILL, SWT.CENTER, true, false));
		link.addSelectionListener(new SelectionAdapter()
		{
			@Override
			public void widgetSelected(SelectionEvent e)
			{
				PortalActions.openURL(_url);
			}
		});
		return link;
	}

	private final String _link_text;
	private final String _url;
}
