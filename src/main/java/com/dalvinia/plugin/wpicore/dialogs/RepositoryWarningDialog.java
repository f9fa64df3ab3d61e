/*
 * Shows a warning naming a repository and lets the user pick a new .wpt file to save that
 * repository to. The Change button stores the chosen path in _file and shows it in a read-only
 * field. okPressed closes at once when no file was picked. Otherwise it schedules an asynchronous
 * save whose completion callback points the repository at the new file and only then closes the
 * dialog through saveCompleted.
 */
package com.dalvinia.plugin.wpicore.dialogs;

import com.webperfcenter.util.TextFactory;
import com.dalvinia.repository.Repository;
import com.dalvinia.repository.RepositoryManager;
import com.dalvinia.repository.RepositorySaveCompletionOperation;
import com.dalvinia.repository.RepositorySaveListener;
import com.dalvinia.repository.RepositorySaveManager;
import com.dalvinia.repository.RepositorySaveOperation;
import com.dalvinia.swt.ValidatedText;
import com.dalvinia.swt.async.AsyncUpdater;

import java.io.File;

import org.apache.commons.collections.ObservableList;
import org.eclipse.jface.dialogs.ControlEnableState;
import org.eclipse.jface.dialogs.IMessageProvider;
import org.eclipse.jface.dialogs.TitleAreaDialog;
import org.eclipse.swt.SWT;
import org.eclipse.swt.events.SelectionEvent;
import org.eclipse.swt.events.SelectionListener;
import org.eclipse.swt.layout.GridData;
import org.eclipse.swt.layout.GridLayout;
import org.eclipse.swt.widgets.Button;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Control;
import org.eclipse.swt.widgets.FileDialog;
import org.eclipse.swt.widgets.Label;
import org.eclipse.swt.widgets.Shell;

public class RepositoryWarningDialog extends TitleAreaDialog implements SelectionListener
{
  /**
   * Push button handled in widgetSelected, which tells it apart by comparing the event source with
   * this field by identity.
   */
  private Button					_change;
  private ValidatedText			_fileText;
  private Repository				_repository;
  /**
   * Destination picked in the save dialog. It stays null until the user chooses a non-empty path,
   * and okPressed treats null as "no resave wanted".
   */
  private File					_file;

  public RepositoryWarningDialog(Shell parentShell, Repository repo)
  {
    super(parentShell);
    // The style keeps APPLICATION_MODAL and leaves out SWT.CLOSE, so the window blocks the rest of
    // the application and requests no title-bar close box.
    setShellStyle(SWT.APPLICATION_MODAL | SWT.TITLE | SWT.BORDER | SWT.RESIZE);
    _repository = repo;
  }

  @Override
  protected Control createContents(Composite parent)
  {
    // The title area widgets exist only after super.createContents, so the title and warning
    // message are set afterwards.
    Control contents = super.createContents(parent);
    setTitle(TextFactory.getText("Warning"));
    setMessage(TextFactory.getText("RepoWarningDialog.message"), IMessageProvider.WARNING);
    return contents;
  }

  @Override
  protected Control createDialogArea(Composite parent)
  {
    Composite _parent = (Composite) super.createDialogArea(parent);
    Composite _body = new Composite(_parent, 0);
    // Two columns: the first label spans both, the prompt and the Change button share the second
    // row, and the path field spans both on the third.
    _body.setLayout(new GridLayout(2, false));
    _body.setLayoutData(new GridData(GridData.FILL_BOTH));

    Label msg = new Label(_body, 0);
    msg.setLayoutData(new GridData(GridData.FILL, GridData.CENTER, true, false, 2, 1));
    msg.setText(TextFactory.getText("RepoWarningDialog.line1", new Object[] { _repository.getShortName() }));

    Label msg2 = new Label(_body, 0);
    msg2.setLayoutData(new GridData(GridData.BEGINNING, GridData.CENTER, false, false, 1, 1));
    msg2.setText(TextFactory.getText("RepoWarningDialog.line2"));

    _change = new Button(_body, SWT.PUSH);
    _change.setText(TextFactory.getText("Change"));
    _change.setLayoutData(new GridData(GridData.BEGINNING, GridData.CENTER, false, false, 1, 1));
    _change.addSelectionListener(this);

    // Read-only, so its text changes only through widgetSelected after a file has been chosen.
    _fileText = new ValidatedText(_body, SWT.BORDER | SWT.READ_ONLY);
    _fileText.setText("");
    _fileText.setLayoutData(new GridData(GridData.FILL, GridData.CENTER, true, false, 2, 1));

    _body.layout();
    return _parent;
  }

