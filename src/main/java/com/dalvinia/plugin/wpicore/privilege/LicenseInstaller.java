/*
 * Installs licenses one serial at a time as a runnable for a progress dialog and sums up the
 * outcome in a MultiStatus. For each serial it fetches an activated license key from the portal
 * database for this user, host and user license id, then hands the bytes to the PrivilegeManager;
 * a failure is logged and recorded for that serial while the loop goes on. Callers read getResult
 * and getInstalledLicenses after run returns; both are filled on the worker thread, hence the
 * volatile result and the synchronized list.
 */
package com.dalvinia.plugin.wpicore.privilege;

import com.webperfcenter.util.Debug;
import com.webperfcenter.util.TextFactory;
import com.peltanor.portal.common.database.PortalServiceDatabase;
import com.dalvinia.privilege.LicenseActivator;
import com.dalvinia.privilege.PrivilegeManager;
import com.dalvinia.privilege.UserIdentifier;
import com.dalvinia.util.ByteArrayBuffer;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.List;

import org.eclipse.core.runtime.IProgressMonitor;
import org.eclipse.core.runtime.IStatus;
import org.eclipse.core.runtime.MultiStatus;
import org.eclipse.core.runtime.Status;
import org.eclipse.jface.operation.IRunnableWithProgress;

// -------------------------------------------------------------------------------------------------
//
class LicenseInstaller implements IRunnableWithProgress
// -------------------------------------------------------------------------------------------------
{
  LicenseInstaller(final Collection<String> serials, final PortalServiceDatabase db)
  {
    if (serials == null) 
      throw new NullPointerException("serials");
    
    _serials = serials;
    
    if (db == null) 
      throw new NullPointerException("db");
    
    _database = db;
    // Sized for the case where every serial installs.
    _installed = Collections.synchronizedList(new ArrayList<String>(_serials.size()));
  }
  
  public List<String> getInstalledLicenses()
  {
    // A read-only view of the live list, not a copy.
    return Collections.unmodifiableList(_installed);
  }
  
  @Override
  public void run(final IProgressMonitor monitor)
  {
    int count = _serials.size();
    
    monitor.beginTask(TextFactory.getText("LicenseInstallJob.task"), count);
    
    List<IStatus> results = new ArrayList<>(count);
    String username = System.getProperty("user.name");
    String hostname = LicenseActivator.getHostName();
    int exit_code = IStatus.OK;
    int failed = 0;
    
    for (String serial : _serials)
    {
      // Cancellation is checked only between licenses, so a license already being fetched still
      // completes.
      if (monitor.isCanceled())
      {
        exit_code = IStatus.CANCEL;
        break;
      }
      
      try
      {
        // Inside the try, so failing to get the id counts as a failure of this serial only.
        String uid = UserIdentifier.getUserLicenseId().toString();
        byte[] license = _database.getActivatedLicenseKey(serial, username, hostname, uid);
        
        PrivilegeManager.getInstance().replacePrivilegeSet(new ByteArrayBuffer(license));
        
        results.add(new Status(
            IStatus.OK
            , "com.dalvinia.wpicore"
            , TextFactory.getText("LicenseInstallJob.installed", new Object[]{serial})));
        
        _installed.add(serial);
      }
      catch(Exception ex)
      {
        Debug.log.out("LicenseInstallJob.run - unable to install license " + serial, ex);
        results.add(new Status(
            IStatus.ERROR
            , "com.dalvinia.wpicore"
            , TextFactory.getText("LicenseInstallJob.failed", new Object[]{serial})
            , ex));

        // A later cancellation overwrites ERROR with CANCEL, since whichever event comes last sets
        // the code.
        exit_code = IStatus.ERROR;
        
        failed++;
      }
      
      monitor.worked(1);
    }
    
    monitor.done();
    
    // Example: 5 serials, 2 installed, 1 failed, then cancelled, gives 5 - (2 + 1) = 2 cancelled.
    int cancelled = _serials.size() - (_installed.size() + failed);
    StringBuilder message = new StringBuilder();
    
    if (_installed.isEmpty() == false)
      message.append(TextFactory.getText("LicenseInstallJob.status_ok", new Object[]{_installed.size()}));
    
    if (failed > 0)
      message.append(' ').append(TextFactory.getText("LicenseInstallJob.status_failed", new Object[]{failed}));

    if (cancelled > 0)
      message.append(' ').append(TextFactory.getText("LicenseInstallJob.status_cancelled", 
          new Object[]{cancelled}));
    
    // trim drops the leading space when the installed part is absent; each child status holds one
    // serial's outcome.
    _result = new MultiStatus("com.dalvinia.wpicore", exit_code, results.toArray(
        new IStatus[results.size()]), message.toString().trim(), /* ex = */ null);
  }
  
  public IStatus getResult() { return _result; }
  
  // -- Private Fields --
  
  private final Collection<String> _serials;
  private final PortalServiceDatabase _database;
  private final List<String> _installed;
  
  // -- Volatile Fields for Async Job Communication --
  
  private volatile IStatus _result;
}
