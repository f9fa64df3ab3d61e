/*
 * Modal JFace dialog that asks for a password below a wrapped explanation and a help link. The
 * typed text is copied into a field when OK is pressed. getPassword can therefore be read after
 * open returns, once the Text widget is gone.
 */
package com.dalvinia.swt;

import com.webperfcenter.util.TextFactory;
import com.dalvinia.plugin.wpicore.HelpUtils;

import org.eclipse.jface.dialogs.Dialog;
import org.eclipse.swt.SWT;
import org.eclipse.swt.events.SelectionAdapter;
import org.eclipse.swt.events.SelectionEvent;
import org.eclipse.swt.layout.GridData;
import org.eclipse.swt.layout.GridLayout;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Control;
import org.eclipse.swt.widgets.Label;
import org.eclipse.swt.widgets.Link;
import org.eclipse.swt.widgets.Shell;
import org.eclipse.swt.widgets.Text;

public class PasswordDialog extends Dialog
{
	private static final int RESET_ID = 22;

	public PasswordDialog(Shell parentShell, String strDialogTitle, String strText)
	{
		super(parentShell);
		this._strDialogTitle = strDialogTitle;
		this.strMessage = strText;
		// Blocking open makes open() return only after the dialog has closed.
		setBlockOnOpen(true);
	}

	protected void configureShell(Shell shell)
	{
		super.configureShell(shell);
		shell.setText(_strDialogTitle);
	}

	protected Control createDialogArea(Composite parent)
	{
		Composite comp = (Composite) super.createDialogArea(parent);

		GridLayout layout = (GridLayout) comp.getLayout();
		// Two columns: the explanation spans both, and each row below it pairs a label with a
		// widget.
		layout.numColumns = 2;
		// No extra space at the top
		layout.marginTop = 0;

		// Set the margins to 10 points.
		layout.marginBottom = 10;
		layout.marginLeft = 10;
		layout.marginRight = 10;

		// Set the spacing between widgets to 10 points.
		layout.verticalSpacing = 10;

		Label strExplanation = new Label(comp, SWT.WRAP);
		strExplanation.setText(strMessage);
		GridData data = new GridData(GridData.FILL_HORIZONTAL);
		data.horizontalSpan = 2;
		// Lets the wrapping label work out its height at a 400 pixel width instead of its full
		// text width.
		data.widthHint = 400;
		strExplanation.setLayoutData(data);

		Link help_link = new Link(comp, SWT.SINGLE);
		help_link.setText("<a>"+TextFactory.getText("Learn_more...")+"</a>");
		help_link.setCursor(parent.getDisplay().getSystemCursor(SWT.CURSOR_HAND));
		help_link.addSelectionListener(new SelectionAdapter()
		{
			public void widgetSelected(SelectionEvent e)
			{
				HelpUtils.showHelp(2);
		   	}});

		// Filler labels: the first takes the cell beside the link, and the next two leave a blank
		// row, so the password label starts a new row.
		new Label(comp, SWT.NONE);
		new Label(comp, SWT.NONE);
		new Label(comp, SWT.NONE);

		Label passwordLabel = new Label(comp, SWT.LEFT);
		passwordLabel.setText(TextFactory.getText("OSXPasswordDialog.password"));
		passwordField = new Text(comp, SWT.BORDER | SWT.SINGLE | SWT.PASSWORD | SWT.LEFT);
	
		data = new GridData(GridData.FILL_HORIZONTAL);
		data.verticalIndent = 0;
		data.horizontalSpan = 1;
		passwordField.setLayoutData(data);
		return comp;
	}
	
	/**
	 * @return String - The password given.
	 */
	public String getPassword()
	{
		return _strPassword;
	}

	/**
	 * @see org.eclipse.jface.dialogs.Dialog#okPressed()
	 */
	protected void okPressed()
	{
		// Read before super.okPressed, which closes the dialog and disposes the Text.
		String strTempPassword = passwordField.getText();
		_strPassword = strTempPassword;
		super.okPressed();
	}

	protected void createButtonsForButtonBar(Composite parent)
	{
		super.createButtonsForButtonBar(parent);
	}

	protected void buttonPressed(int buttonId)
	{
		// A RESET_ID press clears the field and keeps the dialog open; every other id takes the
		// default handling.
		if (buttonId == RESET_ID)
			passwordField.setText("");
		else
			super.buttonPressed(buttonId);
	}

	private Text passwordField;
	private String strMessage = "default";
	private String _strPassword = "";
	private String _strDialogTitle = "";
}
