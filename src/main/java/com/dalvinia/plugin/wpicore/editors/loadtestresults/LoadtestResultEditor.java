/*
 * Editor for one load test result that either builds its results panel at once or waits on the
 * load test controller while the test is still running. testresultsAvailable chooses the path:
 * results without a metric set map show an error, and a live test the controller does not yet
 * count as ready registers the editor as a process listener and shows a waiting message. Anything
 * else builds the GUI. update builds the GUI once the controller reports completion and then
 * unregisters the editor. The results panel calls back through showReport and editProperties, and
 * each rebuild replaces the previous panel on the display thread.
 */
package com.dalvinia.plugin.wpicore.editors.loadtestresults;

import com.webperfcenter.process.ProcessEvent;
import com.webperfcenter.process.iProcessListener;
import com.webperfcenter.trainer.controller.LoadtestController;
import com.webperfcenter.util.Debug;
import com.webperfcenter.util.TextFactory;
import com.dalvinia.datamodel.metrics.loadtest.LoadtestResult;
import com.dalvinia.plugin.wpicore.editors.BaseTestResultEditor;
import com.dalvinia.plugin.wpicore.editors.reports.LoadTestReportEditorInput;
import com.dalvinia.plugin.wpicore.selections.ResultsSelection;
import com.dalvinia.swt.WPImageCache;
import com.dalvinia.swt.async.AsyncUpdateTarget;
import com.dalvinia.swt.async.AsyncUpdater;

import org.eclipse.jface.viewers.ISelection;
import org.eclipse.swt.layout.FillLayout;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.ui.PartInitException;

