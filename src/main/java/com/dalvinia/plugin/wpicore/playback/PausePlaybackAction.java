/*
 * Pauses playback from a toolbar action: it pauses a running replay and, for an active load test,
 * either resumes a paused test or shows a menu of timed pauses. A listener on LoadtestController
 * and the checkState callback both refresh the action's enabled and checked state through
 * updateSelection. A click goes through runWithEvent, which first calls run to pause the Replayer
 * and then acts on the active test plan. The listener added in the constructor is removed in
 * dispose.
 */
package com.dalvinia.plugin.wpicore.playback;

import com.webperfcenter.process.ProcessEvent;
import com.webperfcenter.process.iProcessListener;
import com.webperfcenter.trainer.controller.LoadtestController;
import com.webperfcenter.trainer.model.testplan.ILiveTestPlan;
import com.webperfcenter.util.TextFactory;
import com.dalvinia.analyzer.replay.Replayer;
import com.dalvinia.jface.BaseMenuCreator;
import com.dalvinia.plugin.wpicore.AppState;
import com.dalvinia.plugin.wpicore.AppStateAction;
import com.dalvinia.plugin.wpicore.AppStateMonitor;

import org.eclipse.jface.action.IAction;
import org.eclipse.jface.viewers.ISelection;
import org.eclipse.swt.SWT;
import org.eclipse.swt.events.SelectionEvent;
import org.eclipse.swt.events.SelectionListener;
import org.eclipse.swt.widgets.Event;
import org.eclipse.swt.widgets.Menu;
import org.eclipse.swt.widgets.MenuItem;
import org.eclipse.swt.widgets.Widget;
import org.eclipse.ui.IActionDelegate2;

public class PausePlaybackAction extends AppStateAction implements IActionDelegate2 {
	
	private final iProcessListener _process_listener;
	
	public PausePlaybackAction() {
		// Refreshes the enabled and checked state on every load test process event, so a test
		// pause or resume shows even when checkState is not called.
		_process_listener = new iProcessListener() {
			
			public void update(ProcessEvent event) {
				updateSelection();
			}
		};
		LoadtestController.getInstance().addListener(_process_listener);
	}
	
	
	@Override
	public void dispose() {
		super.dispose();
		// Unregisters the constructor's listener so the controller stops calling updateSelection
		// on a disposed action.
		LoadtestController.getInstance().removeListener(_process_listener);		
	}
	

	public void init(IAction action) {		
	}


	public void run(IAction action) {
		super.run(action);
		// The replayer is paused only while it is playing or thinking; in any other state run
		// leaves it alone.
		Replayer replayer = Replayer.getInstance();
		if (replayer.isPlaying() || replayer.isThinking()) {
			replayer.pause();
		}
	}

	
	/**
	 * Whatever the test plan state, run has already paused any active replay. A positive paused
	 * value means the test is paused, so setting 0 resumes it. Otherwise the duration menu from
	 * _menu_creator is shown for the clicked widget.
	 */
	public void runWithEvent(IAction action, Event event) {
		run(action);
		LoadtestController controller = LoadtestController.getInstance();
		if (controller.getActiveTestPlan() != null && action != null) {
			if (controller.getActiveTestPlan().getPaused() > 0) {
				controller.getActiveTestPlan().setPaused(0);
			} else {
				_menu_creator.getMenu((Widget)event.widget).setVisible(true);
			}
		}
	}


	public void checkState(AppState state, ISelection selection) {
		updateSelection();
	}


	private void updateSelection() {
		IAction action = getAction();
		AppState state = AppStateMonitor.getInstance().getState();
		// Enabled while replaying, thinking during replay, or load testing. Checked when the
		// replay is paused or the active plan's paused value is positive; for example, LOADTESTING
		// with a paused value of 300000 gives an action that is both enabled and checked.
		action.setEnabled(state == AppState.REPLAYING 
				|| state == AppState.REPLAYING_THINKING
				|| state == AppState.LOADTESTING);
		boolean should_check = state == AppState.REPLAYING_PAUSED;
		if (LoadtestController.getInstance().getActiveTestPlan() != null) {
			should_check |= LoadtestController.getInstance().getActiveTestPlan().getPaused() > 0;
		}
		action.setChecked(should_check);
	}

	private final BaseMenuCreator _menu_creator = new BaseMenuCreator() {
		@Override
		protected void populateMenu(Menu menu) {
			MenuItem two_minutes = new MenuItem(menu, SWT.PUSH);
			MenuItem five_minutes = new MenuItem(menu, SWT.PUSH);
			MenuItem ten_minutes = new MenuItem(menu, SWT.PUSH);
			two_minutes.setText(TextFactory.getText("PausePlaybackAction.two_minutes"));
			five_minutes.setText(TextFactory.getText("PausePlaybackAction.five_minutes"));
			ten_minutes.setText(TextFactory.getText("PausePlaybackAction.ten_minutes"));
			// Durations are in milliseconds: 120000, 300000 and 600000 are two, five and ten
			// minutes.
			two_minutes.addSelectionListener(beginPauseSelectionListener(120000));
			five_minutes.addSelectionListener(beginPauseSelectionListener(300000));
			ten_minutes.addSelectionListener(beginPauseSelectionListener(600000));
		}
	};
	
	
	private static SelectionListener beginPauseSelectionListener(final long milliseconds) {
		return new SelectionListener() {
			
			public void widgetSelected(SelectionEvent e) {
				// The plan is looked up when the item is selected, not when the menu is built; if
				// no plan is active by then, selecting the item does nothing.
				ILiveTestPlan test_plan = LoadtestController.getInstance().getActiveTestPlan();
				if (test_plan == null) return;
				test_plan.setPaused(milliseconds);
			}
			
			public void widgetDefaultSelected(SelectionEvent e) {
			}
		};
	}
}
