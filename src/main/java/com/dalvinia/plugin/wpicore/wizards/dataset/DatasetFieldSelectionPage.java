package com.dalvinia.plugin.wpicore.wizards.dataset;

import com.webperfcenter.param.DataSet;
import com.webperfcenter.util.TextFactory;
import com.dalvinia.repository.Repository;
import com.dalvinia.repository.RepositoryManager;
import com.dalvinia.repository.WptRepository;

import java.util.Collection;
import java.util.Iterator;

import org.eclipse.jface.wizard.WizardPage;
import org.eclipse.swt.SWT;
import org.eclipse.swt.events.ModifyEvent;
import org.eclipse.swt.events.ModifyListener;
import org.eclipse.swt.events.SelectionAdapter;
import org.eclipse.swt.events.SelectionEvent;
import org.eclipse.swt.layout.GridData;
import org.eclipse.swt.layout.GridLayout;
import org.eclipse.swt.widgets.Combo;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Label;

/**
 * Wizard page for selecting a repository, dataset, and field name for saving dynamic parameter
 * values.
 *
 * @see DatasetFieldCreationApprovalPage
 */
class DatasetFieldSelectionPage extends WizardPage {

  
  /**
   * Creates the wizard page for the dataset field creation wizard.
   *
   */
  DatasetFieldSelectionPage() {
    // The title comes from the entry "DatasetFieldSelectionPage.SelectionPage".
    super(PAGE_NAME, TextFactory.getText("DatasetFieldSelectionPage." + PAGE_NAME), null);
  }

  /**
   * Common layout data used throughout the page.
   */
  private static GridData createLayoutData(boolean grabHoriz) {
    return new GridData(SWT.FILL, SWT.FILL, grabHoriz, false);
  }


  private static void createLabel(Composite parent, String txt_key) {
    Label lbl = new Label(parent, SWT.LEFT);
    lbl.setLayoutData(createLayoutData(false));
    lbl.setText(TextFactory.getText("DatasetFieldSelectionPage." + txt_key));
  }


  /*
   * (non-Javadoc)
   *
   * @see org.eclipse.jface.dialogs.DialogPage#createControl(org.
   * eclipse.swt.widgets.Composite)
   */
  @Override
  public void createControl(Composite parent) {
    setMessage(TextFactory.getText("DatasetFieldSelectionPage.message"));
    setDescription(TextFactory.getText("DatasetFieldSelectionPage.description"));
    
    // Two columns: each row holds a label and then its selector.
    parent = new Composite(parent, SWT.NONE);
    parent.setLayout(new GridLayout(2, false));
    
    createLabel(parent, "repository");
    _repo_selector = createRepositorySelector(parent);
    
    createLabel(parent, "dataset");
    // Order matters. The dataset selector hooks the repository selector, and the field selector
    // hooks the dataset selector, so each must be created after the one it listens to.
    _dataset_selector = createDatasetSelector(parent);
    
    createLabel(parent, "field");
    _field_selector = createFieldSelector(parent);
    
    setControl(parent);
    
    // The default selection fires before the validator is attached. The dataset listener still
    // fills the list, and validateOptions is called once the validator is attached.
    selectDefaultOptions();
    SelectionValidator validator = new SelectionValidator();
    _repo_selector.addSelectionListener(validator);
    _dataset_selector.addModifyListener(validator);
    _field_selector.addModifyListener(validator);
    validateOptions();
  }


  /**
   * Initializes the dataset creator to select the first available repository from among {@link RepositoryManager}.
   */
  
  private void selectDefaultOptions() {
    // Without a writable repository nothing is selected and the dataset list stays empty.
    if (_repo_selector.getItemCount() <= 0) {
      return;
    }
    _repo_selector.select(0);
    // select() raises no event, so the listeners are notified by hand to fill the dataset list.
    _repo_selector.notifyListeners(SWT.Selection, null);
  }
  
  
  /**
   * Enables the next page button when all the necessary selections have been made.
   */
  void validateOptions() {
    // Requires a repository and non-empty dataset and field names.
    setPageComplete(_repo_selector.getSelectionIndex() >= 0
        && getSelectedDataSetName().length() > 0
        && getSelectedFieldName().length() > 0);
  }
  

