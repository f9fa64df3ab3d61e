package com.dalvinia.plugin.wpicore.wizards.composite;

import com.dalvinia.plugin.wpicore.wizards.ButtonUpdateListener;

import java.util.ArrayList;
import java.util.List;
import java.util.ListIterator;

import org.eclipse.core.runtime.Assert;
import org.eclipse.jface.wizard.IWizard;
import org.eclipse.jface.wizard.IWizardPage;

/**
 * A CompoundWizard collects the work of all its child wizards when flattened.
 * If you have multiple SubWizardOptions which add child wizards themselves
 * then all those wizards are added linearly.  As an added bonus, you
 * can add your own wizard pages.
 * 
 * @see SubWizard
 */
public abstract class CompoundWizard extends SubWizard {
	/**
	 * Options are flattened in the order they were added, starting at _finished_wizards. That
	 * field is never changed here, so all options are included.
	 */
	public void flatten(ArrayList<PrioritizedFinishable> finishables) {
		ListIterator<SubWizardOption> li = _launch_options.listIterator(_finished_wizards);
		while(li.hasNext()) {
			SubWizardOption swo = li.next();
			swo.flatten(finishables);
		}
		return;
	}
	
	/**
	 * Returns true if this wizard is complete and all the options can finish.
	 * Otherwise it returns false.
	 */
	public boolean isComplete() {
		if(!super.isComplete())
			return false;
		for(SubWizardOption opt : _launch_options) {
			if(!opt.canFinish())
				return false;
		}
		return true;
	}
	
	public void flattenWithDefaultSettings(ArrayList<PrioritizedFinishable> finishables) {
		for(SubWizardOption opt : _launch_options) {
			opt.flattenWithDefaultSettings(finishables);
		}
	}
	
	/**
	 * Options on a selection page are registered right after the page, so their wizards' pages are
	 * added after it.
	 */
	public void addPage(IWizardPage page) {
		super.addPage(page);
		if(page instanceof WizardSelectionPage) {
			for(SubWizardOption opt : ((WizardSelectionPage)page).getSubWizardOptions()) {
				addLaunchOption(opt);
			}
		}
	}
	
	/**
	 * Child pages are added through addPages. The progress-monitor and previous/next flags are
	 * only ever switched on, never off.
	 */
	protected void addLaunchOption(SubWizardOption opt) {
		Assert.isNotNull(opt);
		_launch_options.add(opt);
		opt.addSelectionListener(new ButtonUpdateListener(this));
		// add child wizard pages, if we have any
		SubWizard wizard = opt.getWizard();
		if(wizard == null)
			return;
		if(wizard.needsProgressMonitor())
			setNeedsProgressMonitor(true);
		wizard.setParentWizard(this);
		wizard.addPages();
		if(wizard.needsPreviousAndNextButtons())
			setForcePreviousAndNextButtons(true);
	}

	protected IWizardPage findNextPage(final IWizardPage currentpage) {
		IWizardPage nextpage = super.findNextPage(currentpage);
		// This wizard's own pages come first. A null current page gets whatever super returns.
		if(nextpage != null || currentpage == null)
			return nextpage;
		/*
		 * Go through each of our wizards looking for the one owning the
		 * current page.  Once we find it, then for each subsequent option,
		 * check if it has a page to show and return it.
		 */
		IWizard wizard = currentpage.getWizard();
		// The iterator sits just after the option whose wizard, or a nested compound wizard inside
		// it, owns the current page.
		ListIterator<SubWizardOption> li = findWizard(wizard);
		if(li == null)
			return null;
		// if we found a child wizard then let's see what it offers...
		if(li.hasPrevious()) {
			// check that the found element's wizard is non-null.
			SubWizard subwiz = _launch_options.get(li.previousIndex()).getWizard();
			if(subwiz != null)
				// and ask it for the page following the current one
				nextpage = subwiz.findNextPage(currentpage);
		}
		// of course, there is always a chance that the above call will return
		// null instead of a page.  for example, if we didn't need a wizard.
		// or if the current wizard has no more pages to try.
		while(nextpage == null && li.hasNext()) {
			nextpage = li.next().getPageToShow();
		}
		/*
		 *   Now nextpage can be null, indicating that it's the last wizard.
		 *   Or we're on a page that is the first page of the next wizard.
		 *   Or it could be a later page because the wizard needed to skip
		 *   the first one.
		 */
		return nextpage;
	}

	/**
	 * Return the ListIterator at the position following the location of
	 * the given wizard.  Returns null if the wizard can't be found.
	 * The returned iterator will have .previous() (if it has previous.)
	 * The returned iterator will .next() (if it has next)
	 */
	protected ListIterator<SubWizardOption> findWizard(IWizard wizard) {
		// if it's our own wizard, start from the beginning
		ListIterator<SubWizardOption> li = _launch_options.listIterator();
		if(wizard == this)
			return li;
		// not us, so look for it among our options' wizards
		while(li.hasNext()) {
			SubWizardOption opt = li.next();
			SubWizard wiz = opt.getWizard();
			if(wiz == null)
				continue;
			if(wiz == wizard) {
				return li;
			} else if(wiz instanceof CompoundWizard) {
				// For a nested match this level's iterator is returned. The nested wizard's own
				// findNextPage then locates the page inside it.
				ListIterator<SubWizardOption> li2 = ((CompoundWizard)wiz).findWizard(wizard);
				if(li2 != null)
					return li;
			}
		}
		
		return null;
	}

	private final List<SubWizardOption> _launch_options = new ArrayList<SubWizardOption>();
	private int _finished_wizards = 0;
}
