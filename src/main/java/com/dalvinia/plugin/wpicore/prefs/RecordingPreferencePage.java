/*
 * Shows two recording checkboxes, page-analysis grouping and recorder browser monitor, and saves
 * them to SystemProperties on OK. createContents copies the stored flags into two boolean fields,
 * and the page itself listens to both checkboxes and updates those fields on every click.
 * performOk writes the fields back, not the buttons. The Defaults and Apply buttons are removed,
 * so OK is the only way to save.
 */
package com.dalvinia.plugin.wpicore.prefs;

import com.webperfcenter.trainer.model.SystemProperties;
import com.webperfcenter.util.Debug;
import com.webperfcenter.util.DebugProperties;
import com.webperfcenter.util.TextFactory;
import com.dalvinia.plugin.wpicore.WpiCore;
import com.dalvinia.swt.WPImageCache;

import org.eclipse.swt.SWT;
import org.eclipse.swt.events.SelectionEvent;
import org.eclipse.swt.events.SelectionListener;
import org.eclipse.swt.layout.GridLayout;
import org.eclipse.swt.widgets.Button;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Control;
import org.eclipse.ui.IWorkbench;
import org.eclipse.ui.IWorkbenchPreferencePage;

public class RecordingPreferencePage extends org.eclipse.jface.preference.PreferencePage implements IWorkbenchPreferencePage, SelectionListener
	{

	 public RecordingPreferencePage()
		{
			setPreferenceStore(WpiCore.getDefault().getPreferenceStore());
			setImageDescriptor(WPImageCache.getInstance().getImageDescriptor("logo16.png"));
			noDefaultAndApplyButton();
			// Logs only when the static debug flag is on.
			if (_debug_progress)
				Debug.log.out("PreferencePage() - ");
		}


	 private Button _recording_analysis_button;
	 private Button _enable_rbrecorder_monitor;
	 

	 @Override
	protected Control createContents(Composite parent)
		{
			if(_debug_progress)
				Debug.log.out("PreferencePage.createContents() -");
			
			SystemProperties sysprops = SystemProperties.getInstance();
			// Takes a snapshot of the stored flags before the buttons are built, so the fields
			// match the buttons' initial selection.
			_page_analysis_grouping = sysprops.isPageAnalysisGroupingEnabled();
			_rbrecorder_monitor = sysprops.isRBBrowserMonitorEnabled();

			Composite body = new Composite(parent, SWT.NONE);
		    body.setLayout( new GridLayout(1, false));
		    // _workbench comes from init, which has to run before this call because it is
		    // dereferenced here.
		    _workbench.getHelpSystem().setHelp(body, "com.dalvinia.analyzer.help.general_prefs_help");

		    // referrer
		    _recording_analysis_button = new Button(body, SWT.CHECK);
		    _recording_analysis_button.setText(TextFactory.getText("RecordingPreferencePage.recording.referrer"));
		    _recording_analysis_button.addSelectionListener(this);
		    
		    // rbrecorder monitor
		    _enable_rbrecorder_monitor = new Button(body, SWT.CHECK);
		    _enable_rbrecorder_monitor.setText(TextFactory.getText("RecordingPreferencePage.recording.rbmonitor"));
		    _enable_rbrecorder_monitor.addSelectionListener(this);
		    
		    //set selection
		    _recording_analysis_button.setSelection(_page_analysis_grouping);
		    _enable_rbrecorder_monitor.setSelection(_rbrecorder_monitor);

		    return body;
		}
	
	public boolean performOk()
		{
			SystemProperties props = SystemProperties.getInstance();
			props.setPageAnalysisGroupingEnabled(_page_analysis_grouping);
			props.setRBBrowserMonitorEnabled(_rbrecorder_monitor);			
			return true;
		}
	
	public void init(IWorkbench workbench)
		{
			_workbench = workbench;
		}

	/**
	 * Checkboxes need only widgetSelected, so default selection is ignored.
	 */
	public void widgetDefaultSelected(SelectionEvent e)
		{
		}

	public void widgetSelected(SelectionEvent e)
		{
			// One listener serves both checkboxes, so the event source tells them apart; events
			// from any other source change nothing.
			if(e.getSource() == _recording_analysis_button)
			{
				if (_debug_progress)
					Debug.log.out("PreferencePage.widgetSelected() - recording referrer selected");
				
				_page_analysis_grouping = _recording_analysis_button.getSelection();
			}
			else if (e.getSource() == _enable_rbrecorder_monitor)
			{
				_rbrecorder_monitor = _enable_rbrecorder_monitor.getSelection();
			}
			
		}
	
	/**
	 * Read once at class load from the "PreferencePage.progress" debug state; because the field is
	 * public and not final, other code can also change it.
	 */
	public static boolean _debug_progress = DebugProperties.getDebugState("PreferencePage.progress");
	private boolean _page_analysis_grouping;
	private boolean _rbrecorder_monitor;
	private IWorkbench _workbench;
    }
