/*
 * Modal dialog that imports a dataset into a repository from settings edited in an
 * ImportConfigurationPanel. Each state change of the panel re-parses the input with at most 10
 * rows, shows the result or an error message in a DatasetPreviewPanel, and records whether OK may
 * be enabled. On OK the configuration is saved to the dialog settings, the full input is parsed,
 * and the new dataset may be opened in its editor. A configuration not passed in is seeded from
 * those saved settings.
 */
package com.dalvinia.plugin.wpicore.editors.dataset;

import com.webperfcenter.param.DataSet;
import com.webperfcenter.param.DatasetImportConfiguration;
import com.webperfcenter.param.Importer;
import com.webperfcenter.util.Debug;
import com.webperfcenter.util.StateChangeEvent;
import com.webperfcenter.util.StateChangeListener;
import com.webperfcenter.util.TextFactory;
import com.dalvinia.plugin.wpicore.WpiCore;
import com.dalvinia.plugin.wpicore.prefs.PropertiesStoreToIDialogSettingsAdapter;
import com.dalvinia.repository.Repository;
import com.dalvinia.swt.BorderLayout;
import com.dalvinia.swt.WPModalDialog;

import java.io.FileNotFoundException;

import org.eclipse.jface.dialogs.IDialogConstants;
import org.eclipse.jface.dialogs.IDialogSettings;
import org.eclipse.swt.SWT;
import org.eclipse.swt.widgets.Button;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Control;
import org.eclipse.swt.widgets.Shell;
import org.eclipse.ui.PlatformUI;

public class DatasetImportDialog extends WPModalDialog implements StateChangeListener
{
  private static final String SETTINGS_GROUP =
    "dialog.DatasetImportDialog";
  
  /**
   * True when no dataset name was given; it is passed on to the configuration panel.
   */
  private boolean           _start_new        = true;
  private DataSet           _dataset          = null;
  private boolean           _open_editor      = true;
  private Repository        _repository;
  private DatasetImportConfiguration _import_config;
  private ImportConfigurationPanel   _import_config_panel;
  private DatasetPreviewPanel        _preview_area;
  /**
   * Result of the last preview parse; createButton and stateChanged copy it onto the OK button.
   */
  private boolean           _input_valid      = false;
  
  public DatasetImportDialog(Shell parentShell, Repository repository)
  {
    this(parentShell, repository, null, null);
  }

  public DatasetImportDialog(
                    Shell parentShell,
                    Repository repository,
                    String dataset_name,
                    DatasetImportConfiguration import_config)
  {
    super(parentShell);
    _repository = repository;
    _import_config = import_config;
    if (_import_config == null)
    {
      _import_config = new DatasetImportConfiguration();
      
      IDialogSettings settings = 
              WpiCore.getDefault().getSettings(SETTINGS_GROUP);
      
      _import_config.read(new PropertiesStoreToIDialogSettingsAdapter(settings));
    }
    
    // A given dataset name overrides the name the configuration held.
    _start_new = (dataset_name == null);
    if (! _start_new)
      _import_config._name = dataset_name;
  }

  @Override
  public String getTitle()
  {
    return TextFactory.getText("DatasetImportDialog.title");
  }

  @Override
  protected void configureShell(Shell shell)
  {
    super.configureShell(shell);
    shell.setSize(400, 550);
  }

  @Override
  protected Control createDialogArea(Composite parent)
  {
    Composite body = (Composite)super.createDialogArea(parent);
    body.setLayout(new BorderLayout());

    _import_config_panel = new ImportConfigurationPanel(body, SWT.NONE);
    _import_config_panel.setLayoutData(BorderLayout.NORTH);
    _import_config_panel.setConfiguration(_import_config, _repository, _start_new);
    _import_config_panel.addStateChangeListener(this);

    _preview_area = new DatasetPreviewPanel(body);
    _preview_area.getControl().setLayoutData(BorderLayout.CENTER);
    
    // Builds the first preview at once; OK does not exist yet, so createButton applies the outcome
    // later.
    stateChanged(new StateChangeEvent(_import_config_panel));

    return body;
  }

  @Override
  protected void okPressed()
  {
    // The panel's values are copied into _import_config and saved before parsing, so the settings
    // persist even if the import below fails.
    _import_config_panel.saveData(_import_config);

    IDialogSettings settings = 
           WpiCore.getDefault().getSettings(SETTINGS_GROUP);

    _import_config.save(new PropertiesStoreToIDialogSettingsAdapter(settings));

    try
    {
      // Integer.MAX_VALUE removes the row limit used for the preview. Any exception, from parsing
      // or from opening the editor, is logged and the dialog still closes; getDataset stays null
      // if parsing failed.
      _dataset = createDataset(_import_config_panel.getCurrentConfiguration(),
                               Integer.MAX_VALUE);
      if (_open_editor)
        PlatformUI.getWorkbench().getActiveWorkbenchWindow().getActivePage()
           .openEditor(new DatasetEditorInput(_repository.getFilePath(), _dataset.getName()),
              "com.dalvinia.plugin.wpicore.editors.dataset.DatasetEditor");
    }
    catch (Exception e)
    {
      Debug.log.out("DatasetImportDialog.okPressed()", e);
    }

    super.okPressed();
  }

  public void setOpenEditorOnOk(boolean auto_open_ed)
  {
    _open_editor = auto_open_ed;
  }

  @Override
  protected Button createButton(Composite parent,
                                int id,
                                String label,
                                boolean defaultButton)
  {
    Button button = super.createButton(parent, id, label, defaultButton);
    if (id == IDialogConstants.OK_ID)
    {
      // OK is created after the initial preview, so its state comes from _input_valid.
      button.setEnabled(_input_valid);
    }
    return button;
  }

  public DataSet getDataset()
  {
    return _dataset;
  }

  public DatasetImportConfiguration getImportConfig()
  {
    return _import_config;
  }

  @Override
  public void stateChanged(StateChangeEvent event)
  {
    try
    {
      // At most 10 rows are parsed for a preview; a null result keeps the previous preview shown
      // but still counts as valid.
      DataSet dataset = createDataset(_import_config_panel.getCurrentConfiguration(),
                                      10);
      if (dataset != null)
        _preview_area.showPreview(dataset);
      _input_valid = true;
    }
    catch (FileNotFoundException e)
    {
      // A missing file asks the user to choose one, while any other exception is reported as a
      // parse error; both disable OK.
      _preview_area.showMessage(TextFactory.getText("DatasetImportDialog.message.file_select"));
      _input_valid = false;
    }
    catch (Exception e)
    {
      _preview_area.showMessage(TextFactory.getText("DatasetImportDialog.message.parse_error"));
      _input_valid = false;
    }

    Button button = getButton(IDialogConstants.OK_ID);
    if (button != null)
      button.setEnabled(_input_valid);
  }

  /**
   * Parses with the given configuration, stopping after max_rows rows; parse errors propagate to
   * the caller.
   */
  public static DataSet createDataset(
                              DatasetImportConfiguration    restrictions,
                              int                           max_rows) throws Exception
  {
    Importer parser = new Importer(restrictions);
    return parser.parse(max_rows);
  }
}
