package com.dalvinia.plugin.wpicore.recording;

import com.webperfcenter.browser.Browser;
import com.webperfcenter.browser.BrowserLaunchContext;
import com.webperfcenter.browser.Chrome;
import com.webperfcenter.trainer.model.SystemProperties;
import com.webperfcenter.util.Debug;

import java.io.File;
import java.io.IOException;

import org.eclipse.jface.dialogs.Dialog;
import org.eclipse.jface.dialogs.IDialogConstants;
import org.eclipse.jface.layout.GridDataFactory;
import org.eclipse.swt.SWT;
import org.eclipse.swt.dnd.Clipboard;
import org.eclipse.swt.dnd.TextTransfer;
import org.eclipse.swt.dnd.Transfer;
import org.eclipse.swt.events.SelectionAdapter;
import org.eclipse.swt.events.SelectionEvent;
import org.eclipse.swt.graphics.Font;
import org.eclipse.swt.layout.GridLayout;
import org.eclipse.swt.widgets.Button;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Control;
import org.eclipse.swt.widgets.Label;
import org.eclipse.swt.widgets.Shell;

/**
 * Wizard dialog that shows setup instructions for loading the Chrome recording extension.
 * Shown before recording if the extension setup hasn't been completed yet.
 */
public class ExtensionSetupWizard extends Dialog
{
    /**
     * Resolved against the workspace location in every method that uses it. Its existence is the
     * only record kept that the user clicked Done.
     */
    private static final String MARKER_FILE = ".extension_setup_complete";

    /**
     * Created in createDialogArea and disposed in close, because an SWT Font holds a native
     * resource.
     */
    private Font _boldFont;
    /**
     * Read once in the constructor. The same value is shown in the path label and put on the
     * clipboard.
     */
    private String _extensionPath;

    public ExtensionSetupWizard(Shell parentShell)
    {
        super(parentShell);
        // Adds resizing to the default dialog style, so the user can enlarge the window if the
        // wrapped text does not fit.
        setShellStyle(getShellStyle() | SWT.RESIZE);
        _extensionPath = Chrome.getBrowserExtensionLocation();
    }

    @Override
    protected void configureShell(Shell shell)
    {
        super.configureShell(shell);
        shell.setText("Chrome Extension Setup Required");
        // Sets a fixed starting size. The width hints of 570, 540 and 520 below fit inside 620
        // minus the 20-pixel margins on each side (580).
        shell.setSize(620, 540);
    }

    @Override
    protected Control createDialogArea(Composite parent)
    {
        Composite container = (Composite) super.createDialogArea(parent);
        GridLayout layout = new GridLayout(1, false);
        layout.marginWidth = 20;
        layout.marginHeight = 20;
        layout.verticalSpacing = 12;
        container.setLayout(layout);

        Label titleLabel = new Label(container, SWT.NONE);
        titleLabel.setText("HTTP Recording Setup");
        _boldFont = new Font(parent.getDisplay(), "Sans", 14, SWT.BOLD);
        titleLabel.setFont(_boldFont);
        GridDataFactory.fillDefaults().grab(true, false).applyTo(titleLabel);

        Label descLabel = new Label(container, SWT.WRAP);
        descLabel.setText("A Chrome window has opened. Load the recording extension into that window. This is a one-time setup.");
        // A width hint with -1 height lets the wrapping label work out its height for that width.
        // Without it, a SWT.WRAP label in a grid layout is laid out on one line.
        GridDataFactory.fillDefaults().grab(true, false).hint(570, -1).applyTo(descLabel);

        // Step 1
        createStepLabel(container, "Step 1: Open Extensions Page");
        Label step1Detail = new Label(container, SWT.WRAP);
        step1Detail.setText("In the Chrome window, navigate to chrome://extensions");
        GridDataFactory.fillDefaults().indent(20, 0).grab(true, false).hint(540, -1).applyTo(step1Detail);

        // Step 2
        createStepLabel(container, "Step 2: Enable Developer Mode");
        Label step2Detail = new Label(container, SWT.WRAP);
        step2Detail.setText("Toggle the 'Developer mode' switch in the top right corner.");
        GridDataFactory.fillDefaults().indent(20, 0).grab(true, false).hint(540, -1).applyTo(step2Detail);

        // Step 3
        createStepLabel(container, "Step 3: Load Unpacked Extension");
        Label step3Detail = new Label(container, SWT.WRAP);
        step3Detail.setText("Click 'Load unpacked' and select this folder:");
        GridDataFactory.fillDefaults().indent(20, 0).grab(true, false).hint(540, -1).applyTo(step3Detail);

        Label pathLabel = new Label(container, SWT.WRAP);
        pathLabel.setText(_extensionPath);
        // The deeper 40-pixel indent places the path and the copy button under the Step 3 text,
        // which is indented 20.
        GridDataFactory.fillDefaults().indent(40, 2).grab(true, false).hint(520, -1).applyTo(pathLabel);

        Button copyButton = new Button(container, SWT.PUSH);
        copyButton.setText("Copy Path to Clipboard");
        GridDataFactory.fillDefaults().indent(40, 2).applyTo(copyButton);
        copyButton.addSelectionListener(new SelectionAdapter() {
            @Override
            public void widgetSelected(SelectionEvent e) {
                // A new Clipboard is made for each click and disposed right after setting the
                // text, which releases its native handle.
                Clipboard clipboard = new Clipboard(parent.getDisplay());
                clipboard.setContents(new Object[]{_extensionPath},
                    new Transfer[]{TextTransfer.getInstance()});
                clipboard.dispose();
                // The caption stays "Copied!" for the rest of the dialog's life, even after later
                // clicks.
                copyButton.setText("Copied!");
            }
        });

        // Step 4
        createStepLabel(container, "Step 4: Click Done");
        Label step4Detail = new Label(container, SWT.WRAP);
        step4Detail.setText("After the extension appears in Chrome, click Done below to start recording.");
        GridDataFactory.fillDefaults().indent(20, 0).grab(true, false).hint(540, -1).applyTo(step4Detail);

        Label spacer = new Label(container, SWT.NONE);
        // The empty label grabs all spare vertical space, so on resize the extra height goes below
        // the steps.
        GridDataFactory.fillDefaults().grab(true, true).applyTo(spacer);

        return container;
    }

