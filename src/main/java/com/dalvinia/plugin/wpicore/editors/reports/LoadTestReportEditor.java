/*
 * Hosts a LoadtestReportEditorPanel for one load test result. fillUserPanel creates the panel and
 * registers this editor as its busy listener. testresultsAvailable then checks the result: it
 * shows an error message instead of the report when the metric set map is missing or there are no
 * samples. Otherwise it hands the result and the input's stored properties to the panel, shows the
 * panel and publishes a ResultsSelection. Busy changes switch the cursor, and saveState and
 * dispose are passed on to the panel.
 */
package com.dalvinia.plugin.wpicore.editors.reports;

import com.webperfcenter.util.TextFactory;
import com.dalvinia.datamodel.metrics.loadtest.LoadtestResult;
import com.dalvinia.plugin.wpicore.editors.BaseTestResultEditor;
import com.dalvinia.plugin.wpicore.selections.ResultsSelection;
import com.dalvinia.swt.WPImageCache;
import com.dalvinia.swt.async.AsyncUpdateTarget;
import com.dalvinia.swt.async.AsyncUpdater;
import com.dalvinia.util.BusyListener;
import com.dalvinia.util.usage.SessionLog;
import com.dalvinia.util.usage.UsageLoggingManager;

import org.eclipse.jface.viewers.ISelection;
import org.eclipse.swt.SWT;
import org.eclipse.swt.layout.FillLayout;
import org.eclipse.swt.widgets.Composite;

public class LoadTestReportEditor extends BaseTestResultEditor implements BusyListener
{
	public static final String ID = "com.dalvinia.plugin.wpicore.editors.reports.LoadTestReportEditor";

	private LoadtestReportEditorPanel _editor;

	@Override
	protected void fillUserPanel(Composite user_panel)
	{
		user_panel.setLayout(new FillLayout());

		_editor = new LoadtestReportEditorPanel(user_panel);
		_editor.addBusyListener(this);
	}

	@Override
	public String getHelpContextId()
	{
		return "com.dalvinia.analyzer.help.loadtest_report";
	}

	public void testresultsAvailable(final LoadtestResult result)
	{
		// In both failure cases the message is scheduled through AsyncUpdater and _test_result
		// stays unset, so getSelection keeps returning null.
		if (result.getMetricSetMap() == null)
		{
			AsyncUpdater.getInstance().schedule(new AsyncUpdateTarget()
			{
				public void execute()
				{
					showErrorMessage(TextFactory.getText("LoadtestResultEditors.map_missing"));
				}
			});
			return;
		}
		if (result.getNumberSamples() == 0)
		{
			AsyncUpdater.getInstance().schedule(new AsyncUpdateTarget()
			{
				public void execute()
				{
					showErrorMessage(TextFactory.getText("LoadtestReportEditor.no_results"));
				}
			});
			return;
		}

		// Stored before the panel is filled so that getSelection can build a selection from it.
		_test_result = result;
		UsageLoggingManager.getInstance().getSessionLog().incrementFeatureCount(SessionLog.FEATURE_LTREPORT);

		_editor.setTestResults(_test_result, getInput().getProperties());
		showContentPanel();
		// The help bubble is scheduled as a later update, after the content panel has been shown.
		AsyncUpdater.getInstance().schedule(new AsyncUpdateTarget()
		{
			public void execute()
			{
				_editor.showSectionChooserHelpBubble();
			}
		});
		
		// publish the current selection asynchronously on the UI thread
		getSite().getShell().getDisplay().asyncExec(new Runnable()
		{
			@Override
			public void run()
			{
				// By the time this runs, _test_result is set, so a ResultsSelection is published.
				setSelection(getSelection());
			}
		});
	}

	public void dispose()
	{
		_editor.removeBusyListener(this);
		super.dispose();
		// The panel is disposed after the busy listener is removed and the base editor is
		// disposed.
		_editor.dispose();
	}

	public ISelection getSelection()
	{
		// There is no selection until a result with a metric set map and at least one sample has
		// arrived.
		if (_test_result == null)
			return null;
			
		return new ResultsSelection(_test_result, getRepository(), ID);
	}

	public void busyStatusChanged(Object target, boolean busy)
	{
		if (busy)
			_editor.setCursor(getSite().getShell().getDisplay().getSystemCursor(SWT.CURSOR_WAIT));
		else
			_editor.setCursor(null);
	}

	public void saveState()
	{
		_editor.saveState(getInput().getProperties());
	}

	public void updateModifyItems()
	{
		if (_isModifiable)
		{
			this.setTitleImage(WPImageCache.getInstance().getImage("16x16/report.png"));
		}
		else
		{
			this.setTitleImage(WPImageCache.getInstance().getImage("report-readonly.gif"));
		}

	}

}
