/*
 * Dialog for editing a load profile's engine assignment. Opening first confirms entitlement and
 * checks remote engine privileges, showing a feature gate dialog and cancelling if they are
 * denied. The content is a total viewer wrapping a composite of a preferred cloud section and a
 * saved engines section. OK and Prepare Now both rebuild the configuration from the viewer through
 * a builder, and Prepare Now then sets its own return code. Cancelling rolls back changes the
 * saved engine model made to active configurations.
 */
package com.dalvinia.plugin.wpicore.widgets.engineassignment;

import com.webperfcenter.trainer.model.LoadProfile;
import com.webperfcenter.trainer.model.engines.EngineAssignmentConfiguration;
import com.webperfcenter.trainer.model.engines.EngineAssignmentConfigurationBuilder;
import com.webperfcenter.util.TextFactory;
import com.dalvinia.plugin.wpicore.dialogs.WpiTitleAreaDialog;
import com.dalvinia.plugin.wpicore.portal.EntitlementGate;
import com.dalvinia.plugin.wpicore.portal.FeatureGate;
import com.dalvinia.plugin.wpicore.portal.FeatureGateDialog;
import com.dalvinia.privilege.PrivilegeCheckResult;
import com.dalvinia.privilege.PrivilegeManager;

import org.eclipse.jface.window.Window;
import org.eclipse.swt.events.DisposeEvent;
import org.eclipse.swt.events.DisposeListener;
import org.eclipse.swt.widgets.Button;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Control;
import org.eclipse.swt.widgets.Shell;

public class EngineConfigurationEditDialog extends WpiTitleAreaDialog {

	public EngineConfigurationEditDialog(
			Shell shell, 
			LoadProfile profile, 
			EngineCountRecommendation recommendation) {
		this(shell, 
				profile.getName(), 
				profile.getEngineAssignmentConfiguration(), 
				recommendation);
	}
	
	public EngineConfigurationEditDialog(
			Shell shell, 
			String name, 
			EngineAssignmentConfiguration config, 
			EngineCountRecommendation recommendation) {
		super(shell);
		_configuration = config;
		_recommendation = recommendation;
		setDefaultFormTitle(TextFactory.getText("EngineConfigurationEditDialog.title", new Object[] { name }));
	}
	
	@Override
	public int open() {
		// Gating for editing the distribution of engines
		// across various environments
		EntitlementGate.ensureEntitlementConfirmed(getParentShell());
		// When privileges are denied the dialog returns CANCEL without opening, so
		// getConfiguration still returns the configuration passed in.
		PrivilegeCheckResult privilegeResult = PrivilegeManager.getInstance().checkRemoteEnginePrivileges();
		if( !privilegeResult.isAllowed() ) {
			FeatureGateDialog.open( getParentShell(), FeatureGate.CLOUD_LOAD_GENERATION );
			return Window.CANCEL;
		}
		return super.open();
	}
	
	@Override
	protected Control createDialogAreaControl(Composite parent) {
		// The composite must be created on the total viewer's client composite before it is set as
		// that viewer's client.
		EngineSelectionWithTotalViewer viewer = 
				new EngineSelectionWithTotalViewer(parent, _recommendation);
				viewer.setClient(new CompositeEngineSelectionViewer(
						viewer.getClientComposite(), 
						createSelectionSections()));
		_selection_viewer = viewer;
		// Applies a read-only flag that was set before the viewer existed. Later calls to
		// setReadOnly forward to the viewer directly.
		_selection_viewer.setReadOnly(_read_only);
		_selection_viewer.addAssignmentListener(new EngineSelectionListener() {
			@Override
			public void engineSelectionChanged() {
				// OK and Prepare Now stay enabled only while at least one engine is selected and
				// the dialog is not read-only.
				setOkEnabled(_selection_viewer.countSelectedEngines() > 0 && !_read_only);
			}
		});
		return viewer.getControl();
	}

	/**
	 * The array order sets the top-to-bottom order of the sections in the composite.
	 */
	private EngineSelectionSection[] createSelectionSections() {
		return new EngineSelectionSection[] {
				createCloudEngineSection(),
				createSavedEnginesSection(),
		};
	}

	private EngineSelectionSection createSavedEnginesSection() {
		EngineSelectionSection section = new EngineSelectionSection(
				TextFactory.getText("Saved_Load_Engines"), 
				savedEngineViewerFactory());
		section.setDescription(TextFactory.getText("EngineSelectionSection.SavedEngines.description"));
		return section;
	}

