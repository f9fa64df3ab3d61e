/*
 * Holds a list of steps in a stepped browser testcase, together with the browser specification and
 * repository, and exposes them as a JFace structured selection. Instances come from
 * createSteppedTestcaseSelection, which checks that every step belongs to the testcase. They are
 * then transformed with withSteps, simplify, withAllDescendents or asNotEmpty, each of which
 * builds a new selection that shares the testcase, browser and repository. asModifiableCollection
 * turns the selection into an editable view whose changes run as a ModifyStepsOperation.
 */
package com.dalvinia.plugin.wpicore.selections;

import com.webperfcenter.util.TextFactory;
import com.dalvinia.plugin.wpicore.editors.abstracted.extras.IModifiableCollection;
import com.dalvinia.plugin.wpicore.editors.browsertestcase.actions.ModifyStepsOperation;
import com.dalvinia.realbrowsers.model.browsers.BrowserSpecification;
import com.dalvinia.realbrowsers.model.steps.Step;
import com.dalvinia.realbrowsers.model.steps.StepID;
import com.dalvinia.realbrowsers.model.steps.Steps;
import com.dalvinia.realbrowsers.model.steps.ToStep;
import com.dalvinia.realbrowsers.model.steps.ToSteppedTestcase;
import com.dalvinia.realbrowsers.model.testcase.ITestcase;
import com.dalvinia.realbrowsers.model.testcase.SteppedTestcase;
import com.dalvinia.realbrowsers.model.testcase.replay.BrowserStepFacade;
import com.dalvinia.realbrowsers.model.testcase.replay.BrowserTestcaseFacade;
import com.dalvinia.repository.Repository;
import com.dalvinia.util.modification_listeners.Modification;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;

import org.eclipse.jface.viewers.IStructuredSelection;

public class BrowserTestcaseSelection implements ITestcaseSelection, IRepositoryElementSelection, IStructuredSelection {

	private SteppedTestcase _testcase;
	private BrowserSpecification _browser_spec;
	private List<Step> _steps;
	private Repository _repository;
	
	/**
	 * Converts each ToStep to a Step and wraps the result unmodifiably, so the step list of an
	 * instance never changes after construction. A null entry aborts construction with a
	 * NullPointerException that names the whole list.
	 */
	private BrowserTestcaseSelection(List<? extends ToStep> to_steps, BrowserSpecification browser_spec, SteppedTestcase testcase, Repository repository) {
		List<Step> steps = new ArrayList<Step>();
		for (ToStep step : to_steps) {
			if (step==null) throw new NullPointerException("contains null: "+to_steps);
			steps.add(step.toStep());
		}
		
		_steps = Collections.unmodifiableList(steps);
		_testcase = testcase;
		_browser_spec = browser_spec;
		_repository = repository;
	}
	
	static public BrowserTestcaseSelection createSteppedTestcaseSelection(List<? extends ToStep> steps, BrowserSpecification spec, ToSteppedTestcase testcase, Repository repository) {
		// A null list is treated as an empty selection.
		if (steps==null) {
			steps = new ArrayList<ToStep>();
		}
		for (ToStep s : steps) {
			// Each requested step must be contained in the testcase's root step; otherwise the
			// selection is refused with an IllegalArgumentException.
			if (!testcase.toStep().contains(s)) {
				throw new IllegalArgumentException("Step not in testcase.");
			}
		}
		return new BrowserTestcaseSelection(Steps.toSteps(steps), spec, testcase.toSteppedTestcase(), repository);
	}

	@Override
	public String toString() {
		return 	"testcase=" 	+ _testcase.getName() +", "+
				"repository=" 	+ getRepository().getFilePath();
	}
	
	public SteppedTestcase getTestcase() {
		return _testcase;
	}
	
	@Override
	public ITestcase getITestcase() {
		return _testcase;
	}
	
	public List<Step> getSteps() {
		return _steps;
	}
	
	public Collection<StepID> getStepIds() {
		HashSet<StepID> result = new HashSet<StepID>();
		for (Step step : _steps) {
			result.add(step.toStepID());
		}
		return result;
	}
	
	public BrowserTestcaseFacade getTestcaseFacade() {
		return new BrowserTestcaseFacade(getTestcase());
	}
	
	public List<BrowserStepFacade> getStepFacades() {
		return getTestcaseFacade().find(getSteps());
	}
	
	public 	boolean 	

	includesRootElement() {
		// True when one of the selected step ids is the id of the testcase root step itself.
		return getStepIds().contains(getTestcase().toStepID());
	}
	
	private BrowserTestcaseSelection asNotEmpty() {
		if (_steps.size()>0) return this;
		// An empty selection is widened to every descendant of the testcase root step, so
		// asModifiableCollection works on the whole testcase when nothing is selected.
		return withSteps(Steps.getAllDescendants(_testcase.toStep()));
	}			

	public BrowserTestcaseSelection simplify() {
		return withSteps(Steps.simplify(getSteps()));
	}	
	
	public BrowserTestcaseSelection withAllDescendents() {
		return withSteps(Steps.getAllDescendants(getSteps()));
	}
	
	public BrowserSpecification getBrowserSpecification() {
		return _browser_spec;
	}
	
	public IModifiableCollection<Step> asModifiableCollection() {
		// The step list is captured once; each modification rebuilds a selection from this same
		// list rather than from the current selection.
		final List<Step> steps = asNotEmpty().getSteps();
		return new IModifiableCollection<Step>(){
			@Override
			public List<Step> get() {
				return Collections.unmodifiableList(steps);
			}
			@Override
			public void modify(Modification<Step> modification) {
				BrowserTestcaseSelection selection = withSteps(steps);
				ModifyStepsOperation op = 
						ModifyStepsOperation.modifySteps(
								TextFactory.getText("MultiplexedStepDisplay.mass_edit_think_times"), 
								selection, 
								modification);
				// The operation runs immediately, labelled with the text found under the mass-edit
				// think-times key.
				ModifyStepsOperation.doNow(op);	
			}
		};		
	}

	@Override
	public Object getFirstElement() {
		if (size()>0) {
			return getSteps().get(0);
		}
		return null;
	}

	@Override
	public Iterator iterator() {
		return getSteps().iterator();
	}

	@Override
	public int size() {
		return getSteps().size();
	}

	@Override
	public Object[] toArray() {
		return getSteps().toArray();
	}

	@Override
	public List toList() {
		return getSteps();
	}
	
	public BrowserTestcaseSelection withSteps(List<? extends ToStep> list) {
		return new BrowserTestcaseSelection(list, _browser_spec, _testcase, _repository);
	}

	@Override
	public boolean isEmpty() {
		// Reports non-empty regardless of the step list, so a selection with zero steps still has
		// isEmpty false while size is 0 and getFirstElement returns null.
		return false;
	}

	@Override
	public Repository getRepository() {
		return _repository;
	}
}
