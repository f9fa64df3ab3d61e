package com.dalvinia.plugin.wpicore.editors.testcase.thinktime;

import com.webperfcenter.net.WebPage;
import com.webperfcenter.util.TextFactory;
import com.dalvinia.plugin.wpicore.dialogs.WpiTitleAreaDialog;
import com.dalvinia.plugin.wpicore.editors.testcase.ThinkTimeColumn;
import com.dalvinia.util.StringUtils;

import java.text.NumberFormat;
import java.util.Collection;
import java.util.LinkedHashSet;
import java.util.Set;

import org.eclipse.jface.dialogs.IInputValidator;
import org.eclipse.swt.SWT;
import org.eclipse.swt.events.ModifyEvent;
import org.eclipse.swt.events.ModifyListener;
import org.eclipse.swt.graphics.Point;
import org.eclipse.swt.layout.GridData;
import org.eclipse.swt.layout.GridLayout;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Control;
import org.eclipse.swt.widgets.Label;
import org.eclipse.swt.widgets.Shell;
import org.eclipse.swt.widgets.Text;
import org.eclipse.ui.PlatformUI;

/**
 * This dialog is used to change the pause/think-time between user interactions.
 *
 */
class EditThinkTimeDialog extends WpiTitleAreaDialog {

	/**
	 * Chooses the single or plural message based on the number of pages.
	 */
	public EditThinkTimeDialog(Shell s, Collection<WebPage> pages) {
		super(s, "c.w.p.w.e.t.t.EditThinkTimeDialog");
		_pages = pages;
		if (pages.size() == 1) {
			setDefaultMessage(TextFactory.getText("EditThinkTimeDialog.message.single"));
		} else {
			setDefaultMessage(TextFactory.getText("EditThinkTimeDialog.message.plural", pages.size()));
		}
		setHelpAvailable(true);
	}

	@Override
	protected Control createDialogAreaControl(Composite parent) {
		parent = new Composite(parent, SWT.NULL);
		parent.setLayout(new GridLayout(2, false));

		_think_time_entry = new Text(parent, SWT.BORDER | SWT.SINGLE | SWT.CENTER);
		// Lists each distinct current think time once, so a mixed selection shows several values.
		_think_time_entry.setText(getInitialThinkTimeString());
		// Selecting all lets the first keystroke replace the shown value.
		_think_time_entry.selectAll();
		_think_time_entry.setLayoutData(new GridData(GridData.FILL, GridData.CENTER, true, true));

		_think_time_entry.addModifyListener(new ModifyListener() {
			private final IInputValidator _validator = new ThinkTimeValidator();

			@Override
			public void modifyText(ModifyEvent e) {
				// A null result from the validator means the text is valid: the error is cleared
				// and OK is enabled.
				String invalid = _validator.isValid(_think_time_entry.getText());
				setErrorMessage(invalid);
				setOkEnabled(invalid == null);
			}
		});

		Label ttformat = new Label(parent, SWT.NULL);
		ttformat.setText(TextFactory.getText("EditThinkTimeDialog.units"));
		ttformat.setLayoutData(new GridData(GridData.FILL, GridData.CENTER, false, true));

		PlatformUI.getWorkbench().getHelpSystem()
				.setHelp(parent, "com.dalvinia.analyzer.help.think_time");

		return parent;
	}

	/**
	 * Get an appropriate default think-time string from the selected {@link WebPage}s (in the
	 * context of this dialog).
	 */
	private String getInitialThinkTimeString() {
		// LinkedHashSet drops repeated values but keeps first-seen page order. For example, three
		// pages where two share a time yield two entries.
		Set<String> think_times = new LinkedHashSet<String>();

		NumberFormat formatter = ThinkTimeColumn.createThinkTimeFormatter();
		for (WebPage page : _pages) {
			think_times.add(formatter.format(page.getTimeDelay()));
		}

		return StringUtils.writeWithSeparator(think_times, ", ");
	}

	@Override
	protected void setInitialButtonState() {
		// OK stays disabled until the text is modified, because only the modify listener validates
		// it.
		setOkEnabled(false);
	}

	@Override
	protected void okPressed() {
		// Parsed only on OK. OK is enabled only after the validator accepted the text, so parsing
		// is expected to succeed here.
		_selected_think_time = ThinkTimeEditingSupport.parseThinkTime(_think_time_entry.getText());
		super.okPressed();
	}

	@Override
	protected Point getInitialSize() {
		Shell shell = getShell();
		if (shell != null) {
			// Let the window compute what its preferred size is, based on the size of its widgets.
			return shell.computeSize(SWT.DEFAULT, SWT.DEFAULT, true);
		} else {
			return super.getInitialSize();
		}
	}

	/**
	 * Get the new think-time to apply to the currently selected {@link WebPage}s. If the selection
	 * is invalid or the dialog didn't result in "OK", then this will return a value less than zero.
	 */
	public long getNewThinkTime() {
		// Stays -1 unless OK was pressed.
		return _selected_think_time;
	}

	Text _think_time_entry;
	/** The selected think-time, or -1 if the selection is invalid */
	private long _selected_think_time = -1;
	private final Collection<WebPage> _pages;
}
