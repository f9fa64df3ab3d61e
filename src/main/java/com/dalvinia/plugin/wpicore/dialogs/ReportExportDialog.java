/*
 * Lets the user pick a target file and writes the report's HTML there when OK is pressed. The file
 * field starts with a name that toFileName builds from the root section's title, placed in the
 * user's home folder. Every edit to the field runs validate, which shows an error message and
 * disables OK while the field is blank. okPressed writes through a UTF-8 writer; on failure it
 * logs, shows an error dialog and leaves this dialog open so another path can be tried.
 */
package com.dalvinia.plugin.wpicore.dialogs;

import com.webperfcenter.util.Debug;
import com.webperfcenter.util.TextFactory;
import com.dalvinia.report.builder.CompoundReport;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStreamWriter;
import java.io.Writer;
import java.nio.charset.StandardCharsets;

import org.eclipse.jface.dialogs.IMessageProvider;
import org.eclipse.jface.dialogs.MessageDialog;
import org.eclipse.swt.SWT;
import org.eclipse.swt.events.ModifyEvent;
import org.eclipse.swt.events.ModifyListener;
import org.eclipse.swt.events.SelectionAdapter;
import org.eclipse.swt.events.SelectionEvent;
import org.eclipse.swt.layout.GridData;
import org.eclipse.swt.layout.GridLayout;
import org.eclipse.swt.widgets.Button;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Control;
import org.eclipse.swt.widgets.FileDialog;
import org.eclipse.swt.widgets.Label;
import org.eclipse.swt.widgets.Shell;
import org.eclipse.swt.widgets.Text;

/**
 * Exports the visible sections of a report to an HTML file the user chooses.
 */
public class ReportExportDialog extends WpiTitleAreaDialog
{
	public ReportExportDialog(Shell shell, CompoundReport report)
	{
		super(shell);
		_report = report;
	}

	@Override
	protected Control createDialogAreaControl(Composite parent)
	{
		Composite body = new Composite(parent, SWT.NONE);
		// Three columns: the label, the text field that takes the spare width, and the Browse
		// button.
		body.setLayout(new GridLayout(3, false));

		Label label = new Label(body, SWT.NONE);
		label.setText(TextFactory.getText("ReportExportDialog.file"));
		_file = new Text(body, SWT.BORDER);
		_file.setLayoutData(new GridData(SWT.FILL, SWT.CENTER, true, false));
		// Example: the title "Q1: load/test" with the home folder /home/u gives /home/u/Q1_
		// load_test.html.
		_file.setText(new File(System.getProperty("user.home"), toFileName(_report.getRootSection().getTitle())).getPath());
		_file.addModifyListener(new ModifyListener()
		{
			@Override
			public void modifyText(ModifyEvent e)
			{
				validate();
			}
		});

		Button browse = new Button(body, SWT.PUSH);
		browse.setText(TextFactory.getText("Browse..."));
		browse.addSelectionListener(new SelectionAdapter()
		{
			@Override
			public void widgetSelected(SelectionEvent e)
			{
				FileDialog dialog = new FileDialog(getShell(), SWT.SAVE);
				dialog.setFilterExtensions(new String[] { "*.html", "*.*" });
				File current = new File(_file.getText());
				// A bare file name has no parent, and the FileDialog then keeps its own default
				// folder.
				if (current.getParentFile() != null)
					dialog.setFilterPath(current.getParent());
				dialog.setFileName(current.getName());
				// With overwrite set, the FileDialog itself asks before an existing file is
				// chosen.
				dialog.setOverwrite(true);
				String chosen = dialog.open();
				// null means the user cancelled the FileDialog; the field keeps its text.
				if (chosen != null)
					_file.setText(chosen);
			}
		});
		return body;
	}

	/**
	 * A file name made from the report's title: characters a file name can't hold become '_'.
	 */
	static String toFileName(String title)
	{
		// A null or blank title gives "report.html"; otherwise the title is used trimmed.
		String name = title == null || title.trim().isEmpty() ? "report" : title.trim();
		// Backslash, slash, colon, asterisk, question mark, double quote, angle brackets and bar
		// each become '_', and ".html" is always appended, even to a title that already ends with
		// it.
		return name.replaceAll("[\\\\/:*?\"<>|]", "_") + ".html";
	}

	private void validate()
	{
		boolean valid = !_file.getText().trim().isEmpty();
		if (valid)
			restoreDefaultMessage();
		else
			setMessage(TextFactory.getText("ReportExportDialog.no_file"), IMessageProvider.ERROR);
		// The OK button may not exist yet, and the null check lets validate run at any time.
		if (getButton(OK) != null)
			getButton(OK).setEnabled(valid);
	}

	@Override
	protected void okPressed()
	{
		// The path is trimmed, as validate checks the trimmed text.
		File file = new File(_file.getText().trim());
		// try-with-resources closes and so flushes the writer, also when writeHtml throws, and a
		// failure while closing reaches the same catch.
		try (Writer out = new OutputStreamWriter(new FileOutputStream(file), StandardCharsets.UTF_8))
		{
			_report.writeHtml(out);
		}
		catch (IOException | RuntimeException e)
		{
			// RuntimeException is caught too, so a failure inside the report's HTML writing is
			// reported in a dialog instead of leaving the button handler.
			Debug.log.out("ReportExportDialog - export to " + file + " failed", e);
			MessageDialog.openError(getShell(), TextFactory.getText("ReportExportDialog.failed.title"),
				TextFactory.getText("ReportExportDialog.failed.message", file.getPath(), e.getLocalizedMessage()));
			// Returning here skips super.okPressed, so the dialog stays open with the path still
			// in the field.
			return;
		}
		super.okPressed();
	}

	private final CompoundReport _report;
	private Text _file;
}
