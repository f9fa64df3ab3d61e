package com.dalvinia.plugin.wpicore.prefs.asm;

import com.webperfcenter.util.TextFactory;
import com.dalvinia.filing.PreferenceFile;
import com.dalvinia.plugin.wpicore.workbench.jobs.UrlDownloadJob;
import com.dalvinia.trainer.playback.fields.CustomConfigurationRules;
import com.dalvinia.trainer.playback.fields.asm2.FieldAssignmentDetectorContext;

import java.io.IOException;
import java.io.OutputStream;
import java.lang.reflect.InvocationTargetException;
import java.net.URL;
import java.util.Collection;
import java.util.HashSet;
import java.util.LinkedList;
import java.util.Set;

import org.eclipse.core.runtime.IProgressMonitor;
import org.eclipse.core.runtime.IStatus;
import org.eclipse.jface.operation.IRunnableWithProgress;
import org.eclipse.swt.widgets.Shell;
import org.eclipse.ui.PlatformUI;

/**
 * This object provides load & save operations for the detection rules.
 * 
 * It also provides an in-memory model of the rule list and how it is hooked to the actual
 * rule files.
 * 
 * Calls to create or delete a rule will be reflected in the load/save
 * methods - deleted rules will be killed off, and created rules will be placed in files.
 *
 */
class DetectionRulesModel
{
	/**
	 * Return an {@link IRunnableWithProgress} object that will save the changes
	 * made to this model.
	 * 
	 * This method does not trigger a save.  It just returns the object.
	 *  
	 * @return An object that will perform the save when its run method is called.
	 */
	IRunnableWithProgress getSaver()
	{
		return new IRunnableWithProgress()
		{

			public void run(IProgressMonitor monitor) throws InvocationTargetException, InterruptedException
			{
				try
				{
					savePersistant(monitor);
				}
				catch (IOException e)
				{
					throw new InvocationTargetException(e);
				}
			}
			
		};
	}
	
	/**
	 *  This is the method that actually saves the rules.
	 *  It is run through the {@link IRunnableWithProgress} returned by {@link #getSaver()}.
	 * @param monitor The ProgressMonitor to use
	 * @throws IOException If there was a problem saving the file
	 */
	private void savePersistant(IProgressMonitor monitor) throws IOException
	{
		// Total work is one unit per deleted rule and one per active rule, matching the worked(1)
		// calls below. For example, 2 deletes and 5 active rules give 7.
		monitor.beginTask(TextFactory.getText("DetectionRulesModel.progress_saving"), _active_rules.size() + _deleted_rules.size());
		
		// handle deletes first
		for (DetectionRule rule: _deleted_rules)
		{
			// Deletes run before saves. performDelete reports its own failures, so this loop
			// always finishes and the deleted list is cleared.
			rule.performDelete();
			monitor.worked(1);
		}
		_deleted_rules.clear();
		
		// no status - just exceptions.
		for (DetectionRule rule: _active_rules)
		{
			// An IOException ends the loop; the remaining rules keep their changed flag and are
			// not written.
			rule.performSave();
			monitor.worked(1);
		}
		_downloaded_rules.clear();
		
		monitor.done();
	}
	
	/**
	 * Load the model with the data that is from on disk.
	 * @param monitor  The progress monitor to show progress with
	 * @throws IOException If there was a problem loading the objects
	 */
	void loadRules(IProgressMonitor monitor) throws IOException
	{
		// -1 is IProgressMonitor.UNKNOWN, so an indeterminate bar is shown.
		monitor.beginTask(TextFactory.getText("DetectionRulesModel.progress_loading"), -1);
		
		for (PreferenceFile pf: _detector_context.getCustomDetectors())
		{
			// The constructor adds the rule to the model itself, tombstones excepted, so the
			// result is not kept.
			new DetectionRule(pf, this);
		}
		
		monitor.done();
	}
	
	
	/**
	 * A class to handle downloading rules, and placing them in the list of
	 * loaded rules.
	 *
	 */
	private class DetectionRuleDownloader extends UrlDownloadJob
	{
		/**
		 * Initialize the download job
		 * @param source The source to load the rule from.
		 * @param callback The callback to run once the download is complete and the rule is added.
		 */
		private DetectionRuleDownloader(URL source, Runnable callback)
		{
			super(source);
			_callback = callback;
		}

