/*
 * Builds a new credentials dataset, lets the user edit it in a dataset editor pane, and adds it to
 * the repository when the wizard finishes. The constructor creates the dataset with username and
 * password columns and no rows. fillDataset replaces that content from a list of identities. It
 * adds a domain column only when the list is empty or some identity has a domain. The editor
 * exists only after createControl, so earlier fillDataset calls update just the dataset.
 * createIdentity returns an identity whose sources read this dataset's columns, and an
 * operation-history listener revalidates the page after each editor operation.
 */
package com.dalvinia.plugin.wpicore.wizards.authentication2;

import com.webperfcenter.param.DataSet;
import com.webperfcenter.param.ParamID;
import com.webperfcenter.trainer.model.HTTPTestCase;
import com.webperfcenter.util.ArrayUtils;
import com.webperfcenter.util.Debug;
import com.webperfcenter.util.TextFactory;
import com.dalvinia.net.http.auth.FixedIdentity;
import com.dalvinia.net.http.auth.Identity;
import com.dalvinia.net.http.auth.SimpleIdentity;
import com.dalvinia.plugin.wpicore.editors.OperationHelper;
import com.dalvinia.plugin.wpicore.editors.dataset.DatasetEditorPane;
import com.dalvinia.plugin.wpicore.editors.dataset.ReloadDatasetOperation;
import com.dalvinia.repository.Repository;
import com.dalvinia.swt.async.AsyncUpdater;
import com.dalvinia.trainer.playback.datasource.DatasetParameterSource;
import com.dalvinia.trainer.playback.datasource2.AutomatedDataSourceAuthor;
import com.dalvinia.trainer.playback.datasource2.DataSource;
import com.dalvinia.trainer.playback.datasource2.DataSourceInitializer;
import com.dalvinia.util.NameManager;
import com.dalvinia.util.StringUtils;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.eclipse.core.commands.operations.IOperationHistoryListener;
import org.eclipse.core.commands.operations.OperationHistoryEvent;
import org.eclipse.core.runtime.Assert;
import org.eclipse.jface.window.IShellProvider;
import org.eclipse.jface.wizard.WizardPage;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Control;
import org.eclipse.ui.PlatformUI;

public class CreateDatasetPage extends WizardPage implements IdentityPage, FinishablePage
{
	public CreateDatasetPage(String pageName, Repository repo, HTTPTestCase testcase)
	{
		super(pageName);
		Assert.isNotNull(repo);
		_repo = repo;
		_testcase = testcase;
		
		createDataset();
		setDescription(TextFactory.getText("AuthenticationWizard.createds.description"));
	}
	private void createDataset()
	{
		// The name comes from the localized User_Identities text together with the repository's
		// current dataset list.
		String name = NameManager.getInstance().getNewItemNameForInsertionInto(TextFactory.getText("User_Identities"), _repo.getDatasetList());
		String fieldnames[] = getDefaultFieldNames();
		// Each field gets an empty value array, so the dataset starts with two fields and zero
		// rows, and validateDataset would report the page incomplete.
		_dataset = new DataSet(name, fieldnames, new byte[fieldnames.length][0][]);
		_dataset.setLifespan(0);
		_dataset.setReusable(true);
		_dataset.setSharable(false);
	}
	public void fillDataset(List<FixedIdentity> identities)
	{
		String values[][];
		// An empty list yields three empty columns (username, password, domain). Because
		// _using_domains is forced true, the field names built below also number three and match
		// the columns.
		if (identities.isEmpty())
		{
			_using_domains = true;//make sure domains are part of the table at the end.
			values = new String[3][];
			Arrays.fill(values, StringUtils.EMPTY_STRING_ARRAY);
		}
		else
		{
			// The flag is cleared, then ORed with each add result, so a single non-null domain is
			// enough to keep the column. Example: (alice, pw, null) and (bob, pw2, CORP) give a
			// domains column of "" and "CORP" with the flag true.
			_using_domains = false;
			ArrayList<String> usernames = new ArrayList<String>(identities.size());
			ArrayList<String> passwords = new ArrayList<String>(identities.size());
			ArrayList<String> domains = new ArrayList<String>(identities.size());
			for (FixedIdentity id : identities)
			{
				add(id.getUsername(), usernames);
				add(id.getPassword(), passwords);
				_using_domains |= add(id.getDomain(), domains);
			}
			values = new String[][]{
				usernames.toArray(StringUtils.EMPTY_STRING_ARRAY),
				passwords.toArray(StringUtils.EMPTY_STRING_ARRAY)
			};
			// The domain column is appended only when used, so the values array stays the same
			// length as the field names computed below.
			if (_using_domains)
				values = ArrayUtils.addTo(values, domains.toArray(StringUtils.EMPTY_STRING_ARRAY));
		}
			
		String fieldnames[] = getDefaultFieldNames();
		if (_using_domains)
			fieldnames = ArrayUtils.addToStringArray(fieldnames, TextFactory.getText("Domain"));
			
		_dataset.setContent(fieldnames, values);
		// The column count may have changed between 2 and 3, so the editor is reset and its
		// removable-field limit recomputed.
		if (_dataset_editor != null)
		{
			_dataset_editor.reset();
			initializeEditorContraints();
		}
		validateDataset();
	}
	