	/**
	 * The model is created together with the factory and kept in a field so cancelling can roll it
	 * back. It is disposed when the viewer's control is disposed.
	 */
	private EngineAssignmentViewerFactory savedEngineViewerFactory() {
		_manual_engine_model
			= ManualEngineSelectionModel2.createForSavedConfiguration(_configuration);
		return new EngineAssignmentViewerFactory() {
			@Override
			public EngineSelectionViewer createViewer(Composite parent) {
				EngineSelectionViewer viewer
					= new SavedEngineViewerWithOptions(parent, _manual_engine_model);
				viewer.getControl().addDisposeListener(new DisposeListener() {
					@Override
					public void widgetDisposed(DisposeEvent e) {
						_manual_engine_model.dispose();
					}
				});
				return viewer;
			}
		};
	}
	
	@Override
	protected void handleDialogCancelled() {
		// The model exists only once the saved engines section has been built. Its pending changes
		// to active configurations are cancelled before the usual cancel handling runs.
		if (_manual_engine_model != null) {
			_manual_engine_model.cancelChangesToActiveEngineConfigurations();
		}
		super.handleDialogCancelled();
	}

	private EngineSelectionSection createCloudEngineSection() {
		EngineSelectionSection cloud
			= EngineSelectionSection.cloudEngines(
					new AssignedCloudAccountModel(_configuration));
		cloud.setPreference(EngineSectionPreference.PREFERRED);
		return cloud;
	}
	
	@Override
	protected void setInitialButtonState() {
		// Prepare Now starts enabled only with engines selected and not read-only; OK starts disabled.
		setOkEnabled(_selection_viewer.countSelectedEngines() > 0 && !_read_only);
		// Goes to the superclass directly so only OK is turned off, leaving Prepare Now as the
		// previous line set it.
		super.setOkEnabled(false);
	}
	
	@Override
	protected void setOkEnabled(boolean enabled) {
		{
			// The null check covers calls made before the button bar exists, such as selection
			// changes during dialog area creation.
			Button button = getButton(ID_PREPARE_NOW);
			if (button != null) {
				button.setEnabled(enabled);
			}
		}
		super.setOkEnabled(enabled);
	}
	
	@Override
	protected void okPressed() {
		// Replaces the configuration passed in with a fresh one built from the current selection;
		// NOT_AVAILABLE sections contribute no rules.
		EngineAssignmentConfigurationBuilder builder = new EngineAssignmentConfigurationBuilder();
		_selection_viewer.configure(builder);
		_configuration = builder.build();
		super.okPressed();
	}

	public EngineAssignmentConfiguration getConfiguration() {
		return _configuration;
	}
	
	public void setReadOnly(boolean readonly) {
		_read_only = readonly;
		if (_selection_viewer != null) {
			_selection_viewer.setReadOnly(readonly);
		}
	}

	@Override
	protected void buttonPressed(int buttonId) {
		switch (buttonId) {
		// Saves exactly as OK does, then replaces the OK return code that okPressed sets with
		// ID_PREPARE_NOW.
		case ID_PREPARE_NOW:
			okPressed();
			setReturnCode(ID_PREPARE_NOW);
			break;
		default:
			super.buttonPressed(buttonId);
			break;
		}
	}

	@Override
	protected void createButtonsForButtonBar(Composite parent) {
		// Added before the superclass buttons, so it comes ahead of them in the button bar; it is
		// not the default button.
		createButton(
				parent,
				ID_PREPARE_NOW,
				TextFactory.getText("EngineConfigurationEditDialog.save_prep_now_mnemonic"),
				false);
		super.createButtonsForButtonBar(parent);
	}
	
	@Override
	protected String getOkButtonLabel() {
		return TextFactory.getText("Save_mnemonic");
	}

	/**
	 * Stays null until the dialog area is created; setReadOnly and the button logic check or rely
	 * on that.
	 */
	EngineSelectionViewer _selection_viewer;
	boolean _read_only = false;
	private EngineAssignmentConfiguration _configuration;
	private final EngineCountRecommendation _recommendation;
	ManualEngineSelectionModel2 _manual_engine_model;
	/**
	 * Serves as both the button id and the dialog return code for Prepare Now.
	 */
	public static final int ID_PREPARE_NOW = 1025;

}
