/*
 * Forwards repository save events to an Eclipse progress monitor: each started save shows its file
 * path as the subtask, each completion advances the monitor by the count it reports, and
 * scheduling events are ignored.
 */
package com.dalvinia.plugin.wpicore.repository;

import com.dalvinia.repository.Repository;
import com.dalvinia.repository.RepositorySaveListener;

import org.eclipse.core.runtime.IProgressMonitor;

class SaveProgressMonitorAdapter implements RepositorySaveListener {
  public SaveProgressMonitorAdapter(IProgressMonitor monitor)
    {
      _monitor = monitor;
    }
  
  public void saveScheduled(int repositories_scheduled) { }
  
  public void saveCompleted(int remaining_repositories)
  { _monitor.worked(remaining_repositories); }
  
  public void saveStarted(Repository repository)
  { _monitor.subTask(repository.getFilePath()); }

  private final IProgressMonitor _monitor;
}