	private static String[] getDefaultFieldNames()
	{
		return new String[]{
			TextFactory.getText("Username"),
			TextFactory.getText("Password"),
		};
	}
	
	/**
	 * A null value is stored as an empty string so every column keeps one entry per identity; the
	 * method returns true only for non-null values.
	 */
	private static boolean add(String value, ArrayList<String> values)
	{
		if (value == null)
		{
			values.add("");
			return false;
		}
		else 
		{
			values.add(value);
			return true;
		}
	}
	
	@Override
	public void createControl(Composite parent)
	{
		// The operation helper takes its shell from the wizard container, and the cast requires
		// that container to be an IShellProvider.
		_dataset_operation_support = new OperationHelper(PlatformUI.getWorkbench())
		{
			@Override
			public IShellProvider getShellProvider()
			{
				return (IShellProvider)getContainer();
			}
		};
		_dataset_editor = new DatasetEditorPane(_dataset_operation_support, parent, _repo, _dataset);
		_dataset_editor.setLifespanVisible(false);
		Control ctrl = _dataset_editor.getControl();
		_dataset_operation_support.addOperationListener(new DatasetImportListener(ctrl));
		
		// This must follow the editor's creation because initializeEditorContraints dereferences
		// _dataset_editor.
		initializeEditorContraints();
		
		setControl(ctrl);
	}
	private void initializeEditorContraints()
	{
		// The fixed columns cannot be removed: the first removable field is 3 with a domain column
		// and 2 without. This also clears the imported flag.
		int lastfield = COLUMN_DOMAIN;
		if (!_using_domains)
			lastfield--;
		
		_dataset_editor.setFirstRemovableField(lastfield + 1);
		_dataset_imported = false;
	}
	
	@Override
	public void dispose()
	{
		if (_dataset_operation_support != null)
		{
			_dataset_operation_support.dispose();
			_dataset_operation_support = null;
		}
		super.dispose();
	}
	
