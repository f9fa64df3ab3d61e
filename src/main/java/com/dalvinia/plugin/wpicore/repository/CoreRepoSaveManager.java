/*
 * Adds workbench UI to repository saving: it chooses how a save pass runs, shows error dialogs and
 * lets the user retarget a failed save. initializeSaver runs the saver on its own thread when at
 * least one FileSaveStatusActivator listener is registered, and otherwise under the workbench busy
 * cursor. closeAll runs the queued operations inside a progress dialog. Each operation passes
 * through saveAndCatchSerious, which turns failures into DetailedError dialogs and, for saves that
 * close a repository, offers to save elsewhere and retries. Dialogs are opened through syncExec,
 * so the saving thread waits for them.
 */
package com.dalvinia.plugin.wpicore.repository;

import com.webperfcenter.util.TextFactory;
import com.dalvinia.plugin.wpicore.dialogs.DetailedErrorDialog;
import com.dalvinia.plugin.wpicore.dialogs.NavigatorCloseDialog;
import com.dalvinia.plugin.wpicore.status.FileSaveStatusActivator;
import com.dalvinia.repository.CloseRepositoryOperation;
import com.dalvinia.repository.Repository;
import com.dalvinia.repository.RepositoryManager;
import com.dalvinia.repository.RepositorySaveListener;
import com.dalvinia.repository.RepositorySaveManager;
import com.dalvinia.repository.RepositorySaveOperation;
import com.dalvinia.repository.WptRepository;
import com.dalvinia.swt.events.GarbageCollectionResponse;
import com.dalvinia.util.DetailedError;

import java.io.File;
import java.io.IOException;
import java.io.InterruptedIOException;
import java.lang.reflect.InvocationTargetException;
import java.util.ConcurrentModificationException;
import java.util.concurrent.ConcurrentLinkedQueue;
import java.util.concurrent.atomic.AtomicReference;

import org.eclipse.core.runtime.Assert;
import org.eclipse.core.runtime.IProgressMonitor;
import org.eclipse.jface.dialogs.MessageDialog;
import org.eclipse.jface.dialogs.ProgressMonitorDialog;
import org.eclipse.jface.operation.IRunnableWithProgress;
import org.eclipse.jface.window.IShellProvider;
import org.eclipse.jface.window.SameShellProvider;
import org.eclipse.swt.SWT;
import org.eclipse.swt.widgets.Display;
import org.eclipse.swt.widgets.FileDialog;
import org.eclipse.swt.widgets.Shell;
import org.eclipse.ui.IWorkbench;
import org.eclipse.ui.PlatformUI;

/**
 * GUI-capable extension of the RepositorySaveManager, if the GUI is there.
 *  
 */
public class CoreRepoSaveManager extends RepositorySaveManager
{
  protected RepositorySaveManager.ScheduledRepositorySaver initializeSaver()
    {
      // The shell is taken once here and used for every error dialog this saver raises.
      IShellProvider sheller = new SameShellProvider(getActiveShell());
      
      ScheduledRepositorySaver saver;
      
      // A registered status view reports progress itself, so the save can run on a plain
      // background thread.
      if (_status_views_registered > 0)
        {
          saver = new SaverWithErrorDialog(sheller);
          new Thread(saver, "Repository Saver").start();
        }
      else
        {
      // If there are no status views, offer a more detailed
      // interface to single-task operations.
          final WorkbenchSaverWithErrorDialog wsaver = new WorkbenchSaverWithErrorDialog(sheller);
          // asyncExec means wsaver is returned to the caller before its run begins on the UI
          // thread.
          PlatformUI.getWorkbench().getDisplay().asyncExec(new Runnable()
          {
            public void run() {
              IWorkbench workbench = PlatformUI.getWorkbench();
              try {
                workbench.getProgressService().busyCursorWhile(wsaver);
              } catch (InterruptedException ie) {
                // Interruption is reported to the user as a cancellation in an information dialog.
                handleCancelation(workbench.getActiveWorkbenchWindow().getShell());
              } catch (InvocationTargetException ite) {
                rethrowUnexpected(ite);
              }
            } });   
          saver = wsaver;
        }
      
      return saver;
    }
  
  protected void closeAll(ConcurrentLinkedQueue<RepositorySaveOperation> repos)
  {
    Shell s = getActiveShell();
    // The dialog also serves as the shell provider, so error dialogs raised during the close open
    // above the progress dialog.
    final ProgressMonitorDialog dialog = new ProgressMonitorDialog(s);
    final WorkbenchSaverWithErrorDialog saver = new WorkbenchSaverWithErrorDialog(dialog, repos);
    try {
      // The work runs forked from the UI thread, and with no cancel button.
      dialog.run(true, false, saver);
    } catch (InterruptedException ie) {
      handleCancelation(s);
    } catch (InvocationTargetException ite) {
      rethrowUnexpected(ite);
    } 
  }

