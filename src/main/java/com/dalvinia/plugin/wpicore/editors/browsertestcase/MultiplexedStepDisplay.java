/*
 * Hosts one editor at a time inside a scrolled area and swaps it as the selection in the step tree
 * changes. createControl must run before setSelection, which otherwise returns at once. A single
 * selected step gets a CompactStepEditor whose changes become ModifyStepsOperation runs on the
 * current selection; any other selection gets a think time mass editor over the selection's
 * modifiable collection. _notifying marks the span in which a step edit is being applied, because
 * applying it can call setSelection back before the editor's listener has returned.
 */
package com.dalvinia.plugin.wpicore.editors.browsertestcase;

import com.webperfcenter.util.TextFactory;
import com.dalvinia.plugin.wpicore.editors.abstracted.Editor;
import com.dalvinia.plugin.wpicore.editors.abstracted.extras.IModifiableCollection;
import com.dalvinia.plugin.wpicore.editors.browsertestcase.actions.ModifyStepsOperation;
import com.dalvinia.plugin.wpicore.editors.browsertestcase.steps.CompactStepEditor;
import com.dalvinia.plugin.wpicore.selections.BrowserTestcaseSelection;
import com.dalvinia.realbrowsers.model.actions.StepDescriptor;
import com.dalvinia.realbrowsers.model.steps.Step;
import com.dalvinia.realbrowsers.model.steps.StepID;
import com.dalvinia.util.modification_listeners.ChangeListener;
import com.dalvinia.util.modification_listeners.Modification;

import java.util.Collections;

import org.eclipse.swt.SWT;
import org.eclipse.swt.custom.ScrolledComposite;
import org.eclipse.swt.layout.GridData;
import org.eclipse.swt.layout.GridLayout;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Control;
import org.eclipse.swt.widgets.Label;

/**
 * Shows the editor of whatever is selected in the step tree: the row editor of a single step, or
 * the think time editor of several steps (of all steps while the testcase itself is selected).
 * Every edit is applied to the testcase as an undoable step modification.
 */
public class MultiplexedStepDisplay
{
	public MultiplexedStepDisplay(StepDisplayContext context)
	{
		_context = context;
	}

	public Control createControl(Composite parent)
	{
		_control = new Composite(parent, SWT.NONE);
		_control.setLayout(new GridLayout(1, false));
		_title = new Label(_control, SWT.NONE);
		_title.setLayoutData(new GridData(SWT.FILL, SWT.CENTER, true, false));
		_scroll = new ScrolledComposite(_control, SWT.H_SCROLL | SWT.V_SCROLL);
		_scroll.setLayoutData(new GridData(SWT.FILL, SWT.FILL, true, true));
		_scroll.setExpandHorizontal(true);
		_scroll.setExpandVertical(true);
		_scroll.setShowFocusedControl(true);
		_area = new Composite(_scroll, SWT.NONE);
		_area.setLayout(new GridLayout(1, false));
		_scroll.setContent(_area);
		return _control;
	}

	/** The area scrolls to any field of the editor shown that the display is too small for. */
	private void fit()
	{
		_area.layout(true, true);
		// The minimum size is the area's preferred size, so the ScrolledComposite shows scrollbars
		// once the viewport is smaller than the editor.
		_scroll.setMinSize(_area.computeSize(SWT.DEFAULT, SWT.DEFAULT));
	}

	/**
	 * Shows the editor for the selection. A single step whose editor is already shown and can edit
	 * it only gets the new value, so an edit in progress keeps its widgets.
	 */
	public void setSelection(final BrowserTestcaseSelection selection)
	{
		// Before createControl, or after disposal, there is nothing to show the editor in.
		if (_control == null || _control.isDisposed())
			return;
		// Stored before any early return, so the deferred call below and the step editor's
		// listener both see the latest selection.
		_selection = selection;
		if (selection.getSteps().size() == 1)
		{
			Step step = selection.getSteps().get(0);
			// The widgets are kept only when an editor exists, shows the same StepID and canEdit
			// accepts the step; otherwise the editor is rebuilt further down.
			if (_step_editor != null && _shown_step_id != null && _shown_step_id.equals(step.toStepID()) && _step_editor.canEdit(step))
			{
				_step_editor.setValue(step);
				fit();
				return;
			}
		}
		// The shown row is still telling of its own change (a new step type): it is replaced once
		// that call returns, unless another selection came first.
		if (_notifying)
		{
			// The deferred call compares by identity, so it is dropped when a later setSelection
			// call has replaced _selection in the meantime.
			_control.getDisplay().asyncExec(() -> { if (_selection == selection) setSelection(selection); });
			return;
		}
		if (selection.getSteps().size() == 1)
			showStepEditor(selection.getSteps().get(0));
		else
			showMassEditor(selection);
		// The outer layout is for the title's new text; fit then sizes the scrolled area for the
		// new editor.
		_control.layout(true, true);
		fit();
	}

	private void showStepEditor(Step step)
	{
		clear();
		_title.setText(TextFactory.getText("MultiplexedStepDisplay.step", StepDescriptor.getDescriptor(step).getDescription()));
		_step_editor = CompactStepEditor.createEditor(_area, step, _context);
		_step_editor.setValue(step);
		_step_editor.addChangeListener(new ChangeListener<Modification<Step>>() {
			@Override public void changed(Modification<Step> modification)
			{
				// Set for the whole operation, which may call setSelection while it runs; the
				// finally block clears it even when the operation throws.
				_notifying = true;
				try
				{
					ModifyStepsOperation.doNow(ModifyStepsOperation.modifySteps(TextFactory.getText("MultiplexedStepDisplay.edit_step"),
						_selection.withSteps(Collections.singletonList(_selection.getSteps().get(0))), modification));
				}
				finally
				{
					_notifying = false;
				}
				// fit runs after _notifying is cleared, so the scroll size follows any change the
				// edit made to the editor's widgets.
				fit();
			}
		});
		// Set last; clear() already reset it to null at the start of this method.
		_shown_step_id = step.toStepID();
	}

	private void showMassEditor(BrowserTestcaseSelection selection)
	{
		clear();
		// An empty step list means the testcase itself is selected, and the title names it;
		// otherwise the title gives the number of steps.
		_title.setText(selection.getSteps().isEmpty()
			? TextFactory.getText("MultiplexedStepDisplay.testcase", selection.getTestcase().getName())
			: TextFactory.getText("MultiplexedStepDisplay.steps", selection.getSteps().size()));
		// The same collection is the editor's value and the target of every modification, so edits
		// apply to exactly the steps the editor shows.
		final IModifiableCollection<Step> steps = selection.asModifiableCollection();
		Editor<IModifiableCollection<Step>> editor = ThinkTimeMassEditor.FACTORY.createControl(_area,
			new ChangeListener<Modification<IModifiableCollection<Step>>>() {
				@Override public void changed(Modification<IModifiableCollection<Step>> modification)
				{
					modification.modify(steps);
				}
			});
		editor.setValue(steps);
	}

	private void clear()
	{
		// Disposing the children drops the previous editor's widgets; the references are cleared
		// as well so setSelection won't reuse a disposed editor.
		for (Control child : _area.getChildren())
			child.dispose();
		_step_editor = null;
		_shown_step_id = null;
	}

	public Control getControl()
	{
		return _control;
	}

	private final StepDisplayContext _context;
	private Composite _control;
	private Label _title;
	private ScrolledComposite _scroll;
	private Composite _area;
	private BrowserTestcaseSelection _selection;
	private CompactStepEditor _step_editor;
	private StepID _shown_step_id;
	private boolean _notifying;
}
