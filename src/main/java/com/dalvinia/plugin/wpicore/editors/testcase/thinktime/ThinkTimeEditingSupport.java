package com.dalvinia.plugin.wpicore.editors.testcase.thinktime;

import com.webperfcenter.net.WebPage;
import com.webperfcenter.trainer.model.HTTPTestCase;
import com.webperfcenter.util.DateUtil;
import com.dalvinia.jface.viewers.ValidatedTextCellEditor;
import com.dalvinia.jface.viewers.WPCellEditingSupport;
import com.dalvinia.plugin.wpicore.editors.testcase.TestcaseEditorPane;

import java.util.Collections;

import org.eclipse.jface.viewers.CellEditor;
import org.eclipse.jface.viewers.ColumnViewer;
import org.eclipse.jface.viewers.TextCellEditor;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Item;

public class ThinkTimeEditingSupport extends WPCellEditingSupport {

	public ThinkTimeEditingSupport(ColumnViewer viewer, Item column, TestcaseEditorPane editor) {
		super(viewer, column, editor.getCellEditorActionHandler());
		_tc_editor = editor;
	}

	@Override
	protected CellEditor getCellEditor2(Object element) {
		// Created on first use and reused, with ThinkTimeValidator rejecting bad input.
		if (_editor == null) {
			_editor = new ValidatedTextCellEditor((Composite) getViewer().getControl());
			_editor.setValidator(new ThinkTimeValidator());
		}

		return _editor;
	}

	@Override
	protected boolean canEdit(Object element) {
		// Only page rows have a think time, and never in a read-only selection.
		if ((element instanceof WebPage) && !_tc_editor.getTestcaseSelection().isReadOnly()) {
			return true;
		} else {
			return false;
		}
	}

	@Override
	protected Object getValue(Object element) {
		if (!(element instanceof WebPage))
			return null;

		WebPage page = (WebPage) element;
		return DateUtil.toElapsedTimeString(page.getTimeDelay(), 0);
	}

	/**
	 * Parse the specified user-edited think-time unformatted string into a long, where the value
	 * represents milliseconds delay.
	 * <p>
	 * If the think-time is invalid, {@link RuntimeException} will occur but there are no promises
	 * about the particular type of exception that is thrown. To validate the string, use
	 * {@link ThinkTimeValidator}.
	 */
	public static long parseThinkTime(String value) {
		// Surrounding whitespace is ignored. The result is in milliseconds.
		return DateUtil.parseDurationString(value.trim());
	}

	@Override
	protected void setValue(Object element, Object value) {
		WebPage page = (WebPage) element;
		// A null value leaves the page unchanged.
		if (value == null)
			return;

		long thinktime = parseThinkTime(value.toString());

		HTTPTestCase testcase = _tc_editor.getTestcaseSelection().getDisplayedTestcase();
		// Applied through an operation so the change can be undone and the stop time stays in
		// step.
		_tc_editor.getOperationHelper().runOperation(
				new ChangeThinkTimeOperation(Collections.singleton(page), testcase, thinktime));
	}

	private TextCellEditor _editor;
	private final TestcaseEditorPane _tc_editor;
}