    private void createStepLabel(Composite parent, String text)
    {
        Label label = new Label(parent, SWT.NONE);
        label.setText(text);
        // Each step label gets its own font, and the dispose listener frees it when the label goes
        // away, so each of the four calls leaves nothing to clean up in close.
        Font stepFont = new Font(parent.getDisplay(), "Sans", 11, SWT.BOLD);
        label.setFont(stepFont);
        label.addDisposeListener(e -> stepFont.dispose());
        GridDataFactory.fillDefaults().grab(true, false).applyTo(label);
    }

    @Override
    protected void createButtonsForButtonBar(Composite parent)
    {
        // Done uses OK_ID and is the default button, so pressing Enter also runs okPressed.
        createButton(parent, IDialogConstants.OK_ID, "Done", true);
        createButton(parent, IDialogConstants.CANCEL_ID, "Cancel", false);
    }

    @Override
    protected void okPressed()
    {
        try
        {
            // createNewFile returns false if the file already exists, and that result is not
            // checked. On IOException the failure is only logged and the dialog still closes with
            // OK, so the wizard will appear again on the next check.
            new File(SystemProperties.getWorkspaceLocation(), MARKER_FILE).createNewFile();
        }
        catch (IOException e)
        {
            Debug.log.out("ExtensionSetupWizard.okPressed() - Failed to create marker file", e);
        }
        super.okPressed();
    }

    @Override
    public boolean close()
    {
        // The font is null if the dialog area was never built, and it may already be disposed if
        // close runs twice.
        if (_boldFont != null && !_boldFont.isDisposed())
            _boldFont.dispose();
        return super.close();
    }

    /**
     * Returns true if either the marker file is missing OR the recording profile
     * directory is missing.
     */
    public static boolean isSetupRequired()
    {
        // Uses the same two paths as showSetupIfRequired. The result is true when the marker or
        // the profile folder is absent; this code checks the folder but never creates it.
        File marker = new File(SystemProperties.getWorkspaceLocation(), MARKER_FILE);
        File chromeProfile = new File(SystemProperties.getWorkspaceLocation(), "chrome-recording-profile");
        return !marker.exists() || !chromeProfile.exists();
    }

    /**
     * Checks whether the marker file and the recording profile exist. If not, launches Chrome with the
     * recording profile and opens chrome://extensions, then shows this wizard.
     *
     * @param parentShell the shell to use as parent for the dialog
     * @param browser     the Chrome browser instance to launch
     * @return Window.OK if the user clicked Done (or setup was already complete),
     *         Window.CANCEL if the user cancelled
     */
    public static int showSetupIfRequired(Shell parentShell, Browser browser)
    {
        File marker = new File(SystemProperties.getWorkspaceLocation(), MARKER_FILE);
        File chromeProfile = new File(SystemProperties.getWorkspaceLocation(), "chrome-recording-profile");
        // Both present means setup is complete, so the method returns Window.OK without launching
        // Chrome or showing the dialog.
        if (marker.exists() && chromeProfile.exists())
            return OK;

        // Launch Chrome with the recording profile and navigate to the extensions page.
        Debug.log.out("ExtensionSetupWizard: Launching Chrome with recording profile to chrome://extensions");
        try
        {
            // A launch failure is only logged. The dialog still opens, so the user can follow the
            // steps in a Chrome window they open themselves.
            browser.displayURL("chrome://extensions", BrowserLaunchContext.REAL_BROWSER_RECORDING);
        }
        catch (Exception e)
        {
            Debug.log.out("ExtensionSetupWizard: Failed to launch Chrome for setup", e);
        }

        ExtensionSetupWizard dialog = new ExtensionSetupWizard(parentShell);
        // JFace dialogs block on open by default, so this returns OK after Done and CANCEL after
        // Cancel or closing the window.
        return dialog.open();
    }
}