  void handleCancelation(Shell s)
    {
      MessageDialog.openInformation(s, 
              TextFactory.getText("CoreRepoSaveManager.canceled_title"),
              TextFactory.getText("CoreRepoSaveManager.canceled_message"));
    }
  
  /**
   * Unwraps the cause so that Errors and RuntimeExceptions propagate with their own type; a
   * checked cause is wrapped in a RuntimeException that keeps the whole InvocationTargetException.
   */
  static void rethrowUnexpected(InvocationTargetException ite)
  {
    Throwable cause = ite.getCause();
    if (cause instanceof Error) throw (Error) cause;
    if (cause instanceof RuntimeException) throw (RuntimeException) cause;
    throw new RuntimeException(ite);
  }
  
  @Override
  public void addSaveListener(RepositorySaveListener listener)
    {
      super.addSaveListener(listener);
      
      // Only FileSaveStatusActivator listeners are counted, and the count decides the threading
      // mode in initializeSaver; other listeners, such as the progress adapter, leave it alone.
      if (listener instanceof FileSaveStatusActivator)
        _status_views_registered++;
    }

  @Override
  public void removeSaveListener(RepositorySaveListener listener)
    {
      super.removeSaveListener(listener);
      
      if (listener instanceof FileSaveStatusActivator)
        _status_views_registered--;
    }

  class SaverWithErrorDialog
    extends RepositorySaveManager.ScheduledRepositorySaver
  {
    public SaverWithErrorDialog(IShellProvider sheller)
    {
      this(sheller, new ConcurrentLinkedQueue<RepositorySaveOperation>());
    }
    
    public SaverWithErrorDialog(IShellProvider sheller, ConcurrentLinkedQueue<RepositorySaveOperation> op_q)
    {
      super(op_q);
      _error_dialog_shell_source = sheller;
    }
    
    protected void saveAndUpdateStatus(final RepositorySaveOperation saver)
            throws InterruptedException
    {
      // A null result means the save succeeded; on failure the user has already been told, and no
      // saved notification is sent.
      DetailedError error = saveAndCatchSerious(_error_dialog_shell_source, saver);
      
      if (error == null)
        {
              Display display = PlatformUI.getWorkbench().getDisplay();
              display.asyncExec(new Runnable()
              { public void run() { saver.notifyRepositorySaved(); }});   
              
              // The garbage-collection response is queued only when no further operations are
              // pending after this save.
              if (_pending_save_operations.isEmpty())
                display.asyncExec(GarbageCollectionResponse.INSTANCE);
        }
   }

    final IShellProvider _error_dialog_shell_source;
  }
  
  class WorkbenchSaverWithErrorDialog
    extends SaverWithErrorDialog
    implements IRunnableWithProgress 
  {
    public WorkbenchSaverWithErrorDialog(IShellProvider sheller)
      {
        super(sheller);
      }
    
    public WorkbenchSaverWithErrorDialog(IShellProvider sheller, ConcurrentLinkedQueue<RepositorySaveOperation> op_q)
      {
        super(sheller, op_q);
      }
    
    public void run(IProgressMonitor monitor)
      {
      // Zero or one pending save gives an indeterminate bar; for example, 3 pending saves give 3
      // units of work.
      int worktodo = _pending_save_operations.size();
      
      if (worktodo <= 1)
        worktodo = IProgressMonitor.UNKNOWN;
      
      monitor.beginTask(TextFactory.getText("CoreRepoSaveManager.task_name"), worktodo);
      monitor.subTask(TextFactory.getText("CoreRepoSaveManager.task_starting"));
  
      RepositorySaveListener adapter = new SaveProgressMonitorAdapter(monitor);
      // The adapter is attached only for this run, and finally detaches it even if run throws, so
      // it never outlives the monitor.
      addSaveListener(adapter);
      try {
          run();
        } finally {
          removeSaveListener(adapter);
        }
  
      monitor.done();
      }
  }
  
  /**
   * Builds and shows a detailed error dialog, then returns the error it built. Solution texts are
   * filled from last to first: a count of 2 with key err_concurrent puts "_solution_2" at index 1
   * and "_solution_1" at index 0. A count of 0 leaves solutions null.
   */
  private static DetailedError notifySaveError(IShellProvider sheller, RepositorySaveOperation saver, String long_msg_key, Throwable cause, int solution_count) 
  {
    Assert.isNotNull(sheller);

    String[] solutions = null; 
    if (solution_count > 0)
          {
      solutions = new String[solution_count];
      do {
        solutions[solution_count - 1] = TextFactory.getText("CoreRepoSaveManager." + long_msg_key + "_solution_" + solution_count);
      } while (--solution_count > 0);
          }
    
    final DetailedError de =
      new DetailedError(TextFactory.getText("CoreRepoSaveManager.err_dialog_title"),
                        TextFactory.getText("CoreRepoSaveManager.err_short_description"),
                        TextFactory.getText("CoreRepoSaveManager.err_long_description", saver.getDestination()),
                        TextFactory.getText("CoreRepoSaveManager." + long_msg_key, cause.getLocalizedMessage()),
                        solutions);

    // syncExec makes the saving thread wait until the dialog runnable has finished on the UI
    // thread.
    PlatformUI.getWorkbench().getDisplay().syncExec(new Runnable() 
    { 
      public void run()
        { new DetailedErrorDialog(sheller.getShell(), de).open(); } });

    return de;
  }

