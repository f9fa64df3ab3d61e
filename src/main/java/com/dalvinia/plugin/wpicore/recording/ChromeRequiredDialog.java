/*
 * Modal notice shown when the browser needed for recording is missing, offering its download link.
 * The dialog area holds a bold title, a wrapped explanation, the link as text and two buttons. One
 * button hands the link to the operating system's default handler, and the other puts it on the
 * clipboard as plain text. The button bar keeps a single OK button, and close releases the title
 * font that createDialogArea allocated.
 */
package com.dalvinia.plugin.wpicore.recording;

import com.webperfcenter.util.Debug;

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
import org.eclipse.swt.program.Program;
import org.eclipse.swt.widgets.Button;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Control;
import org.eclipse.swt.widgets.Label;
import org.eclipse.swt.widgets.Shell;

public class ChromeRequiredDialog extends Dialog {

    private static final String CHROME_DOWNLOAD_URL = "https://www.google.com/chrome/";

    /**
     * Created in createDialogArea and disposed in close, because SWT fonts hold native resources
     * that garbage collection does not free.
     */
    private Font boldFont;

    public ChromeRequiredDialog(Shell parentShell) {
        super(parentShell);
    }

    @Override
    protected void configureShell(Shell shell) {
        super.configureShell(shell);
        shell.setText("Google Chrome Required");
    }

    @Override
    protected Control createDialogArea(Composite parent) {
        Composite container = (Composite) super.createDialogArea(parent);

        GridLayout layout = new GridLayout(1, false);
        layout.marginWidth = 20;
        layout.marginHeight = 20;
        layout.verticalSpacing = 12;
        container.setLayout(layout);

        // Title
        Label titleLabel = new Label(container, SWT.NONE);
        titleLabel.setText("Google Chrome Required");
        // A new native font is allocated each time the dialog area is built, and close is where it
        // is released.
        boldFont = new Font(parent.getDisplay(), "Sans", 14, SWT.BOLD);
        titleLabel.setFont(boldFont);
        GridDataFactory.fillDefaults().grab(true, false).applyTo(titleLabel);

        // Description
        Label descLabel = new Label(container, SWT.WRAP);
        descLabel.setText("Recording requires Google Chrome, which was not found on this system."
                + " Install Chrome, then start recording again:");
        // The 420 width hint gives the wrapping label a width to wrap at. Without it, GridLayout
        // would size the label to its text laid out as one long line.
        GridDataFactory.fillDefaults().grab(true, false).hint(420, SWT.DEFAULT).applyTo(descLabel);

        // URL label
        Label urlLabel = new Label(container, SWT.WRAP);
        urlLabel.setText(CHROME_DOWNLOAD_URL);
        GridDataFactory.fillDefaults().indent(20, 0).grab(true, false).applyTo(urlLabel);

        // Buttons
        Composite buttonRow = new Composite(container, SWT.NONE);
        GridLayout rowLayout = new GridLayout(2, false);
        rowLayout.marginWidth = 0;
        rowLayout.marginHeight = 0;
        buttonRow.setLayout(rowLayout);
        // The 20-pixel indent lines the buttons up with the indented link above them.
        GridDataFactory.fillDefaults().indent(20, 0).applyTo(buttonRow);

        Button openButton = new Button(buttonRow, SWT.PUSH);
        openButton.setText("Open Download Page");
        openButton.addSelectionListener(new SelectionAdapter() {
            @Override
            public void widgetSelected(SelectionEvent e) {
                // Program.launch returns false when no handler could be started. The failure is
                // only logged, and the dialog stays as it is.
                if (!Program.launch(CHROME_DOWNLOAD_URL)) {
                    Debug.log.out("ChromeRequiredDialog: failed to open download page " + CHROME_DOWNLOAD_URL);
                }
            }
        });

        Button copyButton = new Button(buttonRow, SWT.PUSH);
        copyButton.setText("Copy Link");
        copyButton.addSelectionListener(new SelectionAdapter() {
            @Override
            public void widgetSelected(SelectionEvent e) {
                // A new clipboard is opened on each click and disposed in the finally block, even
                // if setting its contents throws.
                Clipboard clipboard = new Clipboard(parent.getDisplay());
                try {
                    clipboard.setContents(new Object[] { CHROME_DOWNLOAD_URL },
                            new Transfer[] { TextTransfer.getInstance() });
                } finally {
                    clipboard.dispose();
                }
                // The label change lasts for the life of this dialog; later clicks copy again, but
                // the text stays "Copied!".
                copyButton.setText("Copied!");
            }
        });

        return container;
    }

    @Override
    protected void createButtonsForButtonBar(Composite parent) {
        // Only an OK button is added, marked as the default button, in place of the usual OK and
        // Cancel pair.
        createButton(parent, IDialogConstants.OK_ID, IDialogConstants.OK_LABEL, true);
    }

    @Override
    public boolean close() {
        // The null check covers close being called before the dialog area was ever created.
        if (boldFont != null && !boldFont.isDisposed()) {
            boldFont.dispose();
        }
        return super.close();
    }
}
