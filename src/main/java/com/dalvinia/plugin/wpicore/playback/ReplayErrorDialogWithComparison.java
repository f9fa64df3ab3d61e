/*
 * Extends the replay error dialog by embedding a comparison from the wrapped compare input above
 * the troubleshooting options, and adds a default button that opens the same comparison in a full
 * compare editor. Building the embedded view marks the embedded content compare feature active in
 * the fault log, and close marks it inactive again. Pressing the extra button closes the dialog
 * before lifting the embedded restrictions and opening the editor.
 */
package com.dalvinia.plugin.wpicore.playback;

import com.webperfcenter.trainer.model.HTTPTestCaseReplay;
import com.webperfcenter.util.Debug;
import com.webperfcenter.util.TextFactory;
import com.dalvinia.analyzer.FeatureFaultLog;
import com.dalvinia.plugin.wpicore.compare.TransactionCompareRegistry;
import com.dalvinia.plugin.wpicore.compare.TransactionCompareRegistry.CompareInputWrapper;

import java.lang.reflect.InvocationTargetException;

import org.eclipse.compare.CompareEditorInput;
import org.eclipse.compare.CompareUI;
import org.eclipse.core.runtime.Assert;
import org.eclipse.jface.dialogs.IDialogConstants;
import org.eclipse.swt.SWT;
import org.eclipse.swt.layout.GridData;
import org.eclipse.swt.widgets.Button;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Control;
import org.eclipse.swt.widgets.Shell;
import org.eclipse.ui.PlatformUI;

public class ReplayErrorDialogWithComparison extends ReplayErrorDialog
{
    /**
     * Supplies both the compare editor input and, through its factory, the image on the
     * open-compare button; the constructor asserts it is non-null.
     */
    private final CompareInputWrapper   _compare_input;

    /**
     * Lies past the JFace client id base, so buttonPressed can tell this button from the standard
     * ones.
     */
    private static final int ID_OPEN_VISUAL_COMPARE = IDialogConstants.CLIENT_ID + 1;

    public ReplayErrorDialogWithComparison(Shell shell, int error_count, HTTPTestCaseReplay replay, CompareInputWrapper input)
    {
        super(shell, "c.w.p.w.p.ReplayErrorDialogWithComparison", error_count, replay);

        Assert.isNotNull(input);
        _compare_input = input;
    }

    @Override
    protected void addAdditionalControls(Composite parent, int horizontal_indent)
    {
        //  Display the comparison above the action options
        CompareEditorInput  compare_input = _compare_input.getEditorInput();

        try
        {
            //  Run the comparison under the workbench progress service before building its control
            FeatureFaultLog.featureActivated(FeatureFaultLog.Feature.EMBEDDED_CONTENT_COMPARE);

            // Not forked and not cancellable, so this blocks the UI thread until the comparison
            // has been computed.
            PlatformUI.getWorkbench().getProgressService().run(false, false, compare_input);

            //  Create the control only after 'run' has completed
            Control compare_control = compare_input.createContents(parent);
            GridData  comparedata = new GridData(SWT.FILL, SWT.FILL, true, true);

            comparedata.horizontalIndent = horizontal_indent;
            // Size hints of 450 by 300 pixels give the compare view a usable starting size, while
            // it still grabs extra space in both directions.
            comparedata.widthHint = 450;
            comparedata.heightHint = 300;

            compare_control.setLayoutData(comparedata);
        }
        catch (InvocationTargetException ite)               { Debug.log.out("ExtractorFailedErrorDialog - unable to open comparison:", ite); }
        catch (InterruptedException ie)                     { Debug.log.out("ExtractorFailedErrorDialog - interrupted while generating comparison:", ie); }

        // Reached after success or after a logged failure, so the action options still appear when
        // the comparison could not be built.
        super.addAdditionalControls(parent, horizontal_indent);
    }

    @Override
    public boolean close()
    {
        boolean result = super.close();

        // Runs whatever super.close returned, pairing with the activation in
        // addAdditionalControls.
        FeatureFaultLog.featureDeactivated(FeatureFaultLog.Feature.EMBEDDED_CONTENT_COMPARE);

        return(result);
    }

    @Override
    protected void createButtonsForButtonBar(Composite parent)
    {
        // Created before the superclass buttons so it precedes them in the bar, and marked as the
        // default button.
        Button  opencompare = createButton(parent,
                                           ID_OPEN_VISUAL_COMPARE,
                                           TextFactory.getText("ReplayErrorDialogWithComparison.openerror.desc"),
                                           true);

        if (opencompare != null)
        {
            opencompare.setImage(_compare_input.getFactory().getImage());
            setButtonLayoutData(opencompare);
        }

        super.createButtonsForButtonBar(parent);
    }

    @Override
    protected void buttonPressed(int id)
    {
        if (id == ID_OPEN_VISUAL_COMPARE)
        {
            CompareEditorInput  compareinput = _compare_input.getEditorInput();

            //  Immediately close this dialog and launch the new compare editor
            close();

            //  Lift the embedded-view restrictions before opening the full compare editor
            TransactionCompareRegistry.removeEmbeddedRestrictions(compareinput);
            CompareUI.openCompareEditor(compareinput);
        }
        else
        {
            super.buttonPressed(id);
        }
    }

    @Override
    protected String getTextSubkey(String subkey)
    {
        // Reads texts under the base dialog's prefix: for a subkey s the key is
        // "ReplayErrorDialog." + s, so both dialogs share their wording.
        return(TextFactory.getText("ReplayErrorDialog." + subkey));
    }
}
