/*
 * Offers a wizard page for choosing where to save a backup copy of the repository, with a check
 * box to skip the backup. The constructor proposes a file beside the repository's source, named
 * after it with "-backup.wpt" in place of the extension. Whichever control style the base page
 * builds, plain or toolkit form, one check box is added after the base controls and set up by the
 * same configure step. While the box is checked the page is complete and getFileName returns null.
 * Otherwise the file check decides completeness, and choosing the repository's own file is an
 * error.
 */
package com.dalvinia.plugin.wpicore.wizards.cleanup;

import com.webperfcenter.util.TextFactory;
import com.dalvinia.jface.SimpleMessageProvider;
import com.dalvinia.plugin.wpicore.wizards.FileSelectionPage;
import com.dalvinia.plugin.wpicore.wizards.FormToolkitCreator;
import com.dalvinia.repository.WptRepository;
import com.dalvinia.swt.events.ControlEnableSynchronizer;

import java.io.File;

import org.eclipse.swt.SWT;
import org.eclipse.swt.events.SelectionAdapter;
import org.eclipse.swt.events.SelectionEvent;
import org.eclipse.swt.widgets.Button;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Control;
import org.eclipse.ui.forms.widgets.Form;
import org.eclipse.ui.forms.widgets.FormToolkit;
import org.eclipse.ui.forms.widgets.TableWrapData;

class RepositoryBackupPage extends FileSelectionPage {

	/** Create a new <code>RepositoryBackupPage</code>. */
	public RepositoryBackupPage(final String pagename, final FormToolkitCreator ftc, final WptRepository repo) {
		super(pagename, ftc);
		_repo = repo;

		// Choosing a file that already exists raises a warning rather than blocking the choice.
		setWarnIfFileExists(true);
		setFileReadOnly(false);

		configureDefaultFileName();
		setDefaultFileExtension(".wpt");
	}

	@Override protected Control createPlainControl(final Composite parent) {
		Composite comp = (Composite) super.createPlainControl(parent);
		_skip_button = new Button(comp, SWT.CHECK);
		_skip_button.setText(TextFactory.getText("RepositoryBackupPage.skip"));
		configureSkipButton();

		return comp;
	}

	@Override protected Form createToolkitControl(final Composite parent) {
		Form f = super.createToolkitControl(parent);

		FormToolkit toolkit = _toolkit_creator.getToolkit();
		_skip_button = toolkit.createButton(f.getBody(), TextFactory.getText("RepositoryBackupPage.skip"), SWT.CHECK);
		configureSkipButton();

		return f;
	}

	private void configureSkipButton() {
		_skip_button.setLayoutData(new TableWrapData(128, 16));
		_skip_button.setSelection(false);

		ControlEnableSynchronizer.oppose(_skip_button, _file_entry_section, true);
		_skip_button.addSelectionListener(new SelectionAdapter() {
			@Override
			public void widgetSelected(final SelectionEvent evt) {
				// Checking the box clears any message about the chosen file and completes the page
				// whatever file is entered; unchecking re-runs the file check, so completeness
				// again follows the selection.
				if (_skip_button.getSelection()) {
					restoreDefaultMessage();
					setPageComplete(true);
				} else {
					checkWarningForSelection();
				}
			}
		});
	}

	@Override protected SimpleMessageProvider getWarningForSelection(final File selection) {
		SimpleMessageProvider smp = null;

		// The repository's own source is refused with message type 3; any other file gets the base
		// page's checks. The page completes only when there is no message or its type is below 3.
		if (_repo.getSource().equals(selection)) {
			smp = new SimpleMessageProvider(TextFactory.getText("RepositoryBackupPage.error_same_file"), 3);
		} else {
			smp = super.getWarningForSelection(selection);
		}

		setPageComplete((smp == null) || smp.getMessageType() < 3);

		return smp;
	}

	private void configureDefaultFileName() {
		File repofile = _repo.getSource();
		String name = repofile.getName();
		// lastIndexOf strips only the last extension: /data/shop.wpt becomes
		// /data/shop-backup.wpt, a.b.wpt becomes a.b-backup.wpt, and a name with no dot such as
		// repo becomes repo-backup.wpt.
		int dot = name.lastIndexOf('.');
		if (dot >= 0) {
			name = name.substring(0, dot);
		}

		repofile = new File(repofile.getParentFile(), name + "-backup.wpt"); //$NON-NLS-1$
		setFileName(repofile.getAbsolutePath());
	}

	@Override
	public String getFileName() {
		String name = null;
		// Before the controls exist this returns the base file name; once the box is checked it
		// returns null, which the cleanup runner reads as "no backup".
		if (_skip_button == null || !_skip_button.getSelection()) {
			name = super.getFileName();
		}

		return name;
	}


	private final WptRepository _repo;
	Button _skip_button;

}
