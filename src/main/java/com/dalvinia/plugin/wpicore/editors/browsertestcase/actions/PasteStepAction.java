/*
 * Pastes steps from the clipboard after the single selected step of a stepped testcase, as one
 * undoable operation. A widget-specific paste is tried first. Otherwise the clipboard's step data
 * is copied and handed to ModifyStepsOperation.moveSteps, with the clipboard steps as the source
 * and the current selection as the destination.
 */
package com.dalvinia.plugin.wpicore.editors.browsertestcase.actions;

import com.webperfcenter.util.Debug;
import com.webperfcenter.util.TextFactory;
import com.dalvinia.plugin.wpicore.editors.browsertestcase.SteppedTestcaseEditor;
import com.dalvinia.plugin.wpicore.workbench.actions.WidgetSpecificClipboardActions;
import com.dalvinia.realbrowsers.model.steps.Step;
import com.dalvinia.swt.WPImageCache;
import com.dalvinia.util.SerializationUtils;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import org.eclipse.jface.viewers.IStructuredSelection;
import org.eclipse.jface.viewers.ViewerDropAdapter;
import org.eclipse.swt.dnd.Clipboard;
import org.eclipse.ui.PlatformUI;

public class PasteStepAction extends SteppedTestcaseSelectionListenerAction {
	public PasteStepAction() {
		super(TextFactory.getText("Paste"));
		setImageDescriptor(WPImageCache.getInstance().getImageDescriptor("16x16/paste.png"));
	}
	
	@Override
	public boolean updateSelection (IStructuredSelection selection) {
		if (!super.updateSelection(selection)) return false;
		
		// Enabled only with exactly one selected step, which moveSteps uses as its insertion
		// point.
		if (getSteppedTestcaseSelection().getSteps().size() == 1) return true;
		
		return false;
	}
	
	@Override
	public void run () {
		// If the widget-specific paste reports that it handled the paste, steps are not pasted.
		if (WidgetSpecificClipboardActions.PASTE.commit()) {
			return;
		}
		
		Clipboard clipboard = new Clipboard(PlatformUI.getWorkbench().getDisplay());
		
		// The clipboard may hold a single Step or an array of Steps; anything else, including
		// null, is logged and ignored.
		Object object = SerializationUtils.copy((Serializable) clipboard.getContents(SteppedTestcaseEditor.STEP_TRANSFER));
		
		List<Step> insertions;
		
		if (object instanceof Step) {
			insertions = Collections.singletonList(((Step) object).copy());
		}
		else if (object instanceof Step[]) {
			insertions = new ArrayList<Step>();
			
			for (Step step : (Step[]) object) {
				insertions.add(step.copy());
			}
		}
		else {
			Debug.log.out("PasteStepAction.run() - unexpected object class "+(object == null ? "null" : object.getClass().getSimpleName())+": "+object);
			return;
		}
		
		// The pasted steps act as the source selection and no originals are deleted; the new steps
		// land after the selected step, or inside the root if that is the selection.
		ModifyStepsOperation.doNow(ModifyStepsOperation.moveSteps(
			TextFactory.getText("PasteStepAction.operation_name"),
			getSteppedTestcaseSelection().withSteps(insertions),
			getSteppedTestcaseSelection(),
			ViewerDropAdapter.LOCATION_AFTER,
			false));
	}
}
