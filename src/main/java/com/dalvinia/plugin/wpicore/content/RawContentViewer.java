/*
 * Shows a selected message body as plain text or as a hex dump in a read-only, fixed-width
 * StyledText, capped at 10000 bytes. Both showContent and setHexMode re-render from the remembered
 * selection.
 */
package com.dalvinia.plugin.wpicore.content;

import com.webperfcenter.util.TextFactory;
import com.dalvinia.net.http.BaseMessage;
import com.dalvinia.net.http.MessageBody;
import com.dalvinia.plugin.wpicore.selections.iTransactionSelection;
import com.dalvinia.swt.async.AsyncUpdater;
import com.dalvinia.util.HexDump;

import org.eclipse.swt.SWT;
import org.eclipse.swt.custom.StyledText;
import org.eclipse.swt.graphics.Font;
import org.eclipse.swt.layout.FillLayout;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Control;

public class RawContentViewer extends TypedContentViewer{

	@Override
	protected Control createContent(Composite parent, IContentView view) {
		Composite body = new Composite(parent, SWT.NONE);
		body.setLayout(new FillLayout());
		_text = new StyledText(body,SWT.V_SCROLL|SWT.H_SCROLL);
		_text.setEditable(false);
		Font font = _text.getFont();
		// Keeps the default font height and changes only the face to Courier New.
		_text.setFont(new Font(parent.getDisplay(),"Courier New",font.getFontData()[0].getHeight(),SWT.NORMAL));
		return body;
	}

	@Override
	public String getDisabledMessage() {
		return TextFactory.getText("No_Content");
	}

	@Override
	public boolean isPreferred(iTransactionSelection selection) {
		// Never preferred over other viewers, yet viewable for every selection.
		return false;
	}

	@Override
	public boolean isViewable(iTransactionSelection selection) {
		return true;
	}

	@Override
	public void showContent(iTransactionSelection selection) {
		_current_selection = selection;
		fillContent();
	}
	
	private void fillContent(){
		BaseMessage message = getMessage(_current_selection);
		if(message == null){
			_text.setText("");
			return;
		}
		MessageBody body = message.getBody();
    	// A missing body, or one without loaded bytes, shows as empty text.
    	if(body == null || body.peekBytes() == null){
    		_text.setText("");
    		return;
    	}	
    	
    	// A 25000-byte body shows only its first 10000 bytes, in either mode.
    	int length = Math.min(body.getLength(),MAXIMUM_RAW_LENGTH);
    	if(_hex_view){
    		_text.setText(HexDump.dump(body.peekBytes(),0,length));
    	}else{
    		// The bytes are decoded with the platform's default charset.
    		_text.setText(new String(body.peekBytes(),0,length));
    	}
	}

	@Override
	public void clearViewer() {
		_current_selection = null;
		// The text is cleared later on the UI thread, and not at all if content was shown meanwhile.
		AsyncUpdater.getInstance().getDisplay().asyncExec(new Runnable() {
			public void run() {
				if(_current_selection == null && !_text.isDisposed())
					_text.setText("");
			}
		});
	}
	
	/**
	 * Re-renders at once from the current selection, so createContent must have created _text
	 * beforehand.
	 */
	public void setHexMode(boolean hex){
		_hex_view = hex;
		fillContent();
	}
	
	private StyledText _text;
	private iTransactionSelection _current_selection;
	private boolean _hex_view = false;

	private static final int MAXIMUM_RAW_LENGTH = 10000;
}
