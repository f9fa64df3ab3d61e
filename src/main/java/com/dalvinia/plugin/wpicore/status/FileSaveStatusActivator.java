/*
 * Counts scheduled and completed repository saves reported by RepositoryManager and moves
 * StatusView between its file-save panel and memory mode. Scheduling switches the view to the
 * file-save panel. Once every scheduled save has completed and no new one arrives for ten seconds,
 * the view returns to memory mode, the panel is disposed and both counters reset. The counters are
 * guarded by this object's monitor, and panel changes by the view's monitor.
 */
package com.dalvinia.plugin.wpicore.status;

import com.dalvinia.repository.Repository;
import com.dalvinia.repository.RepositoryManager;
import com.dalvinia.repository.RepositorySaveListener;

import org.eclipse.swt.widgets.Display;
import org.eclipse.swt.widgets.Shell;

public class FileSaveStatusActivator implements RepositorySaveListener
{
	FileSaveStatusActivator(final StatusView view)
	{
		_status_view = view;
		RepositoryManager.getInstance().addSaveProgressListener(this);
	}

	void dispose()
	{
		RepositoryManager.getInstance().removeSaveProgressListener(this);
	}

	public synchronized void saveCompleted(int repositories)
	{
		// Non-positive counts are ignored.
		if ( repositories <= 0 )
			return;

		_completed += repositories;
		_status_view._file_save_panel.fileCountUpdated();
	}

	void updateViewVisibility(final Display display)
	{
		// After some delay, show memory mode automatically

		final int last_scheduled = _scheduled;
		// The timer starts only when all scheduled saves are done, e.g. 3 of 3. If 2 more are
		// scheduled within the delay, _scheduled becomes 5, the timer returns, and the next
		// completion checks again.
		if (last_scheduled == _completed)
		{
			display.timerExec( IDLE_SWITCH_VIEW_DELAY_MS, new Runnable()
			{
			public void run()
			{
				synchronized ( FileSaveStatusActivator.this )
				{
				if (last_scheduled != _scheduled)
				{
					// They've added another save request
					return;
				}

				if(!_status_view.isDisposed()) {
					synchronized (_status_view)
					{
						_status_view.switchToMemory();
						if (_status_view._file_save_panel != null)
						{
							_status_view._file_save_panel.dispose();
							_status_view._file_save_panel = null;
						}
					}
				}

				// Resetting lets the next batch count from 0 of n.
				_scheduled = 0;
				_completed = 0;
				}
			}
			});
		}
	}

	public void saveScheduled(int repositories)
	{
		if ( repositories <= 0 )
			return;

		synchronized (this)
		{
			_scheduled += repositories;
		}

		if (!_status_view.isTopControl(FileSaveStatusPanel.class))
		{
			// syncExec waits until the switch has run on the UI thread before the panel is used
			// below.
			getDisplay().syncExec( new Runnable()
			{
			public void run()
			{
				_status_view.switchToFileSave();
			}
			});
		}
		synchronized (this)
		{
			_status_view._file_save_panel.fileCountUpdated();
		}
	}

	private Display getDisplay()
	{
		final Shell shell = _status_view.getSite().getShell();
		return shell.getDisplay();
	}

	public void saveStarted(Repository repo)
	{
		synchronized (_status_view)
		{
			_status_view._file_save_panel.currentlySaving(repo);
		}
	}

	int _scheduled = 0;
	int _completed = 0;
	final StatusView _status_view;

	// After this many milliseconds, switch from file-save-mode back to
	// memory mode
	private static final int IDLE_SWITCH_VIEW_DELAY_MS = 10000;
}