	/**
	 * Opens the editor on the password cell of the first row with an empty password. Nothing
	 * happens if there are no rows or every row has a password. The method needs createControl to
	 * have run.
	 */
	public void activateEditor()
	{
		for (int row = 0; row < _dataset.getNumberRows(); row++)
		{
			if (_dataset.getByteValue(COLUMN_PASSWORD, row).length == 0)
			{
				DatasetEditorPane.DatasetEditingSupport editsupport = _dataset_editor.getEditingSupport();
				editsupport.setEditFieldsFirst(true);
				editsupport.activateEditor(COLUMN_PASSWORD, row);
				return;
			}
		}
	}
	/**
	 * Returns null when the index is past the dataset's fields, for example the domain column on a
	 * two-column dataset.
	 */
	private DatasetParameterSource getFieldSource(DataSourceInitializer dsinit, int field)
	{
		if (field >= _dataset.getNumberFields())
			return null;
		return new DatasetParameterSource(dsinit, new ParamID(_dataset.getName(), _dataset.getField(field)));
	}
	@Override
	public Identity createIdentity()
	{
		// All sources share one initializer context, and the domain source stays null unless
		// domains are in use.
		DataSourceInitializer dsinit = DataSourceInitializer.createNewContext(AutomatedDataSourceAuthor.AuthenticationWizard);
		DatasetParameterSource usernamesrc = getFieldSource(dsinit, COLUMN_USERNAME);
		DatasetParameterSource passwordsrc = getFieldSource(dsinit, COLUMN_PASSWORD);
		DatasetParameterSource domainsrc = null;
		if (_using_domains)
			domainsrc = getFieldSource(dsinit, COLUMN_DOMAIN);
		return new SimpleIdentity((DataSource)usernamesrc, (DataSource)passwordsrc, (DataSource)domainsrc, null);
	}
	
	public DataSet getDataset()
	{
		return _dataset;
	}
	
	@Override
	public void finish()
	{
		// A second finish call only logs an IllegalStateException, so the repository never
		// receives the same dataset twice.
		if (_repo.getDatasetList().contains(_dataset))
			Debug.log.out("CreateDatasetPage.finish - ", new IllegalStateException("Added the same dataset twice."));
		else
			_repo.addDataset(_dataset);
	}
	
	public boolean needsUserToAssociateFields()
	{
		return _dataset_imported;
	}
	
	void validateDataset()
	{
		// Zero rows (for example after an empty identity list) leaves the page incomplete until
		// the user adds a row.
		setPageComplete(_dataset.getNumberFields() > 0 && _dataset.getNumberRows() > 0);
	}
	
	/**
	 * Each update runs on the UI thread through asyncIfNotDisposed, so widgets are touched only
	 * while the control is still alive.
	 */
	class DatasetImportListener implements IOperationHistoryListener
	{
		private final Control _control;
		
		
		public DatasetImportListener(Control ctrl)
		{
			Assert.isNotNull(ctrl);
			_control = ctrl;
		}
		@Override
		public void historyNotification(OperationHistoryEvent event)
		{
			switch (event.getEventType())
			{
			case OperationHistoryEvent.DONE:
			case OperationHistoryEvent.REDONE:
			case OperationHistoryEvent.UNDONE:
				if (event.getOperation() instanceof ReloadDatasetOperation)
					AsyncUpdater.asyncIfNotDisposed(_control, new Runnable()
					{
						@Override
						public void run()
						{
							// After a reload the dataset's columns are no longer the fixed layout,
							// so every field becomes removable and needsUserToAssociateFields
							// reports true.
							_dataset_imported = true;
							_dataset_editor.setFirstRemovableField(0);//allow editing.  
							validateDataset();
						}
					});
				else
					AsyncUpdater.asyncIfNotDisposed(_control, new Runnable()
					{
						@Override
						public void run()
						{
							validateDataset();
						}
					});
				break;// don't distinguish between done, redo and undo.
			}
		}
	}
	
	/**
	 * Starts true; initializeEditorContraints clears it and a dataset reload sets it again.
	 */
	boolean _dataset_imported = true;
	private DataSet _dataset;
	private HTTPTestCase _testcase;
	private boolean _using_domains;
	private final Repository _repo;
	DatasetEditorPane _dataset_editor;
	OperationHelper _dataset_operation_support;
	
	/**
	 * These indices follow the order of getDefaultFieldNames, with domain appended third.
	 */
	private static final int COLUMN_USERNAME = 0;
	private static final int COLUMN_PASSWORD = 1;
	private static final int COLUMN_DOMAIN = 2;
}
