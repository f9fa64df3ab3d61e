/*
 * Shows only the monitoring accounts from CloudAccountConfiguration.readConfigurations and lets
 * the user add, edit, duplicate and remove them. createContents builds the list and buttons and
 * loads the accounts into _account_list, and populateAccountList rebuilds the list box from it
 * after each change, so row i is _account_list.get(i). Every account is edited through
 * MonitoringAccountEditDialog. Removed accounts collect in _deleted_account_list, and performOk
 * saves the kept accounts and then deletes the removed ones.
 */
package com.dalvinia.plugin.wpicore.prefs;

import com.webperfcenter.trainer.controller.engines.CloudAccountConfiguration;
import com.webperfcenter.trainer.controller.engines.MonitoringAccountConfiguration;
import com.webperfcenter.util.Debug;
import com.webperfcenter.util.TextFactory;
import com.dalvinia.plugin.wpicore.WpiCore;
import com.dalvinia.plugin.wpicore.dialogs.DetailedErrorDialog;
import com.dalvinia.swt.WPImageCache;
import com.dalvinia.util.DetailedError;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Collections;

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
 * User preferences page for defining monitoring account information. 
 */
public class CloudWatchAccountPage extends org.eclipse.jface.preference.PreferencePage implements IWorkbenchPreferencePage, SelectionListener
{

	public CloudWatchAccountPage()
	{
		setPreferenceStore(WpiCore.getDefault().getPreferenceStore());
		setImageDescriptor(WPImageCache.getInstance().getImageDescriptor("logo16.png"));
		// Without Restore Defaults and Apply, changes reach storage only through performOk.
		noDefaultAndApplyButton();
	}
	
	public void init(IWorkbench workbench)
	{
	}

	protected Control createContents(Composite parent)
	{
		Composite body = new Composite(parent,SWT.NONE);
		body.setLayout(new GridLayout(2,false));
		
		
		
		// SWT.WRAP with a widthHint of 400 makes the long description wrap instead of widening the
		// page.
		Label label = new Label(body,SWT.WRAP);
		label.setText(TextFactory.getText("CloudWatchAccountPage.description"));
		final GridData labelData = new GridData(SWT.FILL,SWT.FILL,true,false,2,1);
		labelData.widthHint = 400;
		label.setLayoutData(labelData);
		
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
		
		for (CloudAccountConfiguration config : CloudAccountConfiguration.readConfigurations())
		{
			// Keeps only monitoring configurations, cast so the list stays typed; the other cloud
			// account page takes the rest from the same source.
			if (config instanceof MonitoringAccountConfiguration)
				_account_list.add((MonitoringAccountConfiguration)config);
		}
		populateAccountList();
		
		return body;
	}
	

	
	/**
	 * Java generics are invariant, so the typed lists are copied into
	 * ArrayList<CloudAccountConfiguration> before being passed on. Saving runs first, so an
	 * IOException there also skips deletion. Returns true in every case, so the page closes after
	 * the error dialog.
	 */
	public boolean performOk ()
	{
		try
		{
			ArrayList<CloudAccountConfiguration> toSave = new ArrayList<>(_account_list);
			CloudAccountConfiguration.saveConfigurations(toSave);
			ArrayList<CloudAccountConfiguration> toDelete = new ArrayList<>(_deleted_account_list);
			CloudAccountConfiguration.deleteConfigurations(toDelete);
		}
		catch (IOException e)
		{
			Debug.log.out("CloudWatchAccountPage.performOk()", e);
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
	 * Rebuilds the rows in _account_list order and disables the selection-dependent buttons, since
	 * removeAll leaves no row selected.
	 */
	private void populateAccountList()
	{
		_account_listbox.removeAll();
		for (MonitoringAccountConfiguration config : _account_list)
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
			// In single-selection mode the count is 0 or 1, so all three buttons share one flag.
			boolean has_sel = _account_listbox.getSelectionCount() > 0;
			_remove_button.setEnabled(has_sel);
			_edit_button.setEnabled(has_sel);
			_duplicate_button.setEnabled(has_sel);
		}
		else if (e.getSource() == _add_button)
		{
			// The list receives dialog.getAccount() only on OK; a cancelled new account is
			// dropped.
			MonitoringAccountEditDialog dialog = new MonitoringAccountEditDialog(getShell(), new MonitoringAccountConfiguration());
			if (dialog.open() == org.eclipse.jface.window.Window.OK)
			{
				_account_list.add(dialog.getAccount());
				populateAccountList();
			}
		}
		else if (e.getSource() == _edit_button)
		{
			// The stored object goes to the dialog and is not replaced in _account_list, so OK
			// only needs the list box rebuilt.
			MonitoringAccountConfiguration account = _account_list.get(_account_listbox.getSelectionIndex());
			MonitoringAccountEditDialog dialog = new MonitoringAccountEditDialog(getShell(), account);
			if (dialog.open() == org.eclipse.jface.window.Window.OK)
			{
				populateAccountList();
			}
		}
		else if (e.getSource() == _duplicate_button)
		{
			// The clone is edited, so cancelling the dialog leaves the original untouched.
			MonitoringAccountConfiguration account = (MonitoringAccountConfiguration)_account_list.get(_account_listbox.getSelectionIndex()).clone();
			// The copy gets its own id and name, so it is stored beside the original.
			account.differentiate(Collections.unmodifiableList(_account_list));
			MonitoringAccountEditDialog dialog = new MonitoringAccountEditDialog(getShell(), account);
			if (dialog.open() == org.eclipse.jface.window.Window.OK)
			{
				// The copy lands right after its source, e.g. duplicating row 0 inserts at index
				// 1, and that row is reselected after the rebuild.
				int insertAt = _account_listbox.getSelectionIndex() + 1;
				_account_list.add(insertAt, account);
				populateAccountList();
				_account_listbox.setSelection(insertAt); 
			}
		}
		else if (e.getSource() == _remove_button)
		{
			MonitoringAccountConfiguration account = _account_list.get(_account_listbox.getSelectionIndex());
			if (account != null)
			{
				// The account is kept in _deleted_account_list so performOk can delete its stored
				// configuration.
				_account_list.remove(account);
				_deleted_account_list.add(account);
			}
			populateAccountList();
		}
	}
	
	/**
	 * Working copy of the monitoring accounts, in list box row order; nothing is persisted until
	 * performOk.
	 */
	private ArrayList <MonitoringAccountConfiguration> _account_list = new ArrayList<MonitoringAccountConfiguration>();
	/**
	 * Monitoring accounts removed this session, deleted from storage after the save in performOk.
	 */
	private ArrayList <MonitoringAccountConfiguration> _deleted_account_list = new ArrayList<MonitoringAccountConfiguration>();
	private Button _add_button;
	private Button _remove_button;
	private Button _edit_button;
	private Button _duplicate_button;
	private List _account_listbox;
	public static final String ID = "com.dalvinia.plugin.wpicore.prefs.cloudwatch";
}
