/*
 * Lets the user add a load engine by choosing one of three radio options: a cloud account, a
 * remote host and port, or the local engine. In okPressed, the cloud option hands off to an
 * account-specific launch dialog. The remote and local options lock the controls and run
 * EngineConnector on a new thread. That thread registers the configuration in _added, enables it,
 * and posts MessageUpdater and close runnables back to the UI thread. After a validation warning,
 * the configuration stays in _added. A second OK accepts it, while Cancel or any edit to the
 * address or port removes it through clearLastConfiguration.
 */
package com.dalvinia.plugin.wpicore.view.engines;

import com.webperfcenter.trainer.controller.engines.CloudAccountConfiguration;
import com.webperfcenter.trainer.controller.engines.EngineConfiguration;
import com.webperfcenter.trainer.controller.engines.EngineConfigurationManager;
import com.webperfcenter.trainer.controller.engines.EngineValidationException;
import com.webperfcenter.trainer.controller.engines.LocalEngineConfiguration;
import com.webperfcenter.trainer.controller.engines.amazon.AmazonConfiguration;
import com.webperfcenter.trainer.controller.engines.azure.AzureConfiguration;
import com.webperfcenter.trainer.model.SystemProperties;
import com.webperfcenter.util.Debug;
import com.webperfcenter.util.TextFactory;
import com.dalvinia.jface.ContextHelpContainer;
import com.dalvinia.net.hostname.HostPort;
import com.dalvinia.plugin.wpicore.portal.EntitlementGate;
import com.dalvinia.plugin.wpicore.portal.FeatureGate;
import com.dalvinia.plugin.wpicore.portal.FeatureGateDialog;
import com.dalvinia.privilege.PrivilegeCheckResult;
import com.dalvinia.privilege.PrivilegeManager;
import com.dalvinia.swt.events.RadioButtonGroup;
import com.dalvinia.swt.text.CharacterVerifier;
import com.dalvinia.util.DetailedError;

import java.util.List;

import org.eclipse.jface.dialogs.IDialogConstants;
import org.eclipse.jface.dialogs.IMessageProvider;
import org.eclipse.jface.dialogs.TitleAreaDialog;
import org.eclipse.jface.window.Window;
import org.eclipse.swt.SWT;
import org.eclipse.swt.events.ModifyEvent;
import org.eclipse.swt.events.ModifyListener;
import org.eclipse.swt.events.SelectionEvent;
import org.eclipse.swt.events.SelectionListener;
import org.eclipse.swt.graphics.Point;
import org.eclipse.swt.layout.GridData;
import org.eclipse.swt.layout.GridLayout;
import org.eclipse.swt.widgets.Button;
import org.eclipse.swt.widgets.Combo;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Control;
import org.eclipse.swt.widgets.Display;
import org.eclipse.swt.widgets.Label;
import org.eclipse.swt.widgets.Shell;
import org.eclipse.swt.widgets.Text;

/**
 * Select the type of load engine to add (cloud, remote or local).
 * 
 */
class AddEngineDialog extends TitleAreaDialog implements SelectionListener {

	public AddEngineDialog(Shell parentShell) {
		super(parentShell);
		setShellStyle(SWT.DIALOG_TRIM | SWT.RESIZE);
	}

	/**
	 * Calls the inherited JFace okPressed directly, skipping this class's override, so the dialog
	 * closes with the OK return code without re-running the engine checks.
	 */
	void closeDialog() {
		super.okPressed();
	}

	@Override
	protected void configureShell(Shell s) {
		super.configureShell(s);
		s.setText(TextFactory.getText(ADD_ENGINE_TITLE_BAR_KEY));
	}

	@Override
	protected Control createContents(final Composite parent) {
		Control c = super.createContents(parent);
		setTitle(TextFactory.getText(ADD_ENGINE_TITLE_KEY));
		resetDefaultMessage();
		return c;
	}

