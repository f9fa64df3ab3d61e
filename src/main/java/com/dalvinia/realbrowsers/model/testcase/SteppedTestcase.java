/*
 * Holds a browser testcase as a tree of steps under a compound root, together with its settings,
 * last replay and recording. commit duplicates the root, lets the modification act on the
 * duplicate, checks that the result is still a compound step, installs it and then notifies the
 * listeners. Steps are looked up by StepID through the root. The datasources the testcase reads
 * are gathered from every action in the tree. Listeners and metadata are transient and made on
 * first use, so a loaded or cloned testcase starts with neither.
 */
package com.dalvinia.realbrowsers.model.testcase;

import com.dalvinia.datamodel.goals.DurationGoal;
import com.dalvinia.realbrowsers.model.steps.CompoundStep;
import com.dalvinia.realbrowsers.model.steps.Step;
import com.dalvinia.realbrowsers.model.steps.StepID;
import com.dalvinia.realbrowsers.model.steps.Steps;
import com.dalvinia.realbrowsers.model.steps.ToSteppedTestcase;
import com.dalvinia.realbrowsers.model.testcase.replay.BrowserTestcaseReplay;
import com.dalvinia.realbrowsers.recording.BrowserRecording;
import com.dalvinia.trainer.playback.datasource2.DataSource;
import com.dalvinia.trainer.playback.datasource2.RealBrowser;
import com.dalvinia.util.ResourceMetadata;
import com.dalvinia.util.modification_listeners.Modification;
import com.webperfcenter.util.iNamed;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.io.Serializable;
import java.util.Collection;
import java.util.List;
import java.util.Set;
import java.util.concurrent.CopyOnWriteArrayList;

/**
 * A browser testcase made of steps. Its steps form a tree under one root step; every change is
 * committed as a {@link Modification} of the root, applied to a copy, so a root taken before a
 * commit keeps its state (undo and redo commit such roots back).
 */
public class SteppedTestcase implements BrowserTestcase, ToSteppedTestcase, iNamed, Serializable {

	private static final long serialVersionUID = 1L;

	private String _name = "";
	/**
	 * Starts as an empty compound step, so a new testcase has zero pages.
	 */
	private Step _root = new CompoundStep();
	private boolean _use_new_browser_for_each_repeat;
	private DurationGoal _default_duration_goal;
	private BrowserTestcaseReplay _last_replay;
	private BrowserRecording _recording;
	/**
	 * Transient, so not saved: after loading it is null until getMetadata or getListeners creates
	 * it.
	 */
	private transient ResourceMetadata _metadata;
	private transient List<SteppedTestcaseChangeListener> _listeners;

	@Override
	public String getName() {
		return _name;
	}

	public void setName(String name) {
		_name = name;
	}

	@Override
	public SteppedTestcase toSteppedTestcase() {
		return this;
	}

	/** @return the root step, which holds every step of the testcase */
	@Override
	public Step toStep() {
		return _root;
	}

	public StepID toStepID() {
		return _root.toStepID();
	}

	/** @return the step with the id, or null */
	public Step getStep(StepID id) {
		return _root.find(id);
	}

	@Override
	public int getNumberPages() {
		// The root itself isn't a page, so it is left out, but groups inside it are counted. A
		// root holding A and a group B with three steps has six steps in all, so five pages.
		return Steps.getAllDescendants(_root).size() - 1;
	}

	/** Applies the modification to a copy of the root, which becomes the root, and tells the listeners. */
	public void commit(Modification<Step> modification) {
		// duplicate keeps step ids, so a StepID taken from the old root still finds the matching
		// step in the new one.
		Step root = modification.modify(_root.duplicate());
		// Checked before the root is replaced, so a rejected modification changes nothing and no
		// listener hears of it.
		if (!(root instanceof CompoundStep))
			throw new IllegalArgumentException("the root of a testcase must be a compound step");
		_root = root;
		// Listeners run after the new root is in place, so they see it. The copy-on-write list
		// lets a listener add or remove listeners while it is being called.
		for (SteppedTestcaseChangeListener listener : getListeners())
			listener.stepsEdited(modification);
	}

	public SteppedTestcaseModificationBuilder newModificationBuilder() {
		return new SteppedTestcaseModificationBuilder();
	}

	public void bringUserAttentionToSteps(Set<Step> steps) {
		for (SteppedTestcaseChangeListener listener : getListeners())
			listener.bringUserAttentionToSteps(steps);
	}

	private synchronized List<SteppedTestcaseChangeListener> getListeners() {
		// Lazy creation is synchronized, and is needed because the transient field is null after
		// deserialization.
		if (_listeners == null)
			_listeners = new CopyOnWriteArrayList<SteppedTestcaseChangeListener>();
		return _listeners;
	}

	public void addSteppedTestcaseChangeListener(SteppedTestcaseChangeListener listener) {
		getListeners().add(listener);
	}

	public void removeSteppedTestcaseChangeListener(SteppedTestcaseChangeListener listener) {
		getListeners().remove(listener);
	}

	@Override
	public void getDatasources(Collection<? super DataSource<RealBrowser>> sources) {
		// Groups have no action and are skipped; each action adds its own datasources.
		for (Step step : Steps.getAllDescendants(_root))
			if (step.getAction() != null)
				step.getAction().getDatasources(sources);
	}

	@Override
	public boolean isUseNewBrowserForEachRepeat() {
		return _use_new_browser_for_each_repeat;
	}

	@Override
	public void setUseNewBrowserForEachRepeat(boolean use_new_browser) {
		_use_new_browser_for_each_repeat = use_new_browser;
	}

	@Override
	public DurationGoal getDefaultDurationGoal() {
		return _default_duration_goal;
	}

	@Override
	public void setDefaultDurationGoal(DurationGoal goal) {
		_default_duration_goal = goal;
	}

	@Override
	public BrowserTestcaseReplay getLastReplay() {
		return _last_replay;
	}

	public void setLastReplay(BrowserTestcaseReplay replay) {
		_last_replay = replay;
	}

	@Override
	public boolean lastReplayIsSuccessful() {
		// Gives false when there has been no replay.
		return _last_replay != null && _last_replay.isSuccessful();
	}

	/** @return the browser events recorded for the testcase, or null */
	public BrowserRecording getRecording() {
		return _recording;
	}

	public void setRecording(BrowserRecording recording) {
		_recording = recording;
	}

	public synchronized ResourceMetadata getMetadata() {
		if (_metadata == null)
			_metadata = new ResourceMetadata();
		return _metadata;
	}

	/** @return a separate testcase with the same content and no listeners */
	public Object deepClone() throws CloneNotSupportedException {
		try {
			ByteArrayOutputStream bytes = new ByteArrayOutputStream();
			try (ObjectOutputStream out = new ObjectOutputStream(bytes)) {
				// Serializes the whole testcase, the recording and the last replay included.
				// Listeners and metadata are transient and don't come along.
				out.writeObject(this);
			}
			try (ObjectInputStream in = new ObjectInputStream(new ByteArrayInputStream(bytes.toByteArray()))) {
				return in.readObject();
			}
		}
		catch (IOException | ClassNotFoundException e) {
			// The cause is attached with initCause because this exception type has no constructor
			// that takes one.
			CloneNotSupportedException failure = new CloneNotSupportedException(e.toString());
			failure.initCause(e);
			throw failure;
		}
	}

	@Override
	public String toString() {
		return _name;
	}
}
