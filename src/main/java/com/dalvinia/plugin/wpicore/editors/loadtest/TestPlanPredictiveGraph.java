/*
 * Wraps a chart control in a one-column composite and exposes a listener that passes simulation
 * charts to it or resets it.
 */
package com.dalvinia.plugin.wpicore.editors.loadtest;

import com.webperfcenter.trainer.model.testplan.TestPlanSimulationRunner;
import com.webperfcenter.trainer.model.testplan.TestPlanSimulator;
import com.dalvinia.chart.SimpleChart;
import com.dalvinia.plugin.wpicore.chart.SWTChartControl;

import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import org.eclipse.swt.SWT;
import org.eclipse.swt.layout.GridData;
import org.eclipse.swt.layout.GridLayout;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Control;

public class TestPlanPredictiveGraph {
	private ExecutorService _executor = Executors.newSingleThreadExecutor();
	private Composite _root;
	private SWTChartControl _chart;
	
		public TestPlanPredictiveGraph(Composite parent, EditPanelUser user){
			createControl(parent);
		}			
		
		public TestPlanSimulationRunner.SimulationResultListener getListener(){
			// Each update is handed to the UI thread with asyncExec. Disposal is checked both
			// before posting and inside the runnable, since the chart may be disposed between the
			// two.
			return new TestPlanSimulationRunner.SimulationResultListener(){
				@Override
				public void resultAvailable(final TestPlanSimulator simulator, final SimpleChart chart) {	
					if (_chart==null || _chart.isDisposed()){
						return;
					}

					_chart.getDisplay().asyncExec(new Runnable(){

						@Override
						public void run() {
							if (_chart.isDisposed()){
								return;
							}
							_chart.setChart(chart, true);
						}});
					}

				@Override
				public void clearResult() {
					if (_chart.isDisposed()){
						return;
					}
					_chart.getDisplay().asyncExec(new Runnable(){

						@Override
						public void run() {
							if (_chart.isDisposed()){
								return;
							}
							_chart.setChart(null, false);
						}});
				}
				
			};
		}
		
	    public Control createControl(Composite parent)
	    {
			// The root composite is what getControl returns for callers to lay out; the chart
			// fills it and grabs all spare space.
			_root = new Composite (parent, SWT.NONE);
			_root.setLayout(new GridLayout(1, false));
			_chart = new SWTChartControl(_root, SWT.NONE);
			_chart.setLayoutData(new GridData(SWT.FILL, SWT.FILL, true, true));

			return getControl();
	    }
	    
		public Control getControl() {
			return _root;
		}
		public Control getChart() {
			return _chart;
		}
	    
}