  private static boolean notifyIOExceptionOnClose(IShellProvider sheller, RepositorySaveOperation saver, final IOException ex)
    {
      // The AtomicReference carries the chosen file out of the UI-thread runnable back to this
      // thread.
      final AtomicReference<File> retry_file = new AtomicReference<File>();
      final Repository repo = saver.getRepository();
      
      PlatformUI.getWorkbench().getDisplay().syncExec(new Runnable() 
      { 
        public void run()
          { 
            NavigatorCloseDialog closer = new NavigatorCloseDialog(sheller.getShell(), repo);
            closer.setErrorDetail(ex.getLocalizedMessage());
            closer.setBlockOnOpen(true);
            closer.open(); 
            if (closer.isSaveRequested())
              retry_file.set(selectSaveAsTarget(sheller, repo));
          } });

            File retarget = retry_file.get();
            // Retry is true only when the user asked to save and picked a file; the operation is
            // then pointed at that file before saveAndCatchSerious loops.
            boolean retry = retarget != null;
            if (retry)
              saver.setDestination(retarget);
            
      return retry;
    }
  
  /**
   * Returns null when the save succeeds, otherwise the DetailedError describing the failure. The
   * loop repeats only when a failed close-save has been given a new destination. Solution counts
   * differ by failure: 1 for I/O, 2 for concurrent modification, 1 for out of memory and 0 for
   * unknown.
   */
  public static DetailedError saveAndCatchSerious(IShellProvider sheller, RepositorySaveOperation saver) throws InterruptedException 
  {
    Assert.isNotNull(sheller);
    
    boolean retry;
    do {
      retry = false;
      DetailedError error = null;
    try
          {
      saver.performSave();
          }
    catch (InterruptedIOException e)
          {
      throw new InterruptedException(e.getMessage());
          }
    catch (IOException ioe)
          {
          if (saver.getSaveCompletionOperation() instanceof CloseRepositoryOperation)
            {
            retry = notifyIOExceptionOnClose(sheller, saver, ioe);
            // When no retry is chosen, the error is built without a second dialog, because the
            // close dialog has already shown the detail.
            if (!retry)
              error = new DetailedError(TextFactory.getText("CoreRepoSaveManager.err_dialog_title"),
                                        TextFactory.getText("CoreRepoSaveManager.err_short_description"),
                                        TextFactory.getText("CoreRepoSaveManager.err_long_description", saver.getDestination()),
                                        TextFactory.getText("CoreRepoSaveManager.err_io", ioe.getLocalizedMessage()),
                                        null);
            }
          else
            error = notifySaveError(sheller, saver, "err_io", ioe, 1);
          }
    catch (ConcurrentModificationException cme)
          {
      error = notifySaveError(sheller, saver, "err_concurrent", cme, 2);
          }
    catch (OutOfMemoryError oome)
          {
      error = notifySaveError(sheller, saver, "err_nomem", oome, 1);
          }
    catch (ThreadDeath death)
          {
      throw death;
          }
    catch (Throwable t)
          {
      error = notifySaveError(sheller, saver, "err_unknown", t, 0);
      }
      
      if (!retry)
        return error;
    } while (true);
  }

  /**
   * Opens a save dialog limited to *.wpt and pre-filled with the repository's current source path,
   * returning null if the user cancels. It opens an SWT dialog, so it must run on the UI thread,
   * as notifyIOExceptionOnClose does through syncExec.
   */
  static File selectSaveAsTarget(IShellProvider sheller, Repository repo)
  {      
    FileDialog file_selector = new FileDialog(sheller.getShell(), SWT.SAVE);        
    file_selector.setText(TextFactory.getText("CoreRepoSaveManager.saveas"));
    file_selector.setFilterExtensions(new String [] {"*.wpt"});
  
    File result = repo.getSource();
    if (result != null)
      file_selector.setFileName(result.getAbsolutePath());
    
    // Reset so a cancelled dialog returns null rather than the old source file.
    result = null;
    String path = file_selector.open();
    if (path != null)
      result = new File(path);
    
    return result;
  }
  
  public static void openRepositorySaveAs(IShellProvider sheller, WptRepository repo)
  {
    File destination = selectSaveAsTarget(sheller, repo);
    // Cancelling the file dialog saves nothing.
    if (destination == null) return;
  
    RepositoryManager.getInstance().saveWptRepository(repo, destination);
  }


  private static Shell getActiveShell()
    {
      return PlatformUI.getWorkbench().getActiveWorkbenchWindow().getShell();
    }

  /**
   * Counts registered FileSaveStatusActivator listeners.
   */
  private volatile int _status_views_registered = 0;
}