	@Override
	protected void cancelPressed() {
		// A configuration left over from an earlier validation warning is removed before closing,
		// so cancelling never leaves a half-added engine registered.
		clearLastConfiguration();
		super.cancelPressed();
	}

	@Override
	protected void okPressed() {
		/*
		 * Remember which engine option was chosen for later.
		 */
		if ( _local_button.getSelection() ){
			// Records the chosen option as 0 for local, 1 for remote and 2 otherwise (the cloud
			// option).
			SystemProperties.getInstance().setLastEngineTypeAdded( 0 );
		}else if ( _remote_button.getSelection() ) {
			SystemProperties.getInstance().setLastEngineTypeAdded( 1 );
		} else {
			SystemProperties.getInstance().setLastEngineTypeAdded( 2 );
		}
		
		// A configuration is still registered from an earlier attempt that ended in a validation
		// warning, so a second OK accepts that engine as it is.
		if (_added != null) {
			closeDialog();
			return;
		}
		_is_remote = false;
		if (_remote_button.getSelection()) {
			EntitlementGate.ensureEntitlementConfirmed(this.getShell());
			PrivilegeCheckResult privilegeResult = PrivilegeManager.getInstance().checkRemoteEnginePrivileges();
			if (!privilegeResult.isAllowed()) {
				FeatureGateDialog.open(this.getShell(), FeatureGate.CLOUD_LOAD_GENERATION);
				return;
			}
			if (getHost().length() == 0) {
				setErrorMessage(TextFactory.getText(HOST_REQUIRED_KEY));
				// One-shot listener: the first edit of the address runs validate, which clears the
				// host-required error unless the port is invalid, and then removes itself.
				_address._content.addModifyListener(new ModifyListener() {
				
					@Override
					public void modifyText(final ModifyEvent e) {
						validate();
						((Text) e.widget).removeModifyListener(this);
					}
				});
				return;
			}
			_is_remote = true;
		} else if (_cloud_button.getSelection()){
			EntitlementGate.ensureEntitlementConfirmed(this.getShell());
			PrivilegeCheckResult privilegeResult = PrivilegeManager.getInstance().checkRemoteEnginePrivileges();
			if (!privilegeResult.isAllowed()) {
				FeatureGateDialog.open(this.getShell(), FeatureGate.CLOUD_LOAD_GENERATION);
				return;
			}
			
			// Both checks are needed: the account list may be empty, or the read-only combo may
			// have no selected item.
			if( _account_list.isEmpty() || ( _account_chooser.getSelectionIndex() < 0 ) ){
				setErrorMessage( TextFactory.getText( AddEngineDialog.CLOUD_ACCOUNT_CHOOSER_MISSING,
						"Please configure a cloud account first. Go to Window > Preferences > Web Performance > Cloud Accounts." ) );
				return;
			}
			// The combo items were added in list order in createDialogArea, so the selection index
			// addresses the same account in _account_list.
			CloudAccountConfiguration selectedAccount = _account_list.get( _account_chooser.getSelectionIndex() );
			int code;
			// Picks the launch dialog matching the concrete account type. Only an OK result from
			// that dialog closes this one; otherwise this dialog stays open for another choice.
			if ( selectedAccount instanceof AmazonConfiguration ){
				CreateCloudEnginesDialog dialog =
						new CreateCloudEnginesDialog( this.getShell(), (AmazonConfiguration)selectedAccount );
				code = dialog.open();
			}else if ( selectedAccount instanceof AzureConfiguration ){
				CreateAzureEnginesDialog dialog =
						new CreateAzureEnginesDialog( this.getShell(), (AzureConfiguration)selectedAccount );
				code = dialog.open();
			}else{
				setErrorMessage( TextFactory.getText( "AddEngine.cloud_launch_unavailable" ) );
				return;
			}
			if ( code == Window.OK ){
				closeDialog();
			}
			return;
		}
		// Local or valid remote: the controls are locked before the worker starts, and
		// EngineConnector unlocks them again when it finishes.
		setErrorMessage(null);
		setModifiable(false);
		setMessage(TextFactory.getText(ADD_ENGINE_CONNECTING_KEY), IMessageProvider.INFORMATION);
		// EngineConnector's constructor runs here on the UI thread, so it reads host, port and
		// _is_remote from the widgets before the background thread starts.
		new Thread(new EngineConnector()).start();
	}

