/*
 * Composite for editing a set of domain strings: a multi-select list above Add and Remove buttons,
 * with double-click editing of a single entry. The set _domains_list is the model. Each button or
 * double-click handler changes it and then refreshes the ListViewer, whose content provider reads
 * the field directly and returns its entries sorted. setDomainList and getDomainList move data in
 * and out, and setEnabled switches all three controls together.
 */
package com.dalvinia.plugin.wpicore.recording;

import com.webperfcenter.util.TextFactory;

import java.util.Arrays;
import java.util.Collections;
import java.util.HashSet;
import java.util.Set;

import org.eclipse.jface.dialogs.InputDialog;
import org.eclipse.jface.viewers.ILabelProvider;
import org.eclipse.jface.viewers.ILabelProviderListener;
import org.eclipse.jface.viewers.IStructuredContentProvider;
import org.eclipse.jface.viewers.IStructuredSelection;
import org.eclipse.jface.viewers.ListViewer;
import org.eclipse.jface.viewers.Viewer;
import org.eclipse.swt.SWT;
import org.eclipse.swt.events.MouseAdapter;
import org.eclipse.swt.events.MouseEvent;
import org.eclipse.swt.events.SelectionEvent;
import org.eclipse.swt.events.SelectionListener;
import org.eclipse.swt.graphics.Image;
import org.eclipse.swt.layout.GridData;
import org.eclipse.swt.layout.GridLayout;
import org.eclipse.swt.widgets.Button;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.List;

public final class DomainFilterEditor extends Composite {

	public DomainFilterEditor(Composite parent, int style) {
		super(parent, style);

		// Three columns: the list spans all three across three rows, and the two buttons fall in
		// the row below it, aligned bottom-right.
		setLayout(new GridLayout(3, false));

		_domains = new List(this, SWT.MULTI | SWT.V_SCROLL);
		_domains.setLayoutData(new GridData(SWT.FILL, SWT.FILL, true, true, 3, 3));
		_domains_view = new ListViewer(_domains);
		_add_domain = new Button(this, SWT.NONE);
		_add_domain.setText(TextFactory.getText("DomainFilterEditor.add_domain"));
		_add_domain.setLayoutData(new GridData(GridData.END, GridData.END, false, false));
		_remove_domain = new Button(this, SWT.NONE);
		_remove_domain.setLayoutData(new GridData(GridData.END, GridData.END, false, false));
		_remove_domain.setText(TextFactory.getText("DomainFilterEditor.remove_domain"));
		_add_domain.addSelectionListener(new SelectionListener() {
			@Override
			public void widgetSelected(SelectionEvent e) {
				// Opens a blocking input dialog prefilled with a localized example. A cancelled
				// dialog gives a null value and adds nothing. A trimmed value equal to an existing
				// entry leaves the set unchanged.
				InputDialog id = new InputDialog(_add_domain.getShell(), TextFactory.getText("DomainFilterEditor.add_dialog_title"), TextFactory.getText("DomainFilterEditor.dialog_instructions"), TextFactory.getText("example_com"), null);
				id.open();
				if (id.getValue() != null) {
					_domains_list.add(id.getValue().trim());
				}
				_domains_view.refresh();
			}

			@Override
			public void widgetDefaultSelected(SelectionEvent e) {
			}
		});
		_remove_domain.addSelectionListener(new SelectionListener() {
			@Override
			public void widgetSelected(SelectionEvent e) {
				// Removes every selected entry at once; with nothing selected, the set is
				// unchanged.
				_domains_list.removeAll(((IStructuredSelection) _domains_view.getSelection()).toList());
				_domains_view.refresh();
			}

			@Override
			public void widgetDefaultSelected(SelectionEvent e) {
			}
		});
		_domains.addMouseListener(new MouseAdapter() {

			@Override
			public void mouseDoubleClick(MouseEvent e) {
				java.util.List<String> selection = ((IStructuredSelection) _domains_view.getSelection()).toList();
				if (selection.size() == 1) { // must select exactly 1 item
					String old_value = selection.get(0);
					InputDialog id = new InputDialog(_domains.getShell(), TextFactory.getText("DomainFilterEditor.edit_dialog_title"), TextFactory.getText("DomainFilterEditor.dialog_instructions"), old_value, null);
					id.open();
					if (id.getValue() != null) {
						// The old entry is removed before the trimmed new one is added, so an
						// unchanged value ends up in the set exactly once. A cancelled dialog
						// leaves the entry as it was.
						_domains_list.remove(old_value);
						_domains_list.add(id.getValue().trim());
					}
					_domains_view.refresh();
				}
			}

		});

		_domains_view.setContentProvider(newContentProvider());
		_domains_view.setLabelProvider(newLabelProvider());
		// The input is the set current at this point, but getElements reads the field. A set later
		// swapped in by setDomainList is therefore still shown after a refresh.
		_domains_view.setInput(_domains_list);
	}
	
	private IStructuredContentProvider newContentProvider() {
		return new IStructuredContentProvider() {

			@Override
			public void dispose() {
				// nothing to dispose
			}

			@Override
			public void inputChanged(Viewer viewer, Object oldInput, Object newInput) {
				// list doesn't change
			}

			@Override
			public Object[] getElements(Object inputElement) {
				// Sorts a copy on every refresh, so entries show in String order whatever the
				// set's hash order. For example, b.com and a.com display as a.com, b.com.
				Object[] result = _domains_list.toArray(new Object[0]);
				Arrays.sort(result);
				return result;
			}

		};
	}
	
	private ILabelProvider newLabelProvider() {
		return new ILabelProvider() {

			@Override
			public void addListener(ILabelProviderListener listener) {
				// not meant to change
			}

			@Override
			public void dispose() {
				// nothing to dispose
			}

			@Override
			public boolean isLabelProperty(Object element, String property) {
				// properties never change
				return false;
			}

			@Override
			public void removeListener(ILabelProviderListener listener) {
				// never changes
			}

			@Override
			public Image getImage(Object element) {
				// no images
				return null;
			}

			@Override
			public String getText(Object element) {
				// Elements are the domain strings themselves, shown unchanged.
				return (String)element;
			}

		};
	}

	@Override
	public void setEnabled(boolean enabled) {
		super.setEnabled(enabled);
		_domains.setEnabled(enabled);
		_add_domain.setEnabled(enabled);
		_remove_domain.setEnabled(enabled);
		if (!enabled) {
			// An out-of-range index clears the selection, so no entry stays highlighted while the
			// editor is disabled.
			_domains.setSelection(-1);
		}
	}

	public Set<String> getDomainList() {
		// A read-only view of the current set. It reflects later adds and removes, but not a set
		// swapped in by setDomainList.
		return Collections.unmodifiableSet(_domains_list);
	}

	public void setDomainList(Set<String> domains_list) {
		// Copies the given set, so the caller's set and the editor never share changes.
		_domains_list = new HashSet<String>(domains_list);
		_domains_view.refresh();
	}

	/**
	 * Initialized before the constructor body runs despite being declared last, so it is non-null
	 * when the constructor passes it to setInput.
	 */
	private Set<String> _domains_list = new HashSet<String>();
	private final List _domains;
	private final ListViewer _domains_view;
	private final Button _add_domain;
	private final Button _remove_domain;
}
