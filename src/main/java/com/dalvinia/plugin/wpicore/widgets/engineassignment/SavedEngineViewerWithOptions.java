/*
 * Wraps ManualEngineSelectionTable in a composite with an add-engine link and a "use only saved
 * engines" checkbox below it. Counting, validation and writing the configuration all pass to the
 * table, whose count events are forwarded to this viewer's listeners. The link runs entitlement
 * and privilege checks before opening a dialog, and the engines chosen there are added checked.
 * The checkbox mirrors the model's disable-unknown flag, and the first manual check on a table row
 * turns that flag on.
 */
package com.dalvinia.plugin.wpicore.widgets.engineassignment;

import com.webperfcenter.trainer.controller.engines.EngineConfiguration;
import com.webperfcenter.trainer.model.engines.EngineAssignmentConfigurationBuilder;
import com.webperfcenter.util.TextFactory;
import com.dalvinia.plugin.wpicore.portal.EntitlementGate;
import com.dalvinia.plugin.wpicore.portal.FeatureGate;
import com.dalvinia.plugin.wpicore.portal.FeatureGateDialog;
import com.dalvinia.plugin.wpicore.view.engines.add.AddEngineDialog2;
import com.dalvinia.plugin.wpicore.view.engines.add.RemoteEngineSelection;
import com.dalvinia.privilege.PrivilegeCheckResult;
import com.dalvinia.privilege.PrivilegeManager;
import com.dalvinia.swt.ControlAttentionIndicator;

import org.eclipse.jface.layout.GridLayoutFactory;
import org.eclipse.jface.viewers.CheckStateChangedEvent;
import org.eclipse.jface.viewers.ICheckStateListener;
import org.eclipse.jface.window.Window;
import org.eclipse.swt.SWT;
import org.eclipse.swt.events.SelectionAdapter;
import org.eclipse.swt.events.SelectionEvent;
import org.eclipse.swt.layout.GridData;
import org.eclipse.swt.layout.RowLayout;
import org.eclipse.swt.widgets.Button;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Control;
import org.eclipse.swt.widgets.Link;

public class SavedEngineViewerWithOptions extends EngineSelectionViewer {
	public SavedEngineViewerWithOptions(Composite parent, ManualEngineSelectionModel2 model) {
		_control = new Composite(parent, SWT.NONE);
		GridLayoutFactory.fillDefaults().applyTo(_control);
		_sub_viewer = new ManualEngineSelectionTable(_control, model);
		_sub_viewer.getControl().setLayoutData(new GridData(SWT.FILL, SWT.FILL, true, true));
		// Count changes from the table reach whoever listens to this viewer.
		_sub_viewer.addAssignmentListener(getEngineCountDispatcher());
		Composite bottom_ctrls = new Composite(_control, SWT.NONE);
		RowLayout bottom_layout = new RowLayout(SWT.HORIZONTAL);
		bottom_layout.spacing = 10;
		bottom_ctrls.setLayout(bottom_layout);
		bottom_ctrls.setLayoutData(new GridData(SWT.FILL, SWT.FILL, true, false));
		//
		// Add engine link
		//
		_add_engine = new Link(bottom_ctrls, SWT.NONE);
		// The whole label goes inside one anchor, so all of the link text is clickable.
		_add_engine.setText(new StringBuilder("<a>")
			.append(TextFactory.getText("SavedEngineViewerWithAddOption.add"))
			.append("</a>")
			.toString());
		_get_more_hint = new ControlAttentionIndicator(_add_engine);
		_add_engine.addSelectionListener(new SelectionAdapter() {
			@Override
			public void widgetSelected(SelectionEvent e) {
	        	// Entitlement is confirmed before the privilege check is made.
	        	EntitlementGate.ensureEntitlementConfirmed(((Control)e.widget).getShell());
	            PrivilegeCheckResult privilegeResult =
	                PrivilegeManager.getInstance().checkRemoteEnginePrivileges();
	            // Without the remote engine privilege, a feature gate dialog is shown and the add
	            // dialog never opens.
	            if (!privilegeResult.isAllowed()) {
	                FeatureGateDialog.open(((Control)e.widget).getShell(), FeatureGate.CLOUD_LOAD_GENERATION);
	                return;
	            }
				AddEngineDialog2 dialog =
					new AddEngineDialog2(((Control)e.widget).getShell(), 
						RemoteEngineSelection.factory());
				// Blocking makes open return only after the dialog closes, so its results can be
				// read right away.
				dialog.setBlockOnOpen(true);
				if (dialog.open() != Window.OK) {
					return;
				}
				EngineConfiguration[] added = dialog.getResults();
				// A null result means nothing was chosen, so the model is left alone.
				if (added != null) {
					model.addEngines(added, true);
				}
			}
		});
		//
		// "Use only saved engines" checkbox
		//
		_use_only_saved = new Button(bottom_ctrls, SWT.CHECK);
		_use_only_saved.setText(TextFactory.getText("SavedEngineViewerWithAddOption.use_only_selected"));
		_use_only_saved.setSelection(model.getDisableUnknownEngines());
		_use_only_saved.addSelectionListener(new SelectionAdapter() {
			@Override
			public void widgetSelected(SelectionEvent e) {
				boolean selected = ((Button)e.widget).getSelection();
				model.setDisableUnknownEngines(selected);
				// The flag changes which rules configure writes, so listeners are told even though
				// no row changed.
				fireEngineSelectionsChanged();
			}
		});
		//
		// If the user manually changes an engine's check state,
		// then also automatically set "disable all other engines"
		// as it makes very little sense to have both.
		//
		_sub_viewer._viewer.addCheckStateListener(new ICheckStateListener() {
			@Override
			public void checkStateChanged(CheckStateChangedEvent event) {
				// While the flag is already set, the listener just returns and stays attached.
				if (model.getDisableUnknownEngines()) {
					return;
				}
				model.setDisableUnknownEngines(true);
				_use_only_saved.setSelection(true);
				// Once it has turned the flag on, the listener removes itself, so later checks
				// never touch the checkbox again.
				event.getCheckable().removeCheckStateListener(this);
			}
		});
	}
	
	@Override
	public int setSelectionCount(int count) {
		return _sub_viewer.setSelectionCount(count);
	}
	@Override
	public int countSelectedEngines() {
		return _sub_viewer.countSelectedEngines();
	}
	@Override
	public ValidationResult validate() {
		return _sub_viewer.validate();
	}
	@Override
	public Control getControl() {
		return _control;
	}
	@Override
	public void configure(EngineAssignmentConfigurationBuilder builder) {
		_sub_viewer.configure(builder);
	}
	@Override
	public void setReadOnly(boolean readonly) {
		_add_engine.setEnabled(!readonly);
		_use_only_saved.setEnabled(!readonly);
		_sub_viewer.setReadOnly(readonly);
	}
	
	@Override
	public boolean showGetMoreEnginesHint() {
		// Draws attention to the add link and returns true, since the table's own hint call always
		// returns false.
		_get_more_hint.scheduleNow();
		_sub_viewer.showGetMoreEnginesHint();
		return true;
	}
	
	private final Composite _control;
	final Button _use_only_saved;
	final Link _add_engine;
	private final ControlAttentionIndicator _get_more_hint;
	private final ManualEngineSelectionTable _sub_viewer;
}
