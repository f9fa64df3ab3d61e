/*
 * Shows the non-monitoring cloud accounts from CloudAccountConfiguration.readConfigurations in an
 * SWT list and lets the user add, edit, duplicate and remove them. The page also holds an
 * auto-connect-on-startup check box and an idle-engine termination duration. createContents builds
 * the widgets and fills _account_list, and populateAccountList rebuilds the list box from it after
 * each change, so row i is always _account_list.get(i). Removed accounts move to
 * _deleted_account_list, and only performOk writes the settings, saves the kept accounts and
 * deletes the removed ones. widgetSelected handles every list and button event by comparing the
 * event source.
 */
package com.dalvinia.plugin.wpicore.prefs;

import com.webperfcenter.trainer.controller.engines.CloudAccountConfiguration;
import com.webperfcenter.trainer.controller.engines.MonitoringAccountConfiguration;
import com.webperfcenter.trainer.controller.engines.amazon.AmazonConfiguration;
import com.webperfcenter.trainer.controller.engines.azure.AzureConfiguration;
import com.webperfcenter.trainer.model.SystemProperties;
import com.webperfcenter.util.Debug;
import com.webperfcenter.util.TextFactory;
import com.dalvinia.jface.ContextHelpContainer;
import com.dalvinia.plugin.wpicore.WpiCore;
import com.dalvinia.plugin.wpicore.dialogs.DetailedErrorDialog;
import com.dalvinia.plugin.wpicore.widgets.duration.DurationWidget;
import com.dalvinia.swt.WPImageCache;
import com.dalvinia.util.DetailedError;
import com.dalvinia.util.Duration;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.EnumSet;

import org.eclipse.jface.dialogs.MessageDialog;
import org.eclipse.swt.SWT;
import org.eclipse.swt.events.SelectionEvent;
import org.eclipse.swt.events.SelectionListener;
import org.eclipse.swt.layout.GridData;
import org.eclipse.swt.layout.GridLayout;
import org.eclipse.swt.widgets.Button;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Control;
import org.eclipse.swt.widgets.Label;
import org.eclipse.swt.widgets.List;
import org.eclipse.ui.IWorkbench;
import org.eclipse.ui.IWorkbenchPreferencePage;
import org.eclipse.ui.PlatformUI;

/**
 * User preferences page for defining account information for cloud engines. 
 */
public class CloudAccountPage extends org.eclipse.jface.preference.PreferencePage implements IWorkbenchPreferencePage, SelectionListener
{

	public CloudAccountPage()
	{
		setPreferenceStore(WpiCore.getDefault().getPreferenceStore());
		setImageDescriptor(WPImageCache.getInstance().getImageDescriptor("logo16.png"));
		// Hides Restore Defaults and Apply, so nothing is written until OK runs performOk.
		noDefaultAndApplyButton();
	}
	
	public void init(IWorkbench workbench)
	{
	}

