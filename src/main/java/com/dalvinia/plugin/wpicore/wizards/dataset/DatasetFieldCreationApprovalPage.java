package com.dalvinia.plugin.wpicore.wizards.dataset;

import com.webperfcenter.param.DataSet;
import com.webperfcenter.util.TextFactory;

import org.eclipse.jface.wizard.WizardPage;
import org.eclipse.swt.SWT;
import org.eclipse.swt.layout.FillLayout;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.ui.forms.widgets.Form;
import org.eclipse.ui.forms.widgets.FormText;
import org.eclipse.ui.forms.widgets.FormToolkit;

/**
 * Wizard page for reviewing the changes about to be made to a dataset field before committing them.
 *
 *
 * @see DatasetFieldSelectionPage
 */
class DatasetFieldCreationApprovalPage extends WizardPage {

  
  /**
   * Creates the "approve" wizard page for the dataset field creation wizard.
   *
   */
  DatasetFieldCreationApprovalPage() {
    // The title comes from the entry "DatasetFieldCreationApprovalPage.DatasetApproval".
    super(PAGE_NAME, TextFactory.getText("DatasetFieldCreationApprovalPage." + PAGE_NAME), null);
  }

  
  /*
   * (non-Javadoc)
   *
   * @see org.eclipse.jface.dialogs.DialogPage#createControl(org.
   * eclipse.swt.widgets.Composite)
   */
  @Override
  public void createControl(Composite parent) {
    setMessage(TextFactory.getText("DatasetFieldCreationApprovalPage.message"));
    setDescription(TextFactory.getText("DatasetFieldCreationApprovalPage.description"));
    
    // The toolkit created here is disposed in dispose().
    _toolkit = new FormToolkit(parent.getDisplay());
    _toolkit.setBackground(parent.getBackground());
    Form f = _toolkit.createForm(parent);
    // Content goes into the form body, but the form itself becomes the page control.
    parent = f.getBody();
    parent.setLayout(new FillLayout(SWT.VERTICAL));
    
    _text = _toolkit.createFormText(parent, false);
    setControl(f);
  }


  /**
   * Changes the confirmation message shown to display all the confirmation actions for the
   * parameters selected in the {@link DatasetFieldSelectionPage}.
   */
  void updateConfirmationActions(int insert_size) {
    // Builds one ordered list, e.g. "<ol><li>…</li><li>…</li></ol>".
    StringBuilder builder = new StringBuilder(2048);
    builder.append("<ol>");
    addConfirmationActions(builder, insert_size);
    builder.append("</ol>");
    // Tags are parsed and URLs are not expanded, so the localized texts must form valid FormText
    // markup.
    _text.setText(builder.toString(), true, false);
  }


  /**
   * Adds to the given {@link StringBuilder} a list of localized confirmation statements of the
   * actions that will occur when the user confirms the current dataset parameters.
   */
  private void addConfirmationActions(StringBuilder builder, int insert_size) {
    // These branches must match performFinish: no dataset means create, a single matching field
    // means replace, otherwise truncate plus add or update.
    DatasetFieldSelectionPage selector = getSelectionPage();
    DataSet dataset = selector.getSelectedDataSet();
    String field_name = selector.getSelectedFieldName();

    if (dataset == null) {
      // Create a new dataset with a single field
      addConfirmationAction(builder, "create_dataset", selector.getSelectedDataSetName(),
          field_name, insert_size);
    } else if (getFieldCreationWizard().shouldReplaceDatasetValues(dataset)) {
      // Replace the values of the existing dataset whose only field is the selected one
      addConfirmationAction(builder, "replace_dataset", dataset.getName(), field_name, insert_size);
    } else {
      // Selected dataset has other fields: add or update the field, truncating accordingly
      int ds_rows = dataset.getNumberRows();
      // Example: 10 rows and 4 values gives "truncate_dataset" with 10, 4, 6. With 3 rows and 5
      // values only 3 values are kept ("truncate_insertion"). Equal counts add no truncation line.
      if (ds_rows > insert_size) {
        addConfirmationAction(builder, "truncate_dataset", dataset.getName(), ds_rows, insert_size,
            ds_rows - insert_size);
      } else if (ds_rows < insert_size) {
        addConfirmationAction(builder, "truncate_insertion", dataset.getName(), ds_rows, insert_size);
      }
      int field_index = dataset.getFieldIndex(field_name);
      if (field_index < 0) {
        addConfirmationAction(builder, "add_dataset_field", dataset.getName(), field_name);
      } else {
        addConfirmationAction(builder, "update_dataset_field", dataset.getName(), field_name);
      }
    }
  }


  /**
   * Builds to the given {@link StringBuilder} the text for a localized confirmation action
   * indicated by the given key and formatted with the given args.
   */
  private static void addConfirmationAction(StringBuilder builder, String action_key,
      Object ... args) {
    builder.append("<li>"); //$NON-NLS-1$
    builder.append(TextFactory.getText("DatasetFieldCreationApprovalPage." + action_key, args));
    builder.append("</li>"); //$NON-NLS-1$
  }
  
  
  /*
   * (non-Javadoc)
   *
   * @see org.eclipse.jface.dialogs.DialogPage#dispose()
   */
  @Override
  public void dispose() {
    // Assumes createControl ran; otherwise the toolkit is null and this throws.
    _toolkit.dispose();
    
    super.dispose();
  }
    
  
  /**
   * Returns the wizard for dataset parameter creation.
   */
  private DatasetFieldCreationWizard getFieldCreationWizard() {
    // The cast assumes this page belongs to a DatasetFieldCreationWizard.
    return (DatasetFieldCreationWizard) getWizard();
  }


  /**
   * Returns the selection page for the dataset creation data.
   */
  private DatasetFieldSelectionPage getSelectionPage() {
    return getFieldCreationWizard()._select_page;
  }
  
  
  /**
   * The {@link FormToolkit} used to create the controls in this page.
   */
  private FormToolkit _toolkit;
  /**
   * Textual description of what will happen when the dataset and field names selected in
   * the previous {@link DatasetFieldSelectionPage} is approved.
   */
  private FormText _text;
  
  
  /**
   * The name of this wizard page.
   */
  private static final String PAGE_NAME = "DatasetApproval"; //$NON-NLS-1$
}