	void resetDefaultMessage() {
		setMessage(TextFactory.getText(ADD_ENGINE_MESSAGE_KEY));
	}

	/**
	 * Disables OK, Cancel and the whole dialog area, so inputs cannot change and the dialog cannot
	 * be cancelled while a connection is in progress.
	 */
	void setModifiable(boolean b) {
		getButton(Window.OK).setEnabled(b);
		getButton(Window.CANCEL).setEnabled(b);
		getDialogArea().setEnabled(b);
	}

	/**
	 * Only the port is checked, and only when the remote option is selected. For example, "70000"
	 * gives 70000 > 65535, and an empty field gives -1; both produce the port error. A null result
	 * clears any existing error message.
	 */
	void validate() {
		String err = null;
		if (_remote_button.getSelection()) {
			int port = getPort();
			if (port <= 0 || port > 65535) {
				err = TextFactory.getText(PORT_INVALID_KEY);
			}
		}
		if (err != null) {
			resetDefaultMessage();
		}
		setErrorMessage(err);
	}

	String getHost() {
		return _address._content.getText();
	}

	/**
	 * Returns -1 for empty or non-numeric text, which validate then treats as an invalid port.
	 */
	int getPort() {
		try {
			return Integer.parseInt(_port._content.getText());
		} catch (NumberFormatException nfe) {
			return -1;
		}
	}

