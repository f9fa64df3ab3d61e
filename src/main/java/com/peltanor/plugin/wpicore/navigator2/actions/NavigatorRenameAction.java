/*
 * Offers a rename command for navigator resources. updateSelection decides whether the command is
 * enabled, and run opens a modal dialog. When OK is pressed, the dialog builds one rename
 * operation per editable resource and executes them together as one undoable operation. The dialog
 * prefills the name field from the first selected resource. It shows a reference-rewrite checkbox
 * only when the selection has beneficiaries. After execution, whether it succeeds or fails, the
 * dialog closes and a refresh is scheduled.
 */
package com.peltanor.plugin.wpicore.navigator2.actions;

import com.webperfcenter.util.Debug;
import com.webperfcenter.util.TextFactory;
import com.peltanor.plugin.wpicore.navigator2.NavigatorSelection;
import com.peltanor.plugin.wpicore.navigator2.NavigatorUtils;
import com.peltanor.plugin.wpicore.navigator2.operations.NavigatorRenameOperation;
import com.peltanor.plugin.wpicore.navigator2.resources.NavigatorResource;
import com.dalvinia.plugin.wpicore.operations.AbstractMultipleOperation;
import com.dalvinia.plugin.wpicore.view.selection.RefreshManager;
import com.dalvinia.swt.WPImageCache;
import com.dalvinia.util.NameManager;

import java.util.ArrayList;

import org.eclipse.core.commands.ExecutionException;
import org.eclipse.core.commands.operations.IUndoableOperation;
import org.eclipse.jface.dialogs.Dialog;
import org.eclipse.jface.viewers.IStructuredSelection;
import org.eclipse.jface.window.IShellProvider;
import org.eclipse.swt.SWT;
import org.eclipse.swt.layout.GridData;
import org.eclipse.swt.layout.GridLayout;
import org.eclipse.swt.widgets.Button;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Control;
import org.eclipse.swt.widgets.Label;
import org.eclipse.swt.widgets.Text;
import org.eclipse.ui.PlatformUI;

public class NavigatorRenameAction extends NavigatorSelectionListenerAction {
	public NavigatorRenameAction() {
		super(TextFactory.getText("Rename"));
		setImageDescriptor(WPImageCache.getInstance().getImageDescriptor("16x16/rename.png"));
	}

	public boolean updateSelection(IStructuredSelection selection) {
		if (!super.updateSelection(selection)) {
			return false;
		}
		// Enabled when at least one resource is selected and either exactly one is selected or
		// every selected resource is a load test result. The selection must also offer edit
		// options and be write enabled. For example, two test cases give size 2 against 0 results,
		// so the command is disabled; two load test results give 2 == 2, so it is enabled.
		if (getNavigatorSelection().getResources().size() > 0 &&
				(getNavigatorSelection().getResources().size() == 1 || getNavigatorSelection().getSelectedLoadtestResults().size() == getNavigatorSelection().getResources().size()) &&
				getNavigatorSelection().offerEditOptions() && getNavigatorSelection().selectionIsWriteEnabled()) {
			return true;
		}
		return false;
	}

	public void run() {
		// The dialog holds the selection as resolved at the moment the command runs. It is
		// parented through the workbench's modal dialog shell provider.
		RenameDialog dialog = new RenameDialog(PlatformUI.getWorkbench().getModalDialogShellProvider(), getNavigatorSelection());
		dialog.open();
	}

	private class RenameDialog extends Dialog {
		private Text _new_name;
		private Button _rewrite_references;
		/**
		 * The selection whose resources are renamed; fixed when the dialog is constructed.
		 */
		private NavigatorSelection _rename_target;

		protected RenameDialog(IShellProvider parentShell, NavigatorSelection rename_target) {
			super(parentShell);
			_rename_target = rename_target;
		}

		public Control createDialogArea(Composite parent) {
			// Reuses the composite the base dialog creates and lays its children out in one
			// column.
			parent = (Composite) super.createDialogArea(parent);

			parent.setLayout(new GridLayout(1, false));
			Label l = new Label(parent, SWT.NONE);
			l.setText(TextFactory.getText("NavigatorRenameAction.description"));
			l.setLayoutData(new GridData(SWT.FILL, SWT.CENTER, true, true, 1, 1));
			
			_new_name = new Text(parent, SWT.BORDER);
			// With several resources, the field starts with the base name the name manager parses
			// from the first resource's name, so all of them receive the same typed name. A single
			// resource shows its full current name. Which resource counts as first depends on the
			// iteration order of getResources.
			if (_rename_target.getResources().size() > 1) {
				_new_name.setText(NameManager.parseName(_rename_target.getResources().iterator().next().getName()).getBaseName());
			} else {
				_new_name.setText(_rename_target.getResources().iterator().next().getName());
			}
			_new_name.setLayoutData(new GridData(SWT.FILL, SWT.CENTER, true, true, 1, 1));
			// Selects the whole prefilled text so that typing replaces it.
			_new_name.setSelection(0, _new_name.getText().length());

			_rewrite_references = new Button(parent, SWT.CHECK);
			_rewrite_references.setLayoutData(new GridData(SWT.FILL, SWT.CENTER, true, true, 1, 1));
			// When there are beneficiaries, the checkbox label names them and the box starts
			// checked. Otherwise the box is hidden and keeps SWT's default unchecked state, so
			// shouldRename returns false.
			if (_rename_target.beneficiaries().size() > 0) {
				_rewrite_references.setText(TextFactory.getText("NavigatorRenameAction.rewrite_references", _rename_target.beneficiaries().summarize(true)));
				_rewrite_references.setSelection(true);
			} else {
				_rewrite_references.setVisible(false);
			}
			return parent;
		}

		public void okPressed() {
			try {
				ArrayList<IUndoableOperation> targets = new ArrayList<IUndoableOperation>();
				// Every element of the selection is cast to NavigatorResource. Resources without
				// edit options get no operation. All operations share the typed name and the
				// checkbox state.
				for (Object o : _rename_target.toList()) {
					NavigatorResource r = (NavigatorResource) o;
		    		if (r.offerEditOptions()) {
		    			targets.add(new NavigatorRenameOperation(getNewName(), r, shouldRename()));
		    		}
				}
				// Wraps the operations in one operation labelled from the selection summary. It is
				// tagged with the navigator view's undo context, so it is recorded in that
				// context's history as a single entry.
				AbstractMultipleOperation op = new AbstractMultipleOperation(TextFactory.getText("Rename_X", _rename_target.summarize(true)), targets);
				op.addContext(NavigatorUtils.getNavigatorViewUndoContext());
				PlatformUI.getWorkbench().getOperationSupport().getOperationHistory().execute(op, null, null);
			} catch (ExecutionException e) {
				// An execution failure is only logged; the dialog still closes below.
				Debug.log.out("NavigatorRenameAction - ", e);
			}
    		// Closes the dialog first, then asks for a refresh so the views show the new names.
    		super.okPressed();
    		RefreshManager.getInstance().refreshSoon();
		}
		
		public boolean shouldRename() {
			return _rewrite_references.getSelection();
		}
		
		public String getNewName() {
			return _new_name.getText();
		}
	}
}
