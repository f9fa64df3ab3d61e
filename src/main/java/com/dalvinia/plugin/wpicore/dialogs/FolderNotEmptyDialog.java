/*
 * Warning dialog telling the user that a folder is not empty, laid out like the file-exists
 * warning: a warning title and message in the title area and one label that places the folder name
 * into a localized template.
 */
package com.dalvinia.plugin.wpicore.dialogs;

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

public class FolderNotEmptyDialog extends TitleAreaDialog {

    public FolderNotEmptyDialog(Shell parentShell, String filename) {
        super(parentShell);
        _file = filename;
    }

    @Override
    protected Control createContents(Composite parent) {
        // Title and message are set only after super.createContents has created the title area
        // they belong to.
        Control contents = super.createContents(parent);

        setTitle(TextFactory.getText("Warning"));
        setMessage(TextFactory.getText("Folder_is_not_empty"), IMessageProvider.WARNING);

        return contents;
    }

    @Override
    protected Control createDialogArea(Composite parent) {
        Composite composite = (Composite) super.createDialogArea(parent);

        Composite body_wrapper = new Composite(composite, SWT.NONE);
        body_wrapper.setLayout(new BorderLayout());

        // The 20-pixel margins on this inner grid keep the text away from the dialog edges.
        Composite _body = new Composite(body_wrapper, SWT.NONE);
        GridLayout layout = new GridLayout(1, false);
        layout.marginHeight = 20;
        layout.marginWidth = 20;
        _body.setLayout(layout);

        Composite top = new Composite(_body, SWT.NONE);
        top.setLayout(new GridLayout(2, false));
        top.setLayoutData(new GridData(SWT.FILL, SWT.BEGINNING, true, false));

        // Text
        Label label = new Label(top, SWT.NONE);
        label.setText(TextFactory.getText("FolderNotEmptyDialog.warning_text", _file));
        // Spans both columns of the grid, so the single label takes the full row.
        label.setLayoutData(new GridData(SWT.FILL, GridData.CENTER, true, false, 2, 1));

        _body.layout();

        return composite;
    }

    /**
     * Holds the folder name passed in as filename, which is inserted into the warning text.
     */
    private String _file;
}
