/*
 * Command handler that sets one think-time on web pages taken from the testcase editor pane's
 * selection. From construction until dispose, it listens to the pane's selection provider. On each
 * change it recomputes the page list and enables itself only when that list is non-empty.
 * Executing opens a blocking EditThinkTimeDialog and, on OK, runs a ChangeThinkTimeOperation on
 * the displayed testcase. A selected testcase contributes all of its pages and a selected page
 * contributes itself. Any other element, a read-only selection or a rejected selection leaves no
 * pages.
 */
package com.dalvinia.plugin.wpicore.editors.testcase.thinktime;

import com.webperfcenter.net.WebPage;
import com.webperfcenter.trainer.model.HTTPTestCase;
import com.dalvinia.plugin.wpicore.editors.testcase.TestcaseEditorPane;
import com.dalvinia.plugin.wpicore.editors.testcase.UserIntentSelection;
import com.dalvinia.plugin.wpicore.selections.IMultipleTestcasesMultipleElementsSelection;
import com.dalvinia.plugin.wpicore.selections.ISingleTestcaseElementSelection;
import com.dalvinia.plugin.wpicore.selections.TestcaseSelection;
import com.dalvinia.plugin.wpicore.selections.WebPageSelection;

import java.util.ArrayList;
import java.util.Collection;

import org.eclipse.core.commands.AbstractHandler;
import org.eclipse.core.commands.ExecutionEvent;
import org.eclipse.core.commands.ExecutionException;
import org.eclipse.jface.viewers.ISelection;
import org.eclipse.jface.viewers.ISelectionChangedListener;
import org.eclipse.jface.viewers.ISelectionProvider;
import org.eclipse.jface.viewers.SelectionChangedEvent;
import org.eclipse.jface.window.Window;

public class EditThinkTimeHandler extends AbstractHandler {

	public static final String COMMAND_ID = "com.dalvinia.plugin.wpicore.editors.testcase.thinktime.EditThinkTime";

	/**
	 * Construct a think-time editor for the specified editor pane, tracking the pane's selection.
	 */
	public EditThinkTimeHandler(TestcaseEditorPane editor) {
		_editor = editor;

		ISelectionProvider provider = getSelectionProvider();
		provider.addSelectionChangedListener(_listener);
		// No change event fires for the selection already present, so the initial state is
		// computed directly.
		updateSelection(provider.getSelection());
	}

	@Override
	public Object execute(ExecutionEvent event) throws ExecutionException {
		// Pages are null after an unsupported selection or after dispose.
		if (_pages == null)
			throw new ExecutionException("no context");

		// Run the dialog to allow editing the think-time
		EditThinkTimeDialog dialog = new EditThinkTimeDialog(_editor.getControl().getShell(), _pages);
		dialog.setBlockOnOpen(true);
		// The dialog enables OK only for text the validator accepts, and okPressed parses it, so
		// the new think-time is set here.
		if (dialog.open() == Window.OK) {
			HTTPTestCase testcase = _editor.getTestcaseSelection().getDisplayedTestcase();
			// The operation copies the pages into its own array, so later selection changes do not
			// alter it.
			_editor.getOperationHelper().runOperationWithException(
					new ChangeThinkTimeOperation(_pages, testcase, dialog.getNewThinkTime()));
		}

		return null;
	}

	@Override
	public void dispose() {
		// Clearing pages first makes any later execute fail with "no context".
		_pages = null;
		getSelectionProvider().removeSelectionChangedListener(_listener);
		super.dispose();
	}

	private ISelectionProvider getSelectionProvider() {
		return _editor.getSelectionProvider();
	}

	private void setPages(ISelection selection) {
		// Reset before every check, so each early return leaves the handler with no pages.
		_pages = null;
		if (_editor.getTestcaseSelection().isReadOnly())
			return;

		if (!(selection instanceof IMultipleTestcasesMultipleElementsSelection))
			return;

		// The UserIntentSelection constructor can throw IllegalArgumentException, which is caught
		// below and also leaves no pages.
		try {
			UserIntentSelection intent = new UserIntentSelection(
					(IMultipleTestcasesMultipleElementsSelection) selection);

			Collection<WebPage> pages = new ArrayList<WebPage>();
			for (ISingleTestcaseElementSelection element : intent.getTargets()) {
				if (element instanceof TestcaseSelection) {
					// All of the web pages in this testcase can be retimed
					pages.addAll(element.getRootOrReplayTestcase().getWebPages());
				} else if (!(element instanceof WebPageSelection)) {
					// We don't know how to retime this type of selection, so we'll invalidate the whole
					// operation
					return;
				} else {
					pages.add(((WebPageSelection) element).getWebPage());
				}
			}

			// This assignment happens only after the whole loop, so one unsupported element
			// discards pages already gathered.
			_pages = pages;

		} catch (IllegalArgumentException e) {
			// The specified selection is invalid
			return;
		}
	}

	void updateSelection(ISelection selection) {
		setPages(selection);
		// A testcase with no pages also gives an empty list and disables the handler.
		setBaseEnabled((_pages != null) && !_pages.isEmpty());
	}

	/**
	 * Field initializers run before the constructor body, so this listener exists when the
	 * constructor registers it.
	 */
	private final ISelectionChangedListener _listener = new ISelectionChangedListener() {
		@Override
		public void selectionChanged(SelectionChangedEvent event) {
			updateSelection(event.getSelection());
		}
	};

	private final TestcaseEditorPane _editor;
	private Collection<WebPage> _pages;

}
