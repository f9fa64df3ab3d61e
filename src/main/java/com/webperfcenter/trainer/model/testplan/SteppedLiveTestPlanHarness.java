/*
 * Drives the user level of a running test from steps laid out on plan time, which is wall time
 * since start minus all the time spent paused. setPaused and getPaused open and close pauses,
 * planTime subtracts them, and findStep maps a plan time to a step. A daemon timer calls
 * fireProgress every second; it reads the state under the object lock and notifies listeners
 * outside it. Before start, plan time stays 0.
 */
package com.webperfcenter.trainer.model.testplan;

import java.util.ArrayList;
import java.util.List;
import java.util.Timer;
import java.util.TimerTask;
import java.util.concurrent.CopyOnWriteArrayList;

/**
 * The steps of a running load test. The user level follows the steps from the start of the test;
 * a pause holds the current level and moves the following steps later. Every second the
 * listeners are told the step in progress and the one coming.
 */
public class SteppedLiveTestPlanHarness implements ILiveTestPlan {

	public SteppedLiveTestPlanHarness(ISteppedTestPlanFactory factory) {
		_source = factory;
		_steps = new ArrayList<IHumanReadableTestPlanStep>(factory.createTestPlan());
	}

	/** Starts the plan now and the progress notices. */
	public synchronized void start() {
		_start_time = System.currentTimeMillis();
		_timer = new Timer("SteppedLiveTestPlanHarness", true);
		// The first notice comes at once, then one follows every NOTICE_PERIOD_MILLIS.
		_timer.schedule(new TimerTask() {
			@Override
			public void run() {
				fireProgress(System.currentTimeMillis());
			}
		}, 0, NOTICE_PERIOD_MILLIS);
	}

	public synchronized void stop() {
		if (_timer != null)
			_timer.cancel();
		_timer = null;
	}

	/** Replaces the steps still to come; the step in progress ends now and the new steps count from now. */
	public synchronized void setTestPlan(List<IHumanReadableTestPlanStep> steps) {
		// Example: at plan time 90000, a step from 60000 lasting 60000 is cut to 30000, steps from
		// 90000 on are dropped, and a new step at 0 starts at 90000. Before start, nothing is kept
		// and new steps are not moved. New steps must be ISteppedTestPlanFactory.Step, or the cast
		// throws.
		long now = planTime(System.currentTimeMillis());
		List<IHumanReadableTestPlanStep> result = new ArrayList<IHumanReadableTestPlanStep>();
		for (IHumanReadableTestPlanStep step : _steps)
			if (step.getStartTimeMillis() < now)
				result.add(new ISteppedTestPlanFactory.Step(step.getName(), step.getStartTimeMillis(),
					Math.min(step.getDurationMillis(), now - step.getStartTimeMillis()), step.getUserLevel()));
		for (IHumanReadableTestPlanStep step : steps)
			result.add(((ISteppedTestPlanFactory.Step) step).shift(now, false));
		_steps = result;
	}

	/** The plan the steps were made from, as last edited. */
	public synchronized void setSourceFactoryHint(ISteppedTestPlanFactory factory) {
		_source = factory;
	}

	public synchronized ISteppedTestPlanFactory getSourceFactoryHint() {
		return _source;
	}

	@Override
	public synchronized long getPaused() {
		if (_pause_start == 0)
			return 0;
		long remaining = _pause_start + _pause_length - System.currentTimeMillis();
		if (remaining > 0)
			return remaining;
		// An expired pause is closed here at its scheduled end, which folds its full length into
		// _paused_total; a 10000 ms pause checked 12000 ms after it began adds 10000.
		endPause(_pause_start + _pause_length);
		return 0;
	}

	@Override
	public synchronized void setPaused(long milliseconds) {
		long now = System.currentTimeMillis();
		// A running pause ends now, or at its own end if that came first, so only time really
		// paused counts; a length of 0 or less then just resumes.
		if (_pause_start != 0)
			endPause(Math.min(now, _pause_start + _pause_length));
		if (milliseconds > 0) {
			_pause_start = now;
			_pause_length = milliseconds;
		}
	}

	private void endPause(long end) {
		_paused_total += end - _pause_start;
		_pause_start = 0;
		_pause_length = 0;
	}

	/** Milliseconds of plan time at the moment: time run minus time paused. */
	private synchronized long planTime(long now) {
		if (_start_time == 0)
			return 0;
		long paused = _paused_total;
		// The open pause counts only up to now: 100000 ms since start, 20000 already paused and a
		// pause begun 5000 ms ago give 100000 - 25000 = 75000.
		if (_pause_start != 0)
			paused += Math.min(now, _pause_start + _pause_length) - _pause_start;
		return now - _start_time - paused;
	}

	/** The number of virtual users the plan asks for now. */
	public synchronized long getCurrentUserLevel() {
		IHumanReadableTestPlanStep step = findStep(planTime(System.currentTimeMillis()), 0);
		return step == null ? 0 : step.getUserLevel();
	}

	/** The step at plan time, or with offset 1 the one after it. */
	private synchronized IHumanReadableTestPlanStep findStep(long time, int offset) {
		for (int i = 0; i < _steps.size(); i++) {
			IHumanReadableTestPlanStep step = _steps.get(i);
			// The start is included and the end is not; a time past the last step or in a gap
			// gives null, and so does offset 1 on the last step.
			if (time >= step.getStartTimeMillis() && time < step.getStartTimeMillis() + step.getDurationMillis())
				return i + offset < _steps.size() ? _steps.get(i + offset) : null;
		}
		return null;
	}

	void fireProgress(long now) {
		IHumanReadableTestPlanStep current;
		IHumanReadableTestPlanStep next;
		synchronized (this) {
			long time = planTime(now);
			// During a pause the step in progress is flagged as paused, and the coming step is
			// shown later by the pause time left.
			long shift = getPaused() > 0 ? getPaused() : 0;
			current = findStep(time, 0);
			next = findStep(time, 1);
			if (current != null && shift > 0)
				current = ((ISteppedTestPlanFactory.Step) current).shift(0, true);
			if (next != null && shift > 0)
				next = ((ISteppedTestPlanFactory.Step) next).shift(shift, false);
		}
		// Listeners run without the lock held, and the copy-on-write list lets them be added or
		// removed while notices go out.
		for (ILiveTestPlanListener listener : _listeners) {
			if (current != null)
				listener.testPlanStepProgress(ILiveTestPlanListener.EventType.STEP_IN_PROGRESS, current);
			if (next != null)
				listener.testPlanStepProgress(ILiveTestPlanListener.EventType.STEP_UPCOMMING, next);
		}
	}

	public void addListener(ILiveTestPlanListener listener) {
		_listeners.addIfAbsent(listener);
	}

	public void removeListener(ILiveTestPlanListener listener) {
		_listeners.remove(listener);
	}

	private static final long NOTICE_PERIOD_MILLIS = 1000;

	private ISteppedTestPlanFactory _source;
	private List<IHumanReadableTestPlanStep> _steps;
	private long _start_time;
	private long _pause_start;
	private long _pause_length;
	private long _paused_total;
	private Timer _timer;
	private final CopyOnWriteArrayList<ILiveTestPlanListener> _listeners = new CopyOnWriteArrayList<ILiveTestPlanListener>();
}
