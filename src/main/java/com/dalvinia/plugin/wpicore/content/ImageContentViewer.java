/*
 * Shows a transaction's response body as an image inside a scrolling area. createContent must run
 * before showContent, because each shown image gets a fresh Label placed in that scrolled body.
 * The previous label and its decoded Image are disposed first. Bytes that SWT cannot decode
 * produce a text label instead.
 */
package com.dalvinia.plugin.wpicore.content;

import com.webperfcenter.net.WebPageGrouper;
import com.webperfcenter.util.TextFactory;
import com.dalvinia.plugin.wpicore.selections.iTransactionSelection;
import com.dalvinia.swt.async.AsyncUpdater;
import com.dalvinia.util.ByteArrayBuffer;

import java.io.ByteArrayInputStream;

import org.eclipse.swt.SWT;
import org.eclipse.swt.SWTException;
import org.eclipse.swt.custom.ScrolledComposite;
import org.eclipse.swt.graphics.Image;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Control;
import org.eclipse.swt.widgets.Label;

/**
 * A content viewer for displaying images.
 * 
 *
 */
public class ImageContentViewer extends TypedContentViewer
{
	/*
	 * @see com.dalvinia.plugin.wpicore.content.TypedContentViewer#createContent(org.eclipse.swt.widgets.Composite, com.dalvinia.plugin.wpicore.content.IContentView)
	 */
	protected Control createContent(Composite parent, IContentView view)
	{
		_body = new ScrolledComposite(parent, SWT.V_SCROLL | SWT.H_SCROLL);
		return _body;
	}
	
	/*
	 * @see com.dalvinia.plugin.wpicore.content.TypedContentViewer#getDisabledMessage()
	 */
	public String getDisabledMessage()
	{
		return TextFactory.getText("ImageContentView.disabled");
	}
	
	/**
	 * Returns <code>true</code> if the <code>selection</code> is viewable.
	 * @see #isViewable(iTransactionSelection)
	 */
	public boolean isPreferred(final iTransactionSelection selection)
	{
		return isViewable(selection);
	}

	/**
	 * Returns <code>true</code> if this viewer shows responses and
	 * <code>selection</code> represents an image transaction.
	 * @param selection
	 * @see #isPreferred(iTransactionSelection)
	 */
	public boolean isViewable(final iTransactionSelection selection)
	{
		// Only responses are handled: with the inherited _show_response flag off, nothing is
		// viewable, and so nothing is preferred either.
		if (_show_response && WebPageGrouper.isImage(selection.getRequest(), selection.getResponse()))
			return true;
		
		return false;
	}

	/**
	 * Attempts to display the image contained in <code>selection</code>.
	 */
	public void showContent(iTransactionSelection selection)
	{
		if (!isViewable(selection))
			return;
		
		// Old SWT resources are released before the new content is checked, so a selection with no
		// content leaves the body empty.
		if (_image != null)
		{
			_image.dispose();
			_image = null;
		}
		if (_label != null)
		{
			_label.dispose();
			_label = null;
		}
		
		final ByteArrayBuffer content = selection.getResponse().getContent();
		if (content == null)
			return;
		
		_label = new Label(_body, SWT.NONE);
		try
		{
			// The stream is limited to getDataLength bytes of the peeked array, so bytes past that
			// length are not decoded.
			_image = new Image(_body.getDisplay(), new ByteArrayInputStream(content.peekByteArray(), 0, content.getDataLength()));
			_label.setImage(_image);
			_label.setSize(_image.getBounds().width, _image.getBounds().height);
		}
		catch (final SWTException ex)
		{
			// SWT throws SWTException for image data it cannot read. The label then shows a
			// message in a fixed 500 by 200 area, and _image stays null.
			_label.setText(TextFactory.getText("ImageContentView.unrecognized"));
			_label.setSize(500, 200);
		}

		_body.setContent(_label);
	}
	
	/**
	 * Clears the image shown by the label.
	 */
	public void clearViewer()
	{
		// Clears the label's image through AsyncUpdater. The Image held in _image is released only
		// by the next showContent.
		AsyncUpdater.getInstance().updateLabel(_label, (Image) null);
	}
	
	private Image _image;
	private Label _label;
	
	private ScrolledComposite _body;
}
