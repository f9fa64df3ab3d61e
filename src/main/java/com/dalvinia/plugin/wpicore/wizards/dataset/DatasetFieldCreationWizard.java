package com.dalvinia.plugin.wpicore.wizards.dataset;

import com.webperfcenter.param.DataSet;

import java.util.Iterator;

import org.eclipse.jface.dialogs.IPageChangeProvider;
import org.eclipse.jface.dialogs.IPageChangedListener;
import org.eclipse.jface.dialogs.PageChangedEvent;
import org.eclipse.jface.wizard.IWizardContainer;
import org.eclipse.jface.wizard.Wizard;
import org.eclipse.jface.wizard.WizardDialog;
import org.eclipse.swt.widgets.Shell;

/**
 * Creates a wizard to save to the dataset those values that are collected by a prior
 * non-wizard configuration workflow step. The wizard performs the following activities:
 * <ol>
 * <li>select the repository, dataset, and field;</li>
 * <li>confirm the changes that will be made to the dataset;</li>
 * <li>save the collected values to the dataset.</li>
 * </ol>
 * 
 */
public class DatasetFieldCreationWizard extends Wizard {

  
  /**
   * Initializes a field creation wizard to create a field for the repository parameter values
   * collected by the given creator.
   */
  public DatasetFieldCreationWizard(DatasetFieldCreator dfc) {
    _creator = dfc;
  }
  
  
  /*
   * (non-Javadoc)
   * @see org.eclipse.jface.wizard.Wizard#addPages()
   */
  @Override
  public void addPages() {
    // The approval page reads the selection page through _select_page, so the selection page must
    // exist and come first.
    _select_page = new DatasetFieldSelectionPage();
    addPage(_select_page);
    _approve_page = new DatasetFieldCreationApprovalPage();
    addPage(_approve_page);
  }


  /*
   * (non-Javadoc)
   * @see org.eclipse.jface.wizard.Wizard#performFinish()
   */
  @Override
  public boolean performFinish() {
    DataSet dataset = _select_page.getSelectedDataSet();
    // This must stay in step with the approval page's branches, or the user approves something
    // other than what is saved.
    if (dataset == null || shouldReplaceDatasetValues(dataset)) {
      // Treat a new dataset and a dataset whose only field is the selected one the same
      createDatasetValues(dataset);
    } else {
      updateDataset(dataset);
    }
    return true;
  }


  /**
   * Returns whether the given dataset should have its field values replaced with the ones in
   * this dataset creator. This will be the case when the dataset has a single field and that
   * field's name is the same as the one selected for the new dataset field.
   */
  boolean shouldReplaceDatasetValues(DataSet ds) {
    String [] existing_fields = ds.getFieldNames();
    // True only for exactly one field whose name equals the selected one, compared
    // case-sensitively.
    if (existing_fields.length == 1
        && _select_page.getSelectedFieldName().equals(existing_fields[0])) {
      return true;
    }
    return false;
  }


  /*
   * (non-Javadoc)
   * @see org.eclipse.jface.wizard.Wizard#setContainer(org.eclipse.jface.wizard.IWizardContainer)
   */
  @Override
  public void setContainer(IWizardContainer container) {
    super.setContainer(container);

    // Register a listener to update the wizard pages on page changes
    if (container instanceof IPageChangeProvider) {
      ((IPageChangeProvider) container).addPageChangedListener(new IPageChangedListener() {
        @Override
        public void pageChanged(PageChangedEvent evt) {
          if (evt.getSelectedPage() == _approve_page) {
            _approve_page.updateConfirmationActions(_creator.size());
          }
        }
      });
    }
  }


  /**
   * Creates a new dataset and field using the field values provided by the {@link DatasetFieldCreator} as
   * the only field values.
   */
  private void createDatasetValues(DataSet dataset) {
    // Assumes the iterator yields exactly size() values. More throws
    // ArrayIndexOutOfBoundsException; fewer leaves null rows.
    byte[][] field_values = new byte[_creator.size()][];
    int row = 0;
    Iterator<byte[]> it = _creator.iterator();
    while (it.hasNext()) {
      field_values[row++] = it.next();
    }
    // The values become the single entry of the outer array, matching the one field name.
    byte[][][] values = {field_values};
    if (dataset == null) {
      // New dataset: add it to the repository
      _select_page.getSelectedRepository().addDataset(new DataSet(_select_page.getSelectedDataSetName(),
          new String[] {_select_page.getSelectedFieldName()}, values));
    } else {
      // Existing dataset whose only field is the selected one
      dataset.setValues(values);
    }
  }


  /**
   * Updates the selected dataset with the parameter values selected in this wizard.
   * The dataset is truncated and the field is added as necessary.
   */
  private void updateDataset(DataSet dataset) {
    // Remove extra field values other than the ones to be edited
    int ds_size = dataset.getNumberRows();
    int in_size = _creator.size();
    // Rows past the number of values are removed. Example: 10 rows and 4 values removes indices 4
    // to 9, 6 rows.
    if (ds_size > in_size) {
      int idx;
      int[] overflow = new int[ds_size - in_size];
      for (idx = in_size; idx < ds_size; ++idx) {
        overflow[idx - in_size] = idx;
      }
      dataset.removeRows(overflow);
      // When there are fewer rows than values, no rows are added. Only the first ds_size values
      // are written; the rest are dropped.
      ds_size = in_size;
    }
    
    // Find or create the proper field in the dataset
    String field_name = _select_page.getSelectedFieldName();
    int field_index = dataset.getFieldIndex(field_name);
    if (field_index < 0) {
      dataset.addField(field_name);
      // Looked up again because addField does not hand back the new index here.
      field_index = dataset.getFieldIndex(field_name);
    }

    // Set rows of the dataset with all the necessary row data
    Iterator<byte[]> it = _creator.iterator();
    // The iterator must yield at least ds_size values, or next() throws.
    for (int row = 0; row < ds_size; ++row) {
      dataset.setValue(row, field_index, it.next());
    }
  }


  /**
   * Fires up the data set field wizard dialog to allow the user to associate the provided
   * dynamic parameter values to the given repository dataset field.
   * 
   * @param s the {@link Shell} from which to launch the wizard dialog
   * @param creator provides the values that become the rows of a single dataset field
   * 
   * @return zero if the user successfully saved the parameter values to the dataset
   */
  public static int launch(Shell s, DatasetFieldCreator creator) {
    // Window.OK (0) after Finish, Window.CANCEL otherwise.
    return new WizardDialog(s, new DatasetFieldCreationWizard(creator)).open();
  }


  /**
   * The first page of the dataset field wizard: the page where users can select the
   * repository, dataset, and field for saving the dynamic parameters.
   */
  DatasetFieldSelectionPage _select_page;
  /**
   * The second page of the dataset field wizard: the page where the changes to be applied to the
   * dataset will be shown and approved by the user.
   */
  DatasetFieldCreationApprovalPage _approve_page;
  /**
   * Provides the parameter values to save to a dataset field.
   */
  final DatasetFieldCreator _creator;
}
