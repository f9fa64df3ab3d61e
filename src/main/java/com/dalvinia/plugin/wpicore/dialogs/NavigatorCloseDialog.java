/*
 * Shows a save-failure prompt for a repository and offers three choices: Save As, Cancel, or close
 * without saving. createContents fills in the title and the error message once the title area
 * exists. createDialogArea adds two text lines naming the repository, and the button overrides
 * relabel OK and add a third button. Save As only records the request in a flag that the caller
 * reads through isSaveRequested after open returns. The close-without-save button instead hands
 * the repository to RepositoryManager itself and closes with a CANCEL return code.
 */
package com.dalvinia.plugin.wpicore.dialogs;

import com.webperfcenter.util.Debug;
import com.webperfcenter.util.DebugProperties;
import com.webperfcenter.util.TextFactory;
import com.dalvinia.repository.Repository;
import com.dalvinia.repository.RepositoryManager;
import com.dalvinia.swt.BorderLayout;

import org.eclipse.jface.dialogs.IDialogConstants;
import org.eclipse.jface.dialogs.IMessageProvider;
import org.eclipse.jface.dialogs.TitleAreaDialog;
import org.eclipse.jface.window.Window;
import org.eclipse.swt.SWT;
import org.eclipse.swt.layout.GridData;
import org.eclipse.swt.layout.GridLayout;
import org.eclipse.swt.widgets.Button;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Control;
import org.eclipse.swt.widgets.Label;
import org.eclipse.swt.widgets.Shell;
import org.eclipse.ui.PlatformUI;

public class  NavigatorCloseDialog extends TitleAreaDialog
{
  public static boolean _debug_progress = DebugProperties.getDebugState("NavigatorDialog.progress");

// ============ PRIVATE STATE ==============

  private Repository _repository;
  /**
   * Optional detail placed into the error message; it has to be set through setErrorDetail before
   * open, because createContents reads it only once while the shell is built.
   */
  private String _error_detail = null;
  /**
   * Becomes true only in okPressed; both Cancel and the close-without-save button leave it false.
   */
  private boolean _saveRequested  = false;

// ============== PUBLIC METHODS ===================

  public NavigatorCloseDialog(Shell parentShell, Repository repo) {
    super(parentShell);
    setShellStyle(84080);
    _repository = repo;
  }

  public void setErrorDetail(String detail) {
    _error_detail = detail;
  }

  @Override
  protected Control createContents(Composite parent) {
    // Title and message are set after super.createContents because the title area widgets they
    // write into exist only once it has returned.
    Control contents = super.createContents(parent);
    setTitle(TextFactory.getText("Save_Failure"));

    String message;
    // With a detail set, for example a file path, the template taking one argument is used; with
    // none, the plain unable-to-save text is shown.
    if ( _error_detail != null )
      message = TextFactory.getText("Unable_to_save_file_X", new Object[] {_error_detail});
    else
      message = TextFactory.getText("Unable_to_save_file");

    setMessage(message, IMessageProvider.ERROR);
    return contents;
  }

  @Override
  protected Control createDialogArea(Composite parent)
  {
    if (_debug_progress) {
      Debug.log.out("NavigatorCloseDialog.createDialogArea() -");
    }

    Composite composite = (Composite)super.createDialogArea(parent);
    parent.getShell().setActive();
    parent.getShell().forceActive();
    setBlockOnOpen(true);

    Composite body_wrapper = new Composite(composite, SWT.NONE);
    body_wrapper.setLayout(new BorderLayout());

    Composite _body = new Composite(body_wrapper, SWT.NONE);
    GridLayout layout = new GridLayout(1, false);
    layout.marginHeight = 20;
    layout.marginWidth = 20;
    _body.setLayout(layout);

    Composite _top = new Composite(body_wrapper, SWT.NONE);
    _top.setLayout(new GridLayout(1, false));
    _top.setLayoutData(BorderLayout.CENTER);

    Label label1 = new Label(_top, SWT.NONE);
    label1.setLayoutData(new GridData(GridData.BEGINNING, GridData.CENTER, false, false));
    // getShortName is called on the repository passed to the constructor, so the repository must
    // be non-null by the time the dialog is built.
    label1.setText(TextFactory.getText("NavigatorClose.close_failure", new Object[]{_repository.getShortName()}));

    Label label2 = new Label(_top, SWT.NONE);
    label2.setLayoutData(new GridData(GridData.BEGINNING, GridData.CENTER, false, false));
    label2.setText(TextFactory.getText("NavigatorClose.save_option"));

    _body.layout();
    return composite;
  }

  /** Need to override this for the OK button text change from the
   *  default "OK".
   */
  protected Button createButton(Composite parent, int id, String label, boolean defaultButton) {
    if ( id == IDialogConstants.OK_ID )
      {
        // The label the caller passed is ignored for OK and replaced by the localized Save As
        // text.
        Button okButton = super.createButton(parent, id, TextFactory.getText("Save_As..."), defaultButton);
        okButton.setEnabled(true);
        return okButton;
      }
    else if ( id == 2 ) // close without saving
      return super.createButton(parent, id, label, defaultButton);
    else
      return super.createButton(parent, id, label, defaultButton);
  }

  /** Custom set of dialog buttons: the CANCEL button is disabled
   *  while the workbench is in the process of closing.
   */
  @Override
  protected void createButtonsForButtonBar(Composite parent) {
    createButton(parent, IDialogConstants.OK_ID, IDialogConstants.OK_LABEL, true);
    // Disabling Cancel only while the workbench is closing leaves Save As and Close as the only
    // ways out during shutdown.
    createButton(parent, IDialogConstants.CANCEL_ID, IDialogConstants.CANCEL_LABEL, false).setEnabled(!PlatformUI.getWorkbench().isClosing());
    // The custom id 2 is the value buttonPressed checks to run the close-without-save branch, so
    // both places must use the same number.
    createButton(parent, 2, TextFactory.getText("Close"), false);
  }

  @Override
  protected void buttonPressed(int buttonId) {
    if ( buttonId == IDialogConstants.OK_ID )
      {
        okPressed();
      }
		else if ( IDialogConstants.CANCEL_ID == buttonId)
      {
        cancelPressed();
      }
    else if ( 2 == buttonId )
      {
        // Remove without Save.
        RepositoryManager.getInstance().closeWithoutSave(_repository);
        // The repository is closed before the dialog itself closes; the caller sees CANCEL with
        // isSaveRequested still false.
        setReturnCode(Window.CANCEL);
        close();
      }
  }

  public boolean close() {
    if (_debug_progress) {
      Debug.log.out("NavigatorCloseDialog.close() -");
    }
    return super.close();
  }

  @Override
  protected void okPressed()
  {
    // Save As...
    _saveRequested = true;
    // An OK return code together with isSaveRequested true tells the caller to run its save-as
    // path; the dialog itself saves nothing.
    setReturnCode(Window.OK);
    close();
  }

  public boolean isSaveRequested( ) {
    return _saveRequested;
  }
}
