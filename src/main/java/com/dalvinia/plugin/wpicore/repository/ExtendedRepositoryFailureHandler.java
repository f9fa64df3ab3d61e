/*
 * Listens for extended repository events, ignores item additions and removals, and turns failures
 * into an error dialog on the UI thread. Reports are throttled: a failure within five seconds of
 * the last reported one is logged but shows no dialog. isErrorReportedRecently exposes the same
 * window to other code. One shared instance is reached through getInstance.
 */
package com.dalvinia.plugin.wpicore.repository;

import com.webperfcenter.util.Debug;
import com.webperfcenter.util.TextFactory;
import com.dalvinia.plugin.wpicore.dialogs.DetailedErrorDialog;
import com.dalvinia.plugin.wpicore.workbench.ActiveWindowShellProvider;
import com.dalvinia.repository.Repository;
import com.dalvinia.repository.extended.ExtendedRepositoryListener;
import com.dalvinia.repository.extended.ExtendedWptRepository;
import com.dalvinia.util.DetailedError;

import org.eclipse.ui.PlatformUI;

public class ExtendedRepositoryFailureHandler implements ExtendedRepositoryListener
  {

    @Override
    public void itemAdded(Repository source, Object addee) {      
    }

    @Override
    public void itemRemoved(Repository source, Object removee) {       
    }

    @Override
    public void failureOccurred(ExtendedWptRepository source, final ExtendedWptRepository.FailureOperation failure_operation)
      {
        Debug.log.out("ExtendedRepositoryFailureHandler.failureOccurred()");
        
        long time = System.currentTimeMillis();
        // For example, last report at 10000 ms and a new failure at 13000 gives 3000 < 5000, so it
        // is dropped; at 15000 it is shown and becomes the new mark. With the field at 0, the
        // first failure is always shown.
        if (time - _last_failure_reported < MIN_REPORT_INTERVAL) return;
        _last_failure_reported = time;
        
        // asyncExec queues the dialog without blocking the thread that reported the failure.
        PlatformUI.getWorkbench().getDisplay().asyncExec(new Runnable() {
          public void run()
            {
              DetailedError error = 
                new DetailedError(TextFactory.getText("Error"),
                                  TextFactory.getText("ExtendedRepositoryFailure.detailed_error.short_description"),
                                  TextFactory.getText("ExtendedRepositoryFailure.detailed_error.long_description." + failure_operation.name()),
                                  TextFactory.getText("ExtendedRepositoryFailure.detailed_error.detailed"),
                                  new String [] {TextFactory.getText("ExtendedRepositoryFailure.detailed_error.solution1"),
                                  TextFactory.getText("ExtendedRepositoryFailure.detailed_error.solution2"),
                                  TextFactory.getText("ExtendedRepositoryFailure.detailed_error.solution3") });
              
              DetailedErrorDialog deerror = 
                new DetailedErrorDialog(ActiveWindowShellProvider.INSTANCE.getShell(), error);
                
                deerror.open(); 
            }
        });
      }
    
    /**
     * Whether a failure was reported within the minimum report interval.
     */
    public boolean isErrorReportedRecently() {
      if (System.currentTimeMillis() - _last_failure_reported < MIN_REPORT_INTERVAL) return true;
      return false;
    }
    
    /**
     * Time in milliseconds of the last failure that was shown; 0 means none has been shown yet.
     */
    long _last_failure_reported = 0L;
    
    private static long MIN_REPORT_INTERVAL = 5000L;
    
    public static ExtendedRepositoryFailureHandler getInstance()
      {
        return INSTANCE;
      }

    private static ExtendedRepositoryFailureHandler INSTANCE = new ExtendedRepositoryFailureHandler();
  }
