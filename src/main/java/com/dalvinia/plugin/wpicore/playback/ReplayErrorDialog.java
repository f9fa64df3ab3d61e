/*
 * Shows a message with the replay error count, in a dialog kept under a settings key, above a
 * panel of troubleshooting and support options. The addAdditionalControls override builds a grid
 * composite indented by the given amount and fills it through createErrorActionOptions and then
 * addErrorActionOptions, each protected so a subclass can replace one step.
 */
package com.dalvinia.plugin.wpicore.playback;

import com.webperfcenter.trainer.model.HTTPTestCaseReplay;
import com.webperfcenter.util.TextFactory;
import com.dalvinia.plugin.wpicore.dialogs.DontShowMessageDialog;
import com.dalvinia.plugin.wpicore.dialogs.TroubleshootingAndSupportOptions;

import org.eclipse.swt.SWT;
import org.eclipse.swt.layout.GridData;
import org.eclipse.swt.layout.GridLayout;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Label;
import org.eclipse.swt.widgets.Link;
import org.eclipse.swt.widgets.Shell;

public class ReplayErrorDialog extends DontShowMessageDialog
{
    /**
     * Its parent goes to the AI assistant and support wizard options, so it must be non-null when
     * those options are built.
     */
    private HTTPTestCaseReplay  _replay;

    protected ReplayErrorDialog(Shell shell, String settings_key, int error_count, HTTPTestCaseReplay replay)
    {
        super(shell, settings_key);

        _replay = replay;
        // For an error_count of 3 the message reads "3 " followed by the localized message text.
        setDefaultMessage(error_count + " " + TextFactory.getText("ReplayErrorDialog.message"));
    }

    public ReplayErrorDialog(Shell shell, int error_count, HTTPTestCaseReplay replay)
    {
        // Fixed settings key; the comparison subclass passes its own key through the protected
        // constructor, so the two dialogs keep separate settings.
        this(shell, "c.w.p.w.p.ReplayErrorDialog", error_count, replay);
    }

    @Override
    protected void performOkAction()
    {
        // No action for the OK button in this dialog
    }

    protected Link createErrorActionOption(Composite parent, String buttontext, String descriptiontext)
    {
        // A null description adds no label; otherwise a label indented 15 pixels follows the link
        // in the parent's layout. The link is returned so the caller can attach its own handling.
        Link    link     = new Link(parent, 32);

        link.setText(buttontext);

        GridData    data = new GridData(SWT.FILL, SWT.CENTER, false, false);
        link.setLayoutData(data);

        if (descriptiontext != null)
        {
            Label   lbl = new Label(parent, SWT.NONE);

            lbl.setText(descriptiontext);

            GridData    lbldata = new GridData(SWT.FILL, SWT.FILL, false, false);

            lbldata.horizontalIndent = 15;
            lbl.setLayoutData(lbldata);
        }

        return(link);
    }

    @Override
    protected void addAdditionalControls(Composite parent, int horizontal_indent)
    {
        GridData  data  = new GridData(SWT.FILL, SWT.FILL, true, false);

        //  Display the list of action options
        data.horizontalIndent = horizontal_indent;
        data.verticalIndent = 10;

        Composite   table = new Composite(parent, SWT.NONE);

        table.setLayoutData(data);
        table.setLayout(new GridLayout());

        createErrorActionOptions(table);
    }

    protected void createErrorActionOptions(Composite table)
    {
        TroubleshootingAndSupportOptions    options = new TroubleshootingAndSupportOptions(table);

        options.getControl().setLayoutData(new GridData(SWT.FILL, SWT.FILL, true, false));

        addErrorActionOptions(options);
    }

    protected void addErrorActionOptions(TroubleshootingAndSupportOptions options)
    {
        options.createReadManualOption();
        options.createAIAssistantOption(_replay.getParent());
        options.createSupportWizardOption(TextFactory.getText("ReplayErrorDialog.support_wizard.title"),
                                          TextFactory.getText("ReplayErrorDialog.support_wizard.description"),
                                          _replay.getParent(),
                                          true);
        options.createCommonOptions();
    }
}