	/**
	 * The body is a two-column grid: the list spans one column and four rows with the four buttons
	 * stacked beside it, while the help header, check box and shutdown settings each span both
	 * columns.
	 */
	protected Control createContents(Composite parent)
	{
		Composite body = new Composite(parent,SWT.NONE);
		body.setLayout(new GridLayout(2,false));
		
		ContextHelpContainer label_help = 
				new ContextHelpContainer(body,
					       			     "com.dalvinia.analyzer.help.cloud_account_ec2",
					       			     false);
			label_help.setLayoutData(new GridData(SWT.FILL,SWT.FILL,true,false,2,1));
		
		// The label is a child of the help container, not of body, so it appears inside the help
		// header.
		Label label = new Label(label_help,SWT.NONE);
		label.setText(TextFactory.getText("CloudAccountPage.title.short_desc"));
		
		_account_listbox = new List(body,SWT.BORDER | SWT.SINGLE);
		_account_listbox.setLayoutData(new GridData(SWT.FILL,SWT.FILL,true,true,1,4));
		_account_listbox.addSelectionListener(this);
		
		_add_button = new Button(body,SWT.PUSH);
		_add_button.setLayoutData(new GridData(SWT.FILL,SWT.BEGINNING,false,false,1,1));
		_add_button.setText(TextFactory.getText("Add..."));
		_add_button.addSelectionListener(this);
		
		_remove_button = new Button(body,SWT.PUSH);
		_remove_button.setLayoutData(new GridData(SWT.FILL,SWT.BEGINNING,false,false,1,1));
		_remove_button.setText(TextFactory.getText("Remove"));
		// Remove, Edit and Duplicate start disabled because no row is selected yet; widgetSelected
		// enables them when the list gets a selection.
		_remove_button.setEnabled(false);
		_remove_button.addSelectionListener(this);
		
		_edit_button = new Button(body,SWT.PUSH);
		_edit_button.setLayoutData(new GridData(SWT.FILL,SWT.BEGINNING,false,false,1,1));
		_edit_button.setText(TextFactory.getText("Edit..."));
		_edit_button.setEnabled(false);
		_edit_button.addSelectionListener(this);
		
		_duplicate_button = new Button(body,SWT.PUSH);
		_duplicate_button.setLayoutData(new GridData(SWT.FILL,SWT.BEGINNING,false,false,1,1));
		_duplicate_button.setText(TextFactory.getText("Duplicate..."));
		_duplicate_button.setEnabled(false);
		_duplicate_button.addSelectionListener(this);
		
		SystemProperties sysprops = SystemProperties.getInstance();
		_restore_on_startup = new Button(body,SWT.CHECK);
		_restore_on_startup.setLayoutData(new GridData(SWT.BEGINNING,SWT.BEGINNING,false,false,2,1));
		_restore_on_startup.setText(TextFactory.getText("CloudAccounts.restore_on_startup"));
		// Starts from the stored value; the check box state goes back to SystemProperties only in
		// performOk.
		_restore_on_startup.setSelection(sysprops.willAutoConnectToCloudEnginesOnStartup());
		
		createShutdownSettings(body);
		
		
		// monitoring accounts are managed on their own page
		for (CloudAccountConfiguration config : CloudAccountConfiguration.readConfigurations())
		{
			if (!(config instanceof MonitoringAccountConfiguration))
				_account_list.add(config);
		}
		// Runs after loading so the list box rows line up with _account_list.
		populateAccountList();
		
		return body;
	}
	
	/**
	 * Builds a nested two-column composite with every spacing and margin set to zero, so the label
	 * and duration widget sit flush as one cell spanning both body columns. The duration can be
	 * entered only in minutes or hours and starts at the stored termination duration.
	 */
	public void createShutdownSettings(Composite body)
	{
		Composite shutdown_settings = new Composite(body,SWT.NONE);
		shutdown_settings.setLayoutData(new GridData(SWT.BEGINNING,SWT.BEGINNING,false,false,2,1));
		GridLayout layout = new GridLayout(2,false);
		layout.horizontalSpacing = 0; layout.verticalSpacing = 0; layout.marginBottom = 0; layout.marginTop = 0;
		layout.marginLeft = 0; layout.marginRight = 0; layout.marginHeight = 0; layout.marginWidth = 0;
		shutdown_settings.setLayout(layout);
		
		Label terminate_label = new Label(shutdown_settings,SWT.NONE);
		terminate_label.setText(TextFactory.getText("CloudAccounts.terminate_label"));
		terminate_label.setLayoutData(new GridData(GridData.FILL,GridData.CENTER,false,false));

		_idle_period = new DurationWidget(shutdown_settings,SWT.NONE,EnumSet.of(Duration.Unit.MINUTES,Duration.Unit.HOURS));
		_idle_period.setLayoutData(new GridData(GridData.BEGINNING,GridData.CENTER,true,false));
		_idle_period.setSelection(SystemProperties.getInstance().getIdleEngineTerminationDuration());
	}
	