  private class SelectionValidator extends SelectionAdapter implements ModifyListener {
    /*
     * (non-Javadoc)
     *
     * @see org.eclipse.swt.events.SelectionAdapter#widgetSelected(org.eclipse.swt.events.SelectionEvent)
     */
    @Override
    public void widgetSelected(SelectionEvent evt) {
      validateOptions();
    }
    
    
    /*
     * (non-Javadoc)
     *
     * @see org.eclipse.swt.events.ModifyListener#modifyText(org.eclipse.swt.events.ModifyEvent)
     */
    @Override
    public void modifyText(ModifyEvent evt) {
      validateOptions();
    }
  }


  /**
   * Creates the drop down repository selector.
   */
  private static Combo createRepositorySelector(Composite parent) {
    // Read-only, so the text is always a listed file path, which getSelectedRepository looks up.
    Combo rs = new Combo(parent, SWT.DROP_DOWN | SWT.READ_ONLY);
    rs.setLayoutData(createLayoutData(true));

    // Fill in repositories
    Collection repos = RepositoryManager.getInstance().getRepositoryList();
    for (Iterator i = repos.iterator(); i.hasNext(); ) {
      // List only read-write repositories
      WptRepository repo = (WptRepository) i.next();
      if (repo.isWriteEnabled()) {
        rs.add(repo.getFilePath());
      }
    }
    return rs;
  }
  
  
  Repository getSelectedRepository() {
    return RepositoryManager.getInstance().getRepository(_repo_selector.getText());
  }
  
  
  DataSet getSelectedDataSet() {
    // Null when the typed name matches no dataset in the repository, which is how a new dataset is
    // told apart.
    return getSelectedRepository().getDataset(getSelectedDataSetName());
  }
  
  
  String getSelectedDataSetName() {
    return _dataset_selector.getText();
  }


  String getSelectedFieldName() {
    return _field_selector.getText();
  }
  
  
  /**
   * Creates the drop down dataset selector.
   */
  private Combo createDatasetSelector(Composite parent) {
    final Combo ds = new Combo(parent, SWT.DROP_DOWN);
    ds.setLayoutData(createLayoutData(true));

    // Fill in dataset according to selected repository
    _repo_selector.addSelectionListener(new SelectionAdapter() {
      public void widgetSelected(SelectionEvent evt) {
        if (ds.getSelectionIndex() >= 0) {
          ds.clearSelection();
        }
        ds.removeAll();
        
        Repository repo = getSelectedRepository();

        // A name only gets suggested when none is present, so a typed name survives a repository
        // change. The field name is reset along with it.
        if (ds.getText().length() == 0) {
          // Suggest a name for the dataset if none is selected (e.g., a new repository)
          ds.setText(DataSet.getNextDataSetName(repo));
          _field_selector.setText(TextFactory.getText("DatasetFieldSelectionPage.suggested_field_name"));
        }
                      
        Collection<DataSet> datasets = repo.getDatasetList();
        for (DataSet dataset : datasets) {
          ds.add(dataset.getName());
        }
      }
    });
    return ds;
  }
  
  
  /**
   * Creates the drop down field selector.
   */
  private Combo createFieldSelector(Composite parent) {
    final Combo fs = new Combo(parent, SWT.DROP_DOWN);
    fs.setLayoutData(createLayoutData(true));

    // Fill in fields according to selected dataset
    _dataset_selector.addSelectionListener(new SelectionAdapter() {
      
      public void widgetSelected(SelectionEvent e) {
        // This runs only when a dataset is picked from the list, not on typing.
        if (fs.getSelectionIndex() >= 0) {
          fs.clearSelection();
        }
        fs.removeAll();
        DataSet dataset = getSelectedDataSet();
        // A typed new name leaves the field list empty but keeps the field text.
        if (dataset == null) {
          // The user has typed in a new dataset name
          return;
        }
        
        // Put in new field names
        fs.setItems(dataset.getFieldNames());
        if (fs.getText().length() == 0) {
          // The next free field name is suggested only when no field name is present.
          fs.setText(dataset.getNextFieldName());
        }
      }
    });
    // Initial suggestion, shown before any dataset is picked.
    fs.setText(TextFactory.getText("DatasetFieldSelectionPage.suggested_field_name"));
    return fs;
  }

  
  /**
   * Drop-down element for the selection of the repository containing the dataset.
   */
  Combo _repo_selector;
  /**
   * Drop-down element for the name of the dataset containing the field for parameter values.
   */
  Combo _dataset_selector;
  /**
   * Drop-down element for the repository field name that will contain the parameter values.
   */
  Combo _field_selector;
  
  
  /**
   * The name of this wizard page.
   */
  private static final String PAGE_NAME = "SelectionPage"; //$NON-NLS-1$
}