	@Override
	protected Control createDialogArea(Composite parent) {
		// The incoming parent is replaced by a new composite, and that composite is what this
		// method returns as the dialog area.
		parent = new Composite(parent, SWT.NONE);
		parent.setLayoutData(new GridData(GridData.FILL_HORIZONTAL));
		
		GridLayout layout = new GridLayout(1, false);
		layout.verticalSpacing = 6;
		parent.setLayout(layout);

		// All three radio buttons go into the same group.
		RadioButtonGroup group = new RadioButtonGroup();

		ContextHelpContainer cloud_container = new ContextHelpContainer( parent, "com.dalvinia.analyzer.help.add_engine_dialog_create_option" );
		cloud_container.setLayoutData( new GridData( SWT.FILL, SWT.BEGINNING, true, false ) );
		_cloud_button = new Button( cloud_container, SWT.RADIO );
		group.addButton( _cloud_button );
		_cloud_button.setText( TextFactory.getText( "AddEngineDialog.cloud_prompt" ) );
		_cloud_button.addSelectionListener(this);

		_cloud_inputs = createIndentedInputs(parent);
		_account_label = new Label(_cloud_inputs, SWT.RIGHT);
		_account_label.setText(TextFactory.getText("Account"));
		_account_label.setLayoutData(new GridData(SWT.RIGHT, SWT.CENTER, false, false));
		_account_chooser = new Combo(_cloud_inputs, SWT.READ_ONLY|SWT.DROP_DOWN
				|SWT.FILL);
		_account_chooser.setLayoutData( new GridData(SWT.FILL, SWT.CENTER, true, false) );
		// Accounts are read once, when the dialog area is built; accounts added later do not
		// appear until the dialog is reopened.
		_account_list = CloudAccountConfiguration.readConfigurations();
		for( CloudAccountConfiguration account : _account_list ){
			_account_chooser.add( account.getDisplayName() );
		}
		if( _account_chooser.getItemCount() > 0 ){
			_account_chooser.select( 0 );
		}

		ContextHelpContainer remote_container = new ContextHelpContainer( parent, "com.dalvinia.analyzer.help.remote_load_engine" );
		GridData remote_gd = new GridData( SWT.FILL, SWT.BEGINNING, true, false );
		remote_gd.verticalIndent = 4;
		remote_container.setLayoutData( remote_gd );
		_remote_button = new Button(remote_container, SWT.RADIO);
		group.addButton(_remote_button);
		_remote_button.setText(TextFactory.getText(ADD_REMOTE_KEY));
		_remote_button.addSelectionListener(this);
	
		_remote_inputs = createIndentedInputs(parent);

		_address = new TextBlock(_remote_inputs, ATTRIBUTE_ADDRESS_KEY, true);
		/*
		 * Only accept valid hostname or IP address.
		 */
		_address._content.addVerifyListener(CharacterVerifier.HOST_NAME_VERIFIER);
		
		_port = new TextBlock(_remote_inputs, ATTRIBUTE_PORT_KEY, false);
		/*
		 * Must be a positive integer, but still validate it since it could
		 * also exceed 65535.
		 */
		_port._content.setTextLimit(5); // 2^16 - 1 == 65535
		_port._content.addVerifyListener(CharacterVerifier.POSITIVE_INTEGER_VERIFIER);
		// Revalidates on every port edit, so an out-of-range value such as 99999 shows an error
		// immediately.
		_port._content.addModifyListener(new ModifyListener() {

			@Override
			public void modifyText(final ModifyEvent e) {
				validate();
			}
		});
		// Setting the default port fires the modify listener above, which runs validate once
		// during construction.
		_port._content.setText("1099");

		GridData local_gd = new GridData(SWT.FILL,SWT.BEGINNING,true,false);
		local_gd.verticalIndent = 4;
		_local_button = new Button(parent, SWT.RADIO);
		group.addButton(_local_button);
		_local_button.setText(TextFactory.getText(ADD_LOCAL_KEY));
		_local_button.setLayoutData(local_gd);
		_local_button.addSelectionListener(this);
		// The local option is disabled when the local engine is already enabled.
		if (LocalEngineConfiguration.INSTANCE.isEnabled()) {
			_local_button.setEnabled(false);
		}

		_cloud_button.setSelection(true);
		/*
		 * Force the focus to a control that's always available, so the
		 * selected option shows as selected.
		 */
		_account_chooser.setFocus();
		// Runs before the shell is visible, so here it only shows the cloud inputs and hides the
		// remote ones; the validation and resize part returns early.
		updateFieldStates();
		return parent;
	}

	/**
	 * Builds a two-column composite with no margins, indented 22 pixels under its radio button.
	 * setGroupShown relies on its layout data being a GridData.
	 */
	private Composite createIndentedInputs(final Composite parent) {
		Composite c = new Composite(parent, SWT.NONE);
		GridData gd = new GridData( SWT.FILL, SWT.BEGINNING, true, false );
		gd.horizontalIndent = 22;
		c.setLayoutData(gd);

		GridLayout l = new GridLayout(2, false);
		l.marginHeight = 0;
		l.marginWidth = 0;
		c.setLayout(l);
		return c;
	}
	
	/**
	 * Does nothing when no configuration is pending. Otherwise it removes the configuration from
	 * the manager, detaches the clearing listeners from both fields, and restores the default
	 * message.
	 */
	void clearLastConfiguration() {
		if (_added == null) {
			return;
		}
		EngineConfigurationManager.INSTANCE.removeConfiguration(_added);
		_added = null;
		if (_config_clearer != null) {
			_address._content.removeModifyListener(_config_clearer);
			_port._content.removeModifyListener(_config_clearer);
			_config_clearer = null;
		}
		resetDefaultMessage();
	}

	/**
	 * Installed only after a validation warning. The first edit to the address or port then
	 * discards the configuration added in that attempt.
	 */
	void attachConfigurationClearer() {
		_config_clearer = new ModifyListener() {

			@Override
			public void modifyText(final ModifyEvent e) {
				clearLastConfiguration();
			}
		};
		_address._content.addModifyListener(_config_clearer);
		_port._content.addModifyListener(_config_clearer);
	}