		@Override
		protected OutputStream openDestinationOutput() throws IOException
		{
			// The file is named from the download URL. Its reference is kept so a failed download
			// can delete the partial file.
			_prefs = _detector_context.createPreferenceFile(
					CustomConfigurationRules.getDefaultDetectorName(_source));
			return _prefs.openDestination();
		}
		
		@Override
		protected void cleanupFromError(IStatus status)
		{
			if (_prefs != null)
			{
				_prefs.deleteDestination();
				_prefs = null;
			}
			super.cleanupFromError(status);
		}

		@Override
		protected void downloadCompleted() throws IOException
		{
			// The constructor reads the file just written and adds the rule to _active_rules. It
			// is also recorded as downloaded, so cancelling deletes the file again.
			downloadedRule(new DetectionRule(_prefs, DetectionRulesModel.this));
			super.downloadCompleted();
			// use UI thread because we're going to be playing with widgets.
			PlatformUI.getWorkbench().getDisplay().asyncExec(_callback);
		}

		/** Preference file we're using */

		private PreferenceFile _prefs = null;
		
		/**
		 * Callback to run when the rule is downloaded.
		 * It is run in the UI thread.
		 */
		private Runnable _callback;
	}

	
	/**
	 * Load a rule from a specified URL.
	 * This is an asynchronous operation - it returns immediately, although a progress dialog is displayed
	 * of the progress.
	 * 
	 * @param shell The UI shell to parent errors (and progress dialogs) in
	 * @param url The url to load the rule from.
	 * @param r callback to run once the rule is loaded and ready to be added to the table.
	 */
	public void importRuleFromUrl(Shell shell, URL url, Runnable r)
	{
		DetectionRuleDownloader downloader = new DetectionRuleDownloader(url, r);
		
		// The dialog is attached before scheduling, so progress shows from the start; the method
		// returns without waiting for the download.
		PlatformUI.getWorkbench().getProgressService().showInDialog(shell, downloader);
		downloader.schedule();
	}
	
	/**
	 * Rule has been downloaded.  Do whatever is appropriate with it.
	 */
	private void downloadedRule(DetectionRule rule)
	{
		_downloaded_rules.add(rule);
	}
	
	
	/**
	 * Cancel any edits made to this model.
	 * Call this method when everything is cancelled out without saving.
	 */
	public void cancelEdits()
	{
		// Downloaded rules were written to disk before any save, so cancelling must delete their
		// files. All other edits lived only in memory.
		for (DetectionRule rule: _downloaded_rules)
		{
			rule.performDelete();
		}
		_downloaded_rules.clear();		
		_deleted_rules.clear();
		// The model is left empty; loadRules must run again before it is reused.
		_active_rules.clear();
	}
	
	/**
	 * The set of currently active rules from the model's point of view.
	 * The files are loaded initially, and then a list of changes to
	 * files is kept.  The files are actually saved by the runnable from {@link #getSaver()}.
	 */
	final Set<DetectionRule> _active_rules = new HashSet<DetectionRule>();
		
	/**
	 * List of all the rules that have been downloaded since the model was last created or saved.
	 * They are deleted again when the edits are cancelled.
	 */
	final Collection<DetectionRule> _downloaded_rules = new LinkedList<DetectionRule>();
	
	/**
	 * List of all the currently active rule objects which have been requested for deletion.
	 * The list will be eliminated when all requests are processed.  (When the changes are made permanent.)
	 */ 
	final Collection<DetectionRule> _deleted_rules = new LinkedList<DetectionRule>();
	
	/**
	 * The context for the detection rules we're going to modify
	 */
	final FieldAssignmentDetectorContext _detector_context = new FieldAssignmentDetectorContext();
	
}
