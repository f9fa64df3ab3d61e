/*
 * Lets the user pick which metrics a chart panel shows through a TestMetricChooser. Callers set
 * the load test result and an optional starting selection before opening, then check isAccepted
 * and read getSelection once the dialog has closed.
 */
package com.dalvinia.plugin.wpicore.editors.loadtestresults;

import com.webperfcenter.util.TextFactory;
import com.dalvinia.datamodel.metrics.loadtest.LoadtestResult;
import com.dalvinia.datamodel.metrics.loadtest.MetricSelection;
import com.dalvinia.plugin.wpicore.view.statistics.TestMetricChooser;

import org.eclipse.jface.dialogs.Dialog;
import org.eclipse.swt.SWT;
import org.eclipse.swt.layout.FillLayout;
import org.eclipse.swt.layout.GridData;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Control;
import org.eclipse.swt.widgets.Shell;

/**
 * Dialog letting the user choose which metrics are to be displayed on the panel.
 */

public class ChartPanelConfigDialog extends Dialog {
	private boolean _accepted = false;
	private MetricSelection _selection;
	private TestMetricChooser _chooser;
	private LoadtestResult _result;
	public ChartPanelConfigDialog(Shell parentShell) {
		super(parentShell);

	}

	
	@Override
	protected Control createDialogArea(Composite parent) {
		getShell().setText(TextFactory.getText("Choose_metric..."));
				
		Composite body = new Composite(parent, SWT.NONE);
		GridData layout_data = new GridData( GridData.HORIZONTAL_ALIGN_FILL, GridData.VERTICAL_ALIGN_FILL, true, true);
		layout_data.widthHint = 250; 
		body.setLayoutData(layout_data);
		body.setLayout( new FillLayout());
		_chooser = new TestMetricChooser(body, true);

		
		// setTestResults must have been called before the dialog opens, because the chooser is
		// built only here.
		_chooser.setTestStats(_result);
		if ( _selection != null){
			_chooser.setSelection(_selection);
		}
   
		return body;
	}

	public void setTestResults( LoadtestResult result){
		_result = result;
	}
	public void setSelection( MetricSelection  selection){
		_selection = selection;
		// Before the dialog area exists the selection is only stored, and createDialogArea applies
		// it later.
		if (_chooser!= null){
			_chooser.setSelection(selection);
		}
	}
	
	@Override
	protected void okPressed(){

		_accepted = true;
		// Read before super.okPressed closes the dialog and disposes the chooser; on Cancel
		// _selection keeps the value passed in and _accepted stays false.
		_selection =  _chooser.getSelection();
		super.okPressed();
	}
	
	public boolean isAccepted(){
		return _accepted;
	}
	
	public MetricSelection  getSelection(){
		return _selection;
	}
}