	/**
	 * The check box and duration are stored before the account files are written, so those two
	 * settings are kept even if saving throws IOException. Saving runs before deletion, so a
	 * failed save also skips deleteConfigurations. Returns true in every case, so the page closes
	 * after the error dialog.
	 */
	public boolean performOk ()
	{
		SystemProperties props = SystemProperties.getInstance();
		props.setAutoConnectToCloudEnginesOnStartup(_restore_on_startup.getSelection());
		
		props.setIdleEngineTerminationDuration(_idle_period.getSelection());
		try
		{
			CloudAccountConfiguration.saveConfigurations(_account_list);
			CloudAccountConfiguration.deleteConfigurations(_deleted_account_list);
		}
		catch (IOException e)
		{
			Debug.log.out("LoadEnginePage.performOk() - ");
			// The error dialog shows a short and a long description plus two suggested solutions,
			// all looked up through TextFactory.
			DetailedError err = new DetailedError("",
					 							  TextFactory.getText("Error"),
					 							  TextFactory.getText("CloudAccountPage.save_error.short_desc"),
					 							  TextFactory.getText("CloudAccountPage.save_error.long_desc"),
					 							  new String[]{ TextFactory.getText("CloudAccountPage.save_error.solution1"),
					 								  			TextFactory.getText("CloudAccountPage.save_error.solution2")});					

				  DetailedErrorDialog dlg = new DetailedErrorDialog(PlatformUI.getWorkbench().getActiveWorkbenchWindow().getShell(),
				  		  	   									err);
				  dlg.open();
				
		}
		return true;
	}
	
	/**
	 * Clears the list box and re-adds display names in _account_list order. The
	 * selection-dependent buttons are disabled because removeAll leaves no row selected.
	 */
	private void populateAccountList()
	{
		_account_listbox.removeAll();
		for (CloudAccountConfiguration config : _account_list)
		{
			_account_listbox.add(config.getDisplayName());
		}
		_edit_button.setEnabled(false);
		_remove_button.setEnabled(false);
		_duplicate_button.setEnabled(false);
	}

	public void widgetDefaultSelected(SelectionEvent e)
	{
	}

	public void widgetSelected(SelectionEvent e)
	{
		if (e.getSource() == _account_listbox)
		{
			// With SWT.SINGLE the count is only 0 or 1, so one check covers all three buttons.
			if (_account_listbox.getSelectionCount() == 0)
			{
				_remove_button.setEnabled(false);
				_edit_button.setEnabled(false);
				_duplicate_button.setEnabled(false);
			}
			else
			{
				_remove_button.setEnabled(true);
				_edit_button.setEnabled(true);
				_duplicate_button.setEnabled(true);
			}
		}
		else if (e.getSource() == _add_button)
		{
			// A negative result means the provider dialog was cancelled, so nothing is created and
			// no disclaimer is shown.
			int provider = chooseProvider();
			if (provider < 0)
				return;
			
			MessageDialog.openWarning(getShell(), 
									  TextFactory.getText("Please_read_carefully"), 
									  TextFactory.getText("CloudAccountPage.new_account_disclaimer"));
			
			CloudAccountConfiguration o;
			// Any other provider value, which here can only be PROVIDER_AWS, gives an Amazon
			// configuration.
			if (provider == PROVIDER_AZURE)
				o = new AzureConfiguration();
			else 
				o = new AmazonConfiguration();
			
			// The new configuration joins _account_list only on OK; on cancel it is dropped.
			if (openAccountDialog(o) == org.eclipse.jface.window.Window.OK)
			{
				_account_list.add(o);
				populateAccountList();
			}
		}
		else if (e.getSource() == _edit_button)
		{
			// The dialog receives the stored object itself and nothing replaces it in
			// _account_list, so on OK only the list box is rebuilt to show any new display name.
			CloudAccountConfiguration account = _account_list.get(_account_listbox.getSelectionIndex());
			if (openAccountDialog(account) == org.eclipse.jface.window.Window.OK)
			{
				populateAccountList();
			}
		}
		else if (e.getSource() == _duplicate_button)
		{
			CloudAccountConfiguration account = _account_list.get(_account_listbox.getSelectionIndex());
			// The clone is what gets edited, so cancelling leaves the original account unchanged.
			account = account.clone();
			
			// An unmodifiable view lets differentiate compare against the existing accounts
			// without being able to change the list.
			account.differentiate(Collections.unmodifiableList(_account_list));
			
			if (openAccountDialog(account) == org.eclipse.jface.window.Window.OK)
			{
				// The copy goes right after its source; duplicating row 2 inserts at index 3, and
				// setSelection reselects it because populateAccountList cleared the selection.
				int insertAt = _account_listbox.getSelectionIndex() + 1;
				_account_list.add(insertAt, account);
				populateAccountList();
				_account_listbox.setSelection(insertAt);
			}
		}
		else if (e.getSource() == _remove_button)
		{
			CloudAccountConfiguration account = _account_list.get(_account_listbox.getSelectionIndex());
			if (account != null)
			{
				// The removed object is kept in _deleted_account_list so performOk can delete its
				// stored configuration.
				_account_list.remove(account);
				_deleted_account_list.add(account);
			}
			populateAccountList();
		}
	}

