/*
 * Shows several CleanupSelectors stacked in one scrolling form and collects the entries chosen in
 * all of them. createControl lets each selector build its controls in array order and then
 * measures the body's natural height. It then registers one shared listener that raises the form's
 * minimum height by five list rows for each expanded selector. getSelectedEntries joins each
 * selector's chosen entries in array order.
 */
package com.dalvinia.plugin.wpicore.wizards.cleanup;

import com.webperfcenter.trainer.model.HTTPTestCase;
import com.webperfcenter.util.TextFactory;
import com.dalvinia.plugin.wpicore.wizards.FormToolkitCreator;
import com.dalvinia.repository.WptRepository;

import java.util.ArrayList;
import java.util.List;

import org.eclipse.core.runtime.Assert;
import org.eclipse.jface.wizard.WizardPage;
import org.eclipse.swt.SWT;
import org.eclipse.swt.layout.GridData;
import org.eclipse.swt.layout.GridLayout;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.ui.forms.events.ExpansionAdapter;
import org.eclipse.ui.forms.events.ExpansionEvent;
import org.eclipse.ui.forms.events.IExpansionListener;
import org.eclipse.ui.forms.widgets.FormToolkit;
import org.eclipse.ui.forms.widgets.ScrolledForm;

class RepositoryCleanupItemsPage extends WizardPage {

	/**
	 * The selector array must be non-null, since createControl and getSelectedEntries iterate it
	 * without a check; repo and ftc are asserted non-null.
	 */
	public RepositoryCleanupItemsPage(final WptRepository repo, final HTTPTestCase testcase, final FormToolkitCreator ftc, final CleanupSelector[] selectors) {
		super("RepositoryCleanupItems", //$NON-NLS-1$
				TextFactory.getText("RepositoryBackupPage.title"), null); //$NON-NLS-1$

		Assert.isNotNull(repo);
		_repo = repo;
		_pruning = testcase;

		Assert.isNotNull(ftc);
		_toolkit_factory = ftc;

		_cleanup_selectors = selectors;

		setMessage(TextFactory.getText("RepositoryCleanupItemsPage.message")); //$NON-NLS-1$
		setDescription(TextFactory.getText("RepositoryCleanupItemsPage.description")); //$NON-NLS-1$
	}


	public void createControl(final Composite parent) {
		final FormToolkit toolkit = _toolkit_factory.getToolkit();
		// Widgets that the toolkit creates take the parent's background colour.
		toolkit.setBackground(parent.getBackground());

		final ScrolledForm form = toolkit.createScrolledForm(parent);
		Composite body = form.getBody();
		body.setLayout(new GridLayout(1, false));

		for (int si = 0; si < _cleanup_selectors.length; ++si) {
			_cleanup_selectors[si].createControls(body, toolkit);
		}

		// Measured once, with SWT.DEFAULT (-1) for both hints, after every selector has built its
		// controls and before any has been expanded through initOptions.
		final int base_height = body.computeSize(-1, -1).y;

		// grow the form's minimum height by a few list rows for each expanded selector
		IExpansionListener resizer = new ExpansionAdapter() {
			@Override public void expansionStateChanged(final ExpansionEvent evt) {
				int height = base_height;
				for (CleanupSelector cs : _cleanup_selectors) {
					if (cs.isExpanded()) {
						// For example, a base of 300 px with two expanded selectors whose rows are
						// 18 px high gives 300 + 2 × 90 = 480 px.
						height += cs._entry_names.getItemHeight() * 5;
					}
				}

				form.setMinHeight(height);
				form.layout(true, true);
			}
		};

		for (int si = _cleanup_selectors.length; --si >= 0; ) {
			_cleanup_selectors[si].addExpansionListener(resizer);
			_cleanup_selectors[si].initOptions();
		}

		form.setLayoutData(new GridData(SWT.FILL, SWT.FILL, true, true));
		// With vertical expansion on, the content fills the visible height but is never smaller
		// than the minimum height, so scroll bars appear only when the expanded lists need more
		// room.
		form.setExpandVertical(true);

		setControl(form);
	}

	public List<CleanupEntry> getSelectedEntries() {
		// The capacity of 100 only presizes the list; more entries simply grow it.
		List<CleanupEntry> results = new ArrayList<CleanupEntry>(100);
		for (CleanupSelector selector : _cleanup_selectors) {
			results.addAll(selector.getSelectedEntries());
		}

		return results;
	}

	CleanupSelector[] _cleanup_selectors = null;

	private final WptRepository _repo;
	private final HTTPTestCase _pruning;

	private final FormToolkitCreator _toolkit_factory;

}
