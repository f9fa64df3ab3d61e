/*
 * Error dialog for a failed extractor that shows the error's description and, when an error
 * context is available, an embedded comparison view built by TransactionCompareRegistry.
 * getCompareInput creates the comparison lazily and caches it in _comparison, so the dialog area
 * and the button bar share the same input, and the open-compare button appears only when that
 * input exists. Pressing that button closes the dialog and reopens the same input in a full
 * Eclipse compare editor. Below the details, a troubleshooting panel offers the manual, a support
 * wizard and the common options.
 */
package com.dalvinia.plugin.wpicore.dialogs;

import com.webperfcenter.util.Debug;
import com.webperfcenter.util.TextFactory;
import com.dalvinia.analyzer.FeatureFaultLog;
import com.dalvinia.analyzer.FeatureFaultLog.Feature;
import com.dalvinia.plugin.wpicore.compare.TransactionCompareRegistry;
import com.dalvinia.plugin.wpicore.compare.TransactionCompareRegistry.CompareInputWrapper;
import com.dalvinia.plugin.wpicore.dialogs.TroubleshootingAndSupportOptions.Option;
import com.dalvinia.plugin.wpicore.selections.ErrorSelection;
import com.dalvinia.swt.ResourceDisposer;
import com.dalvinia.util.DetailedError;

import java.lang.reflect.InvocationTargetException;

import org.eclipse.compare.CompareEditorInput;
import org.eclipse.compare.CompareUI;
import org.eclipse.jface.dialogs.IDialogConstants;
import org.eclipse.jface.layout.GridDataFactory;
import org.eclipse.swt.SWT;
import org.eclipse.swt.events.SelectionAdapter;
import org.eclipse.swt.events.SelectionEvent;
import org.eclipse.swt.graphics.Font;
import org.eclipse.swt.graphics.FontData;
import org.eclipse.swt.layout.GridData;
import org.eclipse.swt.layout.GridLayout;
import org.eclipse.swt.widgets.Button;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Control;
import org.eclipse.swt.widgets.Label;
import org.eclipse.swt.widgets.Shell;
import org.eclipse.ui.PlatformUI;

public class ExtractorFailedErrorDialog extends DetailedErrorDialog {

    /**
     * context may be null; then no comparison is built and the support wizard gets no root
     * testcase. RESIZE is added to the inherited shell style so the user can enlarge the dialog.
     */
    public ExtractorFailedErrorDialog(Shell parentShell, DetailedError error, ErrorSelection context) {
        super(parentShell, error);
        _error_context = context;
        setShellStyle(getShellStyle() | SWT.RESIZE);
    }

    @Override
    protected Control createDialogArea(Composite parent) {
        Control ctrl = createErrorDetailControl(parent);
        ctrl.setLayoutData(new GridData(SWT.FILL, SWT.FILL, true, true));
        return ctrl;
    }

    private Control createErrorDetailControl(Composite parent) {
        Composite comp = new Composite(parent, SWT.NONE);
        comp.setLayout(new GridLayout());

        // The 450-pixel width hint gives the wrapping labels a width to wrap at, and -1 leaves the
        // height at its default; rows grab horizontal space but not vertical space.
        GridDataFactory gdf = GridDataFactory.fillDefaults().hint(450, -1).grab(true, false);

        gdf.applyTo(createHeading(comp, "DetailedErrorDialog.reason"));
        gdf.applyTo(createInfo(comp, _error.getDetailedDescription()));

        CompareInputWrapper inputwrapper = getCompareInput();
        if (inputwrapper != null) {
            CompareEditorInput compareinput = inputwrapper.getEditorInput();
            try {
                // Marked active here and marked inactive in close, which runs whether or not the
                // comparison was shown.
                FeatureFaultLog.featureActivated(Feature.EMBEDDED_CONTENT_COMPARE);

                // Generate the compareinput up front with a modal progress bar
                PlatformUI.getWorkbench().getProgressService().run(false, false, compareinput);
                // Generate the controls for the compare input so it can display embedded in this dialog
                Control compare_control = compareinput.createContents(comp);

                // The compare control is the only row that takes extra vertical space, starting at
                // 300 pixels high, so resizing the dialog enlarges the comparison.
                GridData data = gdf.create();
                data.grabExcessVerticalSpace = true;
                data.heightHint = 300;
                compare_control.setLayoutData(data);
            }
            catch (InvocationTargetException ite) {
                // A failed or interrupted preparation is only logged; the dialog still opens with
                // the description and options, without the comparison.
                Debug.log.out("ExtractorFailedErrorDialog - unable to open comparison:", ite);
            }
            catch (InterruptedException ie) {
                Debug.log.out("ExtractorFailedErrorDialog - interrupted while generating comparison:", ie);
            }
        }

        TroubleshootingAndSupportOptions options = new TroubleshootingAndSupportOptions(comp);
        options.getControl().setLayoutData(new GridData(SWT.FILL, SWT.FILL, true, false));
        setupOptionsWidget(options);
        return comp;
    }