	/**
	 * These values equal the button indices in chooseProvider's dialog: index 0 is AWS and index 1
	 * is Azure.
	 */
	private static final int PROVIDER_AWS = 0;
	private static final int PROVIDER_AZURE = 1;

	/**
	 * Brings up a dialog asking the user to choose between Azure and AWS. 
	 * 
	 * @return PROVIDER_AZURE or PROVIDER_AWS or -1 if the user opted to cancel.
	 */
	private int chooseProvider()
	{
		MessageDialog dialog = new MessageDialog(getShell(), 
												 TextFactory.getText("CloudAccounts.provider_choice.title"),
												 null, 
												 TextFactory.getText("CloudAccounts.provider_choice.message"), 
												 MessageDialog.QUESTION, 
												 new String[] { 
														 TextFactory.getText("CloudAccounts.provider.aws"),
														 TextFactory.getText("CloudAccounts.provider.azure"),
														 TextFactory.getText("Cancel")
												 }, 
												 0);
		// open returns the index of the pressed button; Cancel is index 2, and that or any other
		// value maps to -1.
		int choice = dialog.open();
		if (choice == 0)
		{
			return PROVIDER_AWS;
		}
		else if (choice == 1)
		{
			return PROVIDER_AZURE;
		}
		else
		{
			return -1;
		}

	}

	/**
	 * Opens an account editor dialog for the specified cloud config.
	 * 
	 * @param account the account to edit
	 * @return OK or CANCEL. 
	 */
	private int openAccountDialog(CloudAccountConfiguration account)
	{
		// Chooses the editor by runtime type; a configuration of neither type returns CANCEL
		// without a dialog, so callers treat it like a user cancel.
		if (account instanceof AzureConfiguration)
		{
			return new AzureAccountEditDialog(getShell(), (AzureConfiguration)account).open();
		}
		else if (account instanceof AmazonConfiguration)
		{
			return new AmazonAccountEditDialog(getShell(), (AmazonConfiguration)account).open();
		}

		return org.eclipse.jface.window.Window.CANCEL;
	}

	/**
	 * Working copy of the accounts, in the same order as the list box rows; nothing here is
	 * persisted until performOk.
	 */
	private ArrayList <CloudAccountConfiguration> _account_list = new ArrayList<>();
	/**
	 * Accounts removed during this session, deleted from storage by performOk after the save.
	 */
	private ArrayList <CloudAccountConfiguration> _deleted_account_list = new ArrayList<>();
	private Button _add_button;
	private Button _remove_button;
	private Button _edit_button;
	private Button _duplicate_button;
	private Button _restore_on_startup;
	private List _account_listbox;
	public static final String ID = "com.dalvinia.plugin.wpicore.prefs.cloudaccount";
	/**
	 * Idle time after which engines are terminated, written to SystemProperties in performOk.
	 */
	private DurationWidget _idle_period;
}
