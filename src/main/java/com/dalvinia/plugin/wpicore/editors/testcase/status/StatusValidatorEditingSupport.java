/*
 * Makes the status-validator column editable for pages, transactions and URL match groups. Each
 * row is mapped to the transactions it stands for, and those are wrapped in a
 * StatusValidatorCellEditorValue. One dialog cell editor is created lazily and reused for every
 * row. That editor applies changes itself, so setValue does nothing. A row is not editable when
 * the testcase selection is read-only or when it maps to no transactions.
 */
package com.dalvinia.plugin.wpicore.editors.testcase.status;

import com.webperfcenter.net.WebPage;
import com.dalvinia.jface.viewers.WPCellEditingSupport;
import com.dalvinia.net.http.HttpTransaction;
import com.dalvinia.plugin.wpicore.editors.testcase.TestcaseEditorPane;
import com.dalvinia.plugin.wpicore.widgets.urlviewer.UrlMatchGroup;

import java.util.Collection;
import java.util.Collections;

import org.eclipse.jface.viewers.CellEditor;
import org.eclipse.jface.viewers.ColumnViewer;
import org.eclipse.swt.widgets.Item;

public class StatusValidatorEditingSupport extends WPCellEditingSupport {

	public StatusValidatorEditingSupport(ColumnViewer viewer, Item column, TestcaseEditorPane editor) {
		super(viewer, column, editor.getCellEditorActionHandler());
		_editor = editor;
	}

	@Override
	protected CellEditor getCellEditor2(Object element) {
		// The cell editor is created on first use and shared by all rows after that.
		if (_cell_editor == null) {
			_cell_editor = new StatusValidatorCellEditor(getComposite(), _editor);
		}

		return _cell_editor;
	}

	@Override
	protected boolean canEdit(Object element) {
		if (_editor.getTestcaseSelection().isReadOnly())
			return false;

		Collection<HttpTransaction> txns = getEditTransactions(element);
		if ((txns == null) || txns.isEmpty()) {
			// There's nothing to edit for our set of rows.
			return false;

		} else {
			return true;
		}
	}

	/**
	 * A page maps to its page transaction, read under the page's modification lock. A transaction
	 * maps to itself, and a match group maps to its exact matches. Any other element yields null,
	 * which callers treat like an empty collection.
	 */
	private Collection<HttpTransaction> getEditTransactions(Object element) {
		if (element instanceof WebPage) {
			// A page is edited through its page transaction
			WebPage page = (WebPage) element;
			synchronized (page.getModificationLock()) {
				return Collections.singleton(page.getPageTransaction());
			}
		} else if (element instanceof HttpTransaction) {
			HttpTransaction txn = (HttpTransaction) element;
			return Collections.singleton(txn);
		} else if (element instanceof UrlMatchGroup) {
			UrlMatchGroup group = (UrlMatchGroup) element;
			return group.getExactMatches();
		} else {
			return null;
		}
	}

	@Override
	protected Object getValue(Object element) {
		Collection<HttpTransaction> txns = getEditTransactions(element);
		// No value is built for rows with nothing to edit.
		if ((txns == null) || txns.isEmpty())
			return null;
		return new StatusValidatorCellEditorValue(txns);
	}

	@Override
	protected void setValue(Object element, Object value) {
		/*
		 * Any changes on this column are processed by StatusValidatorCellEditor instead, via creation of a
		 * validator change operation.
		 */
	}

	private StatusValidatorCellEditor _cell_editor;
	private final TestcaseEditorPane _editor;
}