	@Override
	public void widgetDefaultSelected(final SelectionEvent e) {
	}

	private void updateFieldStates() {
		// Shows the input group of the selected option and hides the others.
		setGroupShown(_cloud_inputs, _cloud_button.getSelection());
		setGroupShown(_remote_inputs, _remote_button.getSelection());
		
		/*
		 * Only validate and resize once the dialog is actually showing.
		 */
		Shell shell = getShell();
		Control area = getDialogArea();
		// Skips validation and resizing while the dialog is still being built or is already
		// disposed.
		if( (shell == null) || shell.isDisposed() ||
			!shell.isVisible()            ||
			!(area instanceof Composite)  ||
			area.isDisposed() ){
			return;
		}
		
		validate();
		((Composite) area).layout(true, true);
		Point size = shell.getSize();
		// Recomputes the preferred height at the current width and resizes only the height, so
		// showing or hiding a group grows or shrinks the dialog vertically.
		Point pref = shell.computeSize(size.x, SWT.DEFAULT, true);
		if( pref.y != size.y ){
			shell.setSize(size.x, pref.y);
		}
	}

	private static void setGroupShown(final Composite c, final boolean shown) {
		c.setVisible(shown);
		((GridData) c.getLayoutData()).exclude = !shown;
	}

	@Override
	public void widgetSelected(final SelectionEvent e) {
		// A radio change fires events for both the deselected and the newly selected button; only
		// the selected one triggers an update.
		if (((Button) e.getSource()).getSelection()) {
			updateFieldStates();
		}
	}

	/**
	 * Written by the EngineConnector thread and read on the UI thread, hence volatile. A non-null
	 * value means a configuration from this dialog is registered with the manager.
	 */
	volatile EngineConfiguration _added = null;

	ModifyListener _config_clearer = null;
	Button _local_button;
	Button _remote_button;
	Button _cloud_button;
	Label _account_label;
	Combo _account_chooser;
	Composite _cloud_inputs;
	TextBlock _address;
	TextBlock _port;
	Composite _remote_inputs;
	boolean _is_remote;
	private List<CloudAccountConfiguration> _account_list;

	static class TextBlock {
		private final Label _label;
		final Text _content;

		/**
		 * When content_width is true, the text field stretches across the column. When false, it
		 * is left-aligned with a 60-pixel width hint.
		 */
		public TextBlock(Composite parent, final String key, final boolean content_width) {
			_label = new Label(parent, SWT.RIGHT);
			_label.setText(TextFactory.getText(key));
			_label.setLayoutData(new GridData(SWT.RIGHT, SWT.CENTER, false, false));
			_content = new Text(parent, SWT.SINGLE | SWT.BORDER);
			GridData gd = new GridData(SWT.FILL, SWT.CENTER, content_width, false);
			if (content_width == false) {
				gd.horizontalAlignment = SWT.BEGINNING;
				gd.widthHint = 60;
			}
			_content.setLayoutData(gd);
		}

		public void setVisible(final boolean b) {
			_label.setVisible(b);
			_content.setVisible(b);
		}

		public void setEnabled(final boolean b) {
			_label.setEnabled(b);
			_content.setEnabled(b);
		}
	}

	class EngineConnector implements Runnable {
		private final String _host;
		private final int _port;
		private final boolean _remote;
		private final Display _display;

		/**
		 * Captures all widget-derived values here on the UI thread, because run executes on a
		 * background thread that must not touch SWT widgets.
		 */
		EngineConnector() {
			_host = getHost();
			_port = getPort();
			_remote = _is_remote;
			_display = getDialogArea().getDisplay();
		}

