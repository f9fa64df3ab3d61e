package com.dalvinia.plugin.wpicore.dialogs;

import com.webperfcenter.util.Debug;
import com.webperfcenter.util.DebugProperties;
import com.webperfcenter.util.TextFactory;
import com.dalvinia.swt.BorderLayout;

import org.eclipse.jface.dialogs.IMessageProvider;
import org.eclipse.jface.dialogs.TitleAreaDialog;
import org.eclipse.swt.SWT;
import org.eclipse.swt.layout.GridData;
import org.eclipse.swt.layout.GridLayout;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Control;
import org.eclipse.swt.widgets.Label;
import org.eclipse.swt.widgets.Shell;

/**
 * Dialog telling the user that a chart has nothing to display.
 */
public class ChartEmptyDialog extends TitleAreaDialog {
	
	/**
	 * Flag indicating whether diagnostic debug messages are logged.
	 */
	public static boolean _debug_progress = DebugProperties.getDebugState("ChartEmptyDialog.progress");
	
    /**
     * Standard dialog constructor.  Takes the parent shell reference as an argument.
     */
    public ChartEmptyDialog(Shell parentShell) {
        super(parentShell);
        setShellStyle(18544);
    }

    /** 
     * Creates the entire dialog contents control hierarchy, including title and message areas.
     */
    @Override
    protected Control createContents(Composite parent) {

    	// The title and message are set only after super.createContents, because the title area
    	// exists only once it has run.
    	final Control contents = super.createContents(parent);

		// Set the title text.
		setTitle(TextFactory.getText("Attention!"));
		// Set the descriptive message.
        setMessage(TextFactory.getText("ChartEmptyDialog.description"), IMessageProvider.ERROR);
        return contents;
    }
    
    /**
     * Creates the hierarchy of controls to populate the dialog's content area; this is below the title and message, and above the OK button.
     * 
     * @param parent the parent composite to contain the dialogArea composite
     * @return the dialog area control
     */
    @Override
    protected Control createDialogArea(Composite parent) {
    	if (_debug_progress) Debug.log.out("ChartEmptyDialog.createDialogArea() -");

    	// The body sits inside the area super creates, which is what the dialog lays out above the
    	// button bar.
    	final Composite composite = (Composite) super.createDialogArea(parent);

    	final Composite body_wrapper = new Composite(composite, SWT.NONE);
    	body_wrapper.setLayout(new BorderLayout());
    	
    	final Composite _body = new Composite(body_wrapper, SWT.NONE);
		final GridLayout layout = new GridLayout(1, false);
		layout.marginHeight = 20;
		layout.marginWidth = 20;
		_body.setLayout(layout);
		
		final Composite top = new Composite(_body, SWT.NONE);
		top.setLayout(new GridLayout(1, false));
		top.setLayoutData(new GridData(GridData.FILL, GridData.BEGINNING, true, false));
		
		final Label warning = new Label(top, SWT.NONE);
		warning.setLayoutData(new GridData(GridData.FILL, GridData.CENTER, true, false));
		warning.setText(TextFactory.getText("ChartEmptyDialog.message"));

        // Lays out the body now so its size is known when the dialog sizes itself.
        _body.layout();
        return composite;        	
    }

    /**
     * Closes this dialog, releasing SWT resources.
     */
    public boolean close() {
    	if (_debug_progress) Debug.log.out("ChartEmptyDialog.close() -");
        return super.close();
    }

	/**
	 * Sets the OK return code and closes the dialog.
	 */
	@Override
	protected void okPressed() {
		if (_debug_progress) Debug.log.out("ChartEmptyDialog.okPressed() -");
		// The return code is set before closing, so callers reading it after open() see OK.
		setReturnCode(OK);
		close();
	}
}
