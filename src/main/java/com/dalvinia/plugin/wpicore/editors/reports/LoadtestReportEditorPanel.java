/*
 * Shows a loadtest report for one LoadtestResult. setTestResults stores the result and a
 * PropertyMap of view state and calls updateReport; generateReport builds a LoadtestReport2
 * restored from that map. saveState writes the report's state back with the selected section's id,
 * and editSettings opens the settings dialog, replacing the result's analysis settings when the
 * dialog reports a change.
 */
package com.dalvinia.plugin.wpicore.editors.reports;

import com.dalvinia.datamodel.metrics.loadtest.LoadtestResult;
import com.dalvinia.report.builder.CompoundReport;
import com.dalvinia.report.loadtest2.LoadtestReport2;
import com.dalvinia.util.PropertyMap;

import org.eclipse.swt.widgets.Composite;

public class LoadtestReportEditorPanel extends ReportEditorPanel
{

	public LoadtestReportEditorPanel( Composite parent )
	{
		super( parent );
	}
	
	/**
	 * Both fields are set before updateReport runs; generateReport, getStartingReportSection and
	 * editSettings read them, so this call must come first.
	 */
	public void setTestResults( LoadtestResult test_results, PropertyMap state_storage )
	{
		_test_results = test_results;
		_state_storage = state_storage;
		updateReport();
	}

	@Override
	public void dispose()
	{
		super.dispose();
		_test_results = null;
		_report = null;
		_current_section = null;
	}
	
	public void saveState( PropertyMap state_storage )
	{
		if ( _report == null ) return;
		
		_report.saveState( state_storage );
		state_storage.setString( _report.getReportKey() + ".#.selected_section", getCurrentSection().getId() );
	}
	
	protected CompoundReport generateReport(  )
	{
		LoadtestReport2 report = new LoadtestReport2( _test_results );
		report.restoreState( _state_storage );
		return report;
	}

	protected boolean editSettings()
	{
		LoadtestReportSettingsDialog dialog = new LoadtestReportSettingsDialog( getShell(), _test_results );
		dialog.open();
		if ( dialog.isChanged() )
		{
			_test_results.setAnalysisSettings( dialog.getSettings() );
			return true;
		}
		
		return false;
	}

	protected String getStartingReportSection()
	{
		return _state_storage.getString( "loadtest2.#.selected_section" );
	}
	
	private LoadtestResult _test_results;
	private PropertyMap _state_storage;

}