		@Override
		public void run() {
			Runnable notifier;
			try {
				final EngineConfiguration ec;
				// For remote, asks the manager for the configuration of the given host and port.
				// For local, registers the single local configuration itself.
				if (_remote) {
					ec = EngineConfigurationManager.INSTANCE.getRemoteEngineConfiguration(new HostPort(_host, _port));
				} else {
					ec = LocalEngineConfiguration.INSTANCE;
					EngineConfigurationManager.INSTANCE.addConfiguration(ec);
				}
				// Set before enable, so both failure paths below can find the configuration: the
				// warning path keeps it and the error path removes it.
				_added = ec;
				_display.asyncExec(new MessageUpdater(TextFactory.getText(ADD_ENGINE_VERIFYING_KEY),
						IMessageProvider.INFORMATION));
				// May throw EngineValidationException. That case leaves the configuration
				// registered, shows a warning, and lets a second OK accept it.
				ec.enable();
				notifier = new Runnable() {

					@Override
					public void run() {
						closeDialog();
					}
				};
			} catch ( final EngineValidationException eve ) {
				// After showing the warning, attaches the clearer so that editing the address or
				// port discards this configuration.
				notifier = new MessageUpdater(TextFactory.getText(ADD_ENGINE_VALIDATION_FAILURE_KEY, eve.getMessage(), IDialogConstants.OK_LABEL),
						IMessageProvider.WARNING) {

					@Override
					public void run() {
						super.run();
						attachConfigurationClearer();
					}
				};
			} catch (Throwable t) {
				Debug.log.out("EngineConnector.run()", t);
				// Any other failure becomes an error message, with the detailed description
				// appended on a new line when present. The configuration is unregistered.
				DetailedError err = EnginesView.connectionError(t, _host);
				String description = err.getLongDescription();
				if (err.getDetailedDescription() != null) {
					description += '\n' + err.getDetailedDescription();
				}
				notifier = new MessageUpdater(description, IMessageProvider.ERROR);
				if (_added != null) {
					EngineConfigurationManager.INSTANCE.removeConfiguration(_added);
					_added = null;
				}
			}
			// Unlocks the controls before the notifier runs. Both runnables are posted through
			// asyncExec in this order, so the dialog is usable again when the message appears or
			// the dialog closes.
			_display.asyncExec(new Runnable() {

				@Override
				public void run() {
					setModifiable(true);
				}
			});
			_display.asyncExec(notifier);
		}
	}

	class MessageUpdater implements Runnable {
		private final String _message;
		private final int _type;

		MessageUpdater(final String msg, final int type) {
			_message = msg;
			_type = type;
		}

		@Override
		public void run() {
			// Errors go to the error area; any other type is shown as the normal message with that
			// type's icon.
			if (_type == IMessageProvider.ERROR) {
				setErrorMessage(_message);
			} else {
				setMessage(_message, _type);
			}
		}
	}

	/**
	 * Label/field keys.
	 */
	final static String ADD_ENGINE_MESSAGE_KEY = "AddEngine.message";
	final static String ADD_ENGINE_TITLE_KEY = "AddEngine.title";
	final static String ADD_ENGINE_TITLE_BAR_KEY = "AddEngine.title_bar";
	private final static String CLOUD_ACCOUNT_CHOOSER_MISSING = "AddEngine.no_cloud_account";
	final static String ADD_ENGINE_CONNECTING_KEY = "AddEngine.connecting";
	final static String ADD_ENGINE_VERIFYING_KEY = "AddEngine.verifying";

	final static String ADD_ENGINE_VALIDATION_FAILURE_KEY = "AddEngine.validation_failure";

	private final static String HOST_REQUIRED_KEY = "AddEngine.no_host";
	private final static String PORT_INVALID_KEY = "AddEngine.port_invalid";

	final static String ADD_REMOTE_KEY = "AddEngine.add_remote";
	final static String ADD_LOCAL_KEY = "AddEngine.add_local";

	final static String ATTRIBUTE_ADDRESS_KEY = "Address";
	final static String ATTRIBUTE_PORT_KEY = "Port";
}