    @Override
    protected void setupOptionsWidget(TroubleshootingAndSupportOptions options) {
        // The manual option opens the help context for test case configuration.
        Option read_manual = options.createReadManualOption();
        read_manual.addSelectionListener(new SelectionAdapter() {
            @Override
            public void widgetSelected(SelectionEvent evt) {
                PlatformUI.getWorkbench().getHelpSystem().displayHelp("com.dalvinia.analyzer.help.testcase_config");
            }
        });
        // The support wizard receives the long and detailed error descriptions, plus the root
        // testcase only when an error context exists.
        options.createSupportWizardOption(_error.getLongDescription(), _error.getDetailedDescription(), _error_context != null ? _error_context.getRootTestcase() : null, true);
        options.createCommonOptions();
    }

    @Override
    public boolean close() {
        // super.close runs first; the feature is then marked inactive whatever close returned.
        boolean result = super.close();
        FeatureFaultLog.featureDeactivated(Feature.EMBEDDED_CONTENT_COMPARE);
        return result;
    }

    @Override
    protected void createButtonsForButtonBar(Composite parent) {
        // A JFace dialog builds its dialog area before its button bar, so this normally returns
        // the comparison already cached there.
        CompareInputWrapper compare = getCompareInput();

        if (compare != null) {
            // Passing true makes this the default button, so Enter opens the full comparison.
            Button opencompare = createButton(parent, ID_OPEN_VISUAL_COMPARE, TextFactory.getText("ReplayErrorDialogWithComparison.openerror.desc"), true);
            if (opencompare != null) {
                opencompare.setImage(compare.getFactory().getImage());
                setButtonLayoutData(opencompare);
            }
        }

        super.createButtonsForButtonBar(parent);
    }

    @Override
    protected void buttonPressed(int id) {
        if (id == ID_OPEN_VISUAL_COMPARE) {
            // _comparison is non-null here because this button is created only when
            // getCompareInput returned a comparison; the editor input is taken before close
            // disposes the dialog.
            CompareEditorInput compareinput = _comparison.getEditorInput();

            // close the dialog before opening the Eclipse compare editor
            close();

            // Restrictions set up for the embedded view are lifted before the same input goes to
            // the full compare editor.
            TransactionCompareRegistry.removeEmbeddedRestrictions(compareinput);
            CompareUI.openCompareEditor(compareinput);
        }
        else {
            super.buttonPressed(id);
        }
    }

    /**
     * Offset from CLIENT_ID so the id does not clash with the standard JFace button ids.
     */
    private static final int ID_OPEN_VISUAL_COMPARE = IDialogConstants.CLIENT_ID + 1;

    private CompareInputWrapper getCompareInput() {
        // Cached after the first non-null result; without a context it stays null and every caller
        // skips the comparison.
        if (_comparison == null && _error_context != null) {
            _comparison = TransactionCompareRegistry.createEmbeddedComparison(_error_context);
        }
        return _comparison;
    }

    private Label createHeading(Composite parent, String key) {
        Label lbl = new Label(parent, SWT.NONE);
        lbl.setText(TextFactory.getText(key));
        // One bold font is derived from the first heading's font and shared by all headings; it is
        // disposed together with parent, which owns those labels.
        if (_heading_font == null) {
            Font font = lbl.getFont();
            _heading_font = makeBold(font);
            ResourceDisposer.disposeWithWidget(_heading_font, parent);
        }
        lbl.setFont(_heading_font);
        return lbl;
    }

    private static Font makeBold(Font font) {
        FontData[] data = font.getFontData();

        // Each FontData entry gets the bold style, so a font described by several entries becomes
        // bold in all of them.
        for (FontData fd : data) {
            fd.setStyle(SWT.BOLD);
        }

        // The new Font is a system resource that must be disposed; createHeading ties it to a
        // widget for that.
        return new Font(font.getDevice(), data);
    }

    private static Label createInfo(Composite parent, String text) {
        // SWT.WRAP combined with the 450-pixel width hint lets long descriptions wrap.
        Label lbl = new Label(parent, SWT.WRAP);
        lbl.setText(text);
        return lbl;
    }

    private Font _heading_font;
    private final ErrorSelection _error_context;
    private CompareInputWrapper _comparison;
}
