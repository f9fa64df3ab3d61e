/*
 * Error dialog that shows a message and, when the test case is an HTTP test case, troubleshooting
 * and support options, including a support request wizard prefilled with that message. The
 * superclass runs the dialog; this class supplies the body through createDialogAreaControl and an
 * OK-only button bar.
 */
package com.dalvinia.plugin.wpicore.dialogs;

import com.webperfcenter.trainer.model.HTTPTestCase;
import com.webperfcenter.util.TextFactory;
import com.dalvinia.realbrowsers.model.testcase.ITestcase;

import org.eclipse.jface.dialogs.IDialogConstants;
import org.eclipse.swt.SWT;
import org.eclipse.swt.layout.GridData;
import org.eclipse.swt.layout.GridLayout;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Control;
import org.eclipse.swt.widgets.Label;
import org.eclipse.swt.widgets.Shell;

/**
 * Used to notify users when a bizarre and/or unexpected software error
 * occurred
 */
public class InternalSoftwareErrorDialog extends WpiTitleAreaDialog {
	public InternalSoftwareErrorDialog(final Shell shell, final String user_message, final ITestcase testcase) {
		super(shell, "c.w.p.w.d.InternalSoftwareErrorDialog");
		_user_message = user_message;
		_testcase = testcase;
	}
	@Override
	protected Control createDialogAreaControl(Composite parent) {
		{
			// The body stretches horizontally but takes no extra vertical space, and is indented
			// 10 pixels on both axes.
			final GridData data = new GridData(SWT.FILL, SWT.FILL, true, false);
			data.horizontalIndent = 10;
			data.verticalIndent = 10;
			Composite body = new Composite(parent, SWT.NONE);
			body.setLayoutData(data);
			final GridLayout layout = new GridLayout(1, false);
			body.setLayout(layout);

			final Label label = new Label(body, SWT.NONE);
			label.setText(_user_message);
			label.setLayoutData(new GridData());

			// The support options need an HTTPTestCase, so any other test case, or a null one,
			// gets only the message label.
			if (_testcase instanceof HTTPTestCase) {
				final TroubleshootingAndSupportOptions support_options = new TroubleshootingAndSupportOptions(
						body);
				support_options.getControl().setLayoutData(
						new GridData(SWT.FILL, SWT.FILL, true, true, 1, 1));
				// The support request description is the localized text with the user message as
				// its argument, so the request carries the same message the dialog shows.
				support_options
						.createSupportWizardOption(TextFactory
								.getText("InternalSoftwareErrorDialog.title"),
								TextFactory
										.getText(
												"InternalSoftwareErrorDialog.support_request_description",
												new Object[] { _user_message }),
								(HTTPTestCase) _testcase, false);
				support_options.createCommonOptions();
			}
			return body;
		}
	}
	
	@Override
	protected void createButtonsForButtonBar(Composite parent) {
		// OK is the only button and the default one.
		createButton(parent, IDialogConstants.OK_ID, getOkButtonLabel(), true);
		setInitialButtonState();
	}
	
	private String _user_message;
	private ITestcase _testcase;
}