public class LoadtestResultEditor extends BaseTestResultEditor
                                  implements LoadtestResultsPanelListener, iProcessListener {

	public static final String ID = "com.dalvinia.plugin.wpicore.editors.loadtestresults.LoadtestResultEditor"; //$NON-NLS-1$

	/**
	 * Set only when results with a metric set map arrive; getSelection and the posted selection
	 * update read it, and dispose clears it.
	 */
	private LoadtestResult _result;
	private Composite _body;
	private LoadtestResultsPanel _results_panel;
	/**
	 * Taken from the editor input; when true, testresultsAvailable consults the controller before
	 * building the panel.
	 */
	private boolean _live_test;

	public static final String SETTINGS = "editor.loadtestresult";
	
	/**
	 * Called using the content panel returned by super-class
	 */
	protected void fillUserPanel(Composite user_panel) {
		// Kept as the parent for every results panel buildGUI creates; FillLayout lets that single
		// child take the whole area.
		_body = user_panel;
		_body.setLayout(new FillLayout());
	}

	@Override
	public String getHelpContextId() {
		return "com.dalvinia.analyzer.help.loadtest_editor";
	}

	/**
	 * Status 0 is never ready; status 2 is ready only once some work is done, e.g. 2 at 0% waits
	 * but 2 at 5% builds; every other status counts as ready.
	 */
	private static boolean isReady(LoadtestController controller) {
		if(controller.getStatus() == 0) {
			return false;
		}
		if(controller.getStatus() == 2) {
			if(controller.getPercentageDone() > 0) {
				return true;
			}

			return false;
		}

		return true;
	}

	@Override
	public void testresultsAvailable(LoadtestResult result) {
		/* bad test */
		if(result.getMetricSetMap()==null) {
			// The method returns before _result is set, so getSelection keeps returning null and
			// no selection update is posted.
			AsyncUpdater.getInstance().schedule(new AsyncUpdateTarget() {
				@Override
				public void execute() {
					showErrorMessage(TextFactory.getText("LoadtestResultEditors.map_missing"));
				}
			});

			return;
		}

		_result = result;
		// Assumes the editor input is a LoadtestResultEditorInput; any other input type makes this
		// cast throw ClassCastException.
		_live_test = ((LoadtestResultEditorInput)this.getEditorInput()).isNewTest();

		/* get the map, kick off report generation */
		_result.getMetricSetMap();

		/* listen for the process */
		LoadtestController controller = LoadtestController.getInstance();
		// Only a live test can wait; a saved result, or a live test the controller already counts
		// as ready, builds straight away.
		if(_live_test && !isReady(controller)) {
			/* listen for the metrics to be generated */
			controller.addListener(this);

			/* tell the user we're waiting */
			AsyncUpdater.getInstance().schedule(new AsyncUpdateTarget()  {
				@Override
				public void execute(){
					showErrorMessage(TextFactory.getText("LoadtestResultEditor.waiting"));
				}
			});
		} else {
			buildGUI();
		}

		/* update the selection in this test */
		this.getSite().getShell().getDisplay().asyncExec(
				new Runnable() {
					public void run() {
						setSelection(new ResultsSelection(_result, getRepository(), ID));
					}
				}
		);
	}

	/**
	 * Called from controller callbacks as well as the editor, so all widget work is posted to the
	 * display thread.
	 */
	private void buildGUI() {

		/* build the GUI */
		this.getSite().getShell().getDisplay().asyncExec(new Runnable() {
			public void run() {
				// An existing panel is first detached from this editor and disposed, so a rebuild
				// leaves exactly one panel and one listener registration.
				if(_results_panel!=null) {
					_results_panel.removeLoadtestResultsPanelListener(LoadtestResultEditor.this);
					_results_panel.setVisible(false);
					_results_panel.dispose();
					_body.layout(true);
				}
				_results_panel = new LoadtestResultsPanel(_body,
													      _result,
													      _live_test);
				_results_panel.addLoadtestResultsPanelListener(LoadtestResultEditor.this);
				_body.layout(true);

				showContentPanel();
			}
		});
	}

	/**
	 * Updates the stored name in the editor input and the editor's tab label together.
	 */
	public void setTestResultName(String name) {
		((LoadtestResultEditorInput)this.getEditorInput()).setTestResultName(name);
		this.setPartName(name);
	}

	public void showReport() {
		/* fire up a loadtest report */
		try {
			// Opens the report editor by repository path, result name and metadata; if it fails to
			// start, the PartInitException is logged and the method returns normally.
			this.getEditorSite().getPage()
				.openEditor(new LoadTestReportEditorInput(getRepository().getFilePath(), 
															 this.getTestResult().getName(), 
															 this.getTestResult().getMetadata()),
													   "com.dalvinia.plugin.wpicore.editors.reports.LoadTestReportEditor");
		} catch (PartInitException e) {
			Debug.log.out("LoadtestResultEditor.showReport()",e);
		}
	}

	/**
	 * Assumes buildGUI has already created the results panel, since it is dereferenced without a
	 * null check.
	 */
	public void editProperties() {
		/* edit the properties */
		boolean changed = _results_panel.editProperties(getInput().getProperties());

		/* rebuild the results -- we did something like change the number of rows */
		if(changed) {
			buildGUI();
		}
	}

	@Override
	public void saveState() {
		// Nothing to save before the first panel is built.
		if(_results_panel!=null) {
			_results_panel.saveSettings();
		}
	}

	@Override
	public ISelection getSelection() {
		if(_result==null) {
			return null;
		}
		return new ResultsSelection(_result, getRepository(), ID);
	}

	@Override
	public void updateModifyItems() {
		// Picks the normal or read-only title icon from the modifiable flag.
		if(_isModifiable) {
			setTitleImage(WPImageCache.getInstance().getImage("loadtest.png"));
		} else {
			setTitleImage(WPImageCache.getInstance().getImage("loadtest-readonly.png"));
		}
	}

	/* (non-Javadoc)
	 * @see org.eclipse.ui.part.EditorPart#dispose()
	 */
	@Override
	public void dispose() {
		// After dispose, getSelection returns null because _result is cleared; a closed editor
		// that still waited for its test no longer hears of the next one.
		LoadtestController.getInstance().removeListener(this);
		super.dispose();
		_result = null;
	}

	/* (non-Javadoc)
	 * @see com.webperfcenter.process.iProcessListener#update(com.webperfcenter.process.ProcessEvent)
	 */
	public void update(ProcessEvent e) {
		// Type 0 counts as finished only at 100 percent and then falls through, while type 1
		// rebuilds at once; e.g. type 0 at 99% does nothing and keeps listening. Any other type is
		// ignored, and after a rebuild the editor stops listening.
		switch(e.getType()) {
		case 0:
			if(e.getPercentFinished() < 100) {
				break;
			}
			/* fall through once finished */
		case 1:
			buildGUI();
			LoadtestController.getInstance().removeListener(this);
		}
	}
}