  public String getTitle()
  {
    return "";
  }

  /**
   * Calls the inherited okPressed and bypasses this class's override, so the dialog closes with OK
   * instead of scheduling another save. It is called from the save completion callback.
   */
  void saveCompleted()
  {
    super.okPressed();
  }

  @Override
  protected void okPressed()
  {
    File resave = _file;
    if (resave != null)
    {
      final RepositorySaveManager saveman = RepositoryManager.getInstance().getSaveManager();
      final Shell shell = getShell();
      // The buttons are disabled and a wait cursor is shown while the save runs, so OK cannot
      // schedule a second save. The listener below undoes both.
      final ControlEnableState buttonstate = ControlEnableState.disable(getButtonBar());
      shell.setCursor(shell.getDisplay().getSystemCursor(SWT.CURSOR_WAIT));
      RepositorySaveListener savelistener = new RepositorySaveListener() {
        public void saveStarted(Repository repo) {}
        public void saveScheduled(int repositories) {}

        public void saveCompleted(int repositories)
        {
          // The cursor and button restore is handed to AsyncUpdater with the shell rather than run
          // in the listener, because the dialog may already have closed by the time the save
          // completes.
          AsyncUpdater.asyncIfNotDisposed(shell, new Runnable() {
            public void run()
            {
              shell.setCursor(null);
              buttonstate.restore();
            }
          });
          // The listener unregisters itself after one completion notice, so it serves only this
          // save.
          saveman.removeSaveListener(this);
        }
      };
      saveman.addSaveListener(savelistener);
      saveman.scheduleSave(RepositorySaveOperation.createSaveOperation(_repository, resave,
        new RepositorySaveCompletionOperation() {
          public void repositorySaved(Repository repo)
          {
            saveman.removeSaveListener(savelistener);
            // Replace this repository in the Repository list with one that points to the new wpt.
            ObservableList repos = RepositoryManager.getInstance().getRepositoryList();
            // Removing and re-adding the same repository makes the observable list report a
            // removal and an addition. List observers therefore see it with the new source,
            // read-only cleared and save-on-shutdown set.
            repos.remove(repo);
            repo.setReadOnly(false);
            repo.setSaveOnShutdownClose(true);
            repo.setSource(resave);
            repos.add(repo);
            saveCompleted(); // close the dialog
          }
        }, null));
    }
    else
    {
      // No file was chosen, so the dialog simply closes with OK and leaves the repository as it
      // was.
      super.okPressed();
    }
  }

  public void widgetSelected(SelectionEvent e)
  {
    if (e.getSource() == _change)
    {
      // Save-mode dialog limited to *.wpt. Cancelling returns null, and both null and an empty
      // string are ignored, keeping any earlier choice.
      FileDialog dlg = new FileDialog(getShell(), SWT.SAVE);
      dlg.setText(TextFactory.getText("RepoWarningDialog.save_dialog_title"));
      String[] filterExtensions = new String[] {
        "*.wpt"
      };
      dlg.setFilterExtensions(filterExtensions);
      String selectedFile = dlg.open();
      if ((selectedFile != null) && (!selectedFile.equals("")))
      {
        _file = new File(selectedFile);
        _fileText.setText(_file.getAbsolutePath());
      }
    }
  }

  public void widgetDefaultSelected(SelectionEvent e)
  {
  }
}
