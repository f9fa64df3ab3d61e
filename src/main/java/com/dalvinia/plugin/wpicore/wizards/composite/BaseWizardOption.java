package com.dalvinia.plugin.wpicore.wizards.composite;

import java.util.ArrayList;

import org.eclipse.core.runtime.Assert;
import org.eclipse.jface.wizard.IWizardPage;

/*
 * The BaseWizardOption class provides basic functionality for a common type of wizard
 * choice option.  This most basic type of choice has a button with the name of the
 * option (adding the suffix "option" onto the name).  Upon selecting it, you're taken
 * to the first page of the underlying wizard, and canFinish() depends on that wizard
 * being complete.  If you don't select that option then canFinish() will return true.
 * 
 * @see GuidedAndAutomaticOption
 */
public class BaseWizardOption extends AbstractWizardOption {
	public BaseWizardOption(final SubWizard wizard,
				final String groupname,
				final ProRequirementSynchronizer2 requires_pro,
				final ProRequirementSynchronizer2.Key key)
	{
		super(groupname, requires_pro, key);
		Assert.isNotNull(wizard);
		_wizard = wizard;
	}

	public SubWizard getWizard() {
		return _wizard;
	}
	
	public void flattenWithDefaultSettings(ArrayList<PrioritizedFinishable> finishables) {
		_wizard.flattenWithDefaultSettings(finishables);
	}
	
	/**
	 * An unselected option never blocks finishing.
	 */
	public boolean canFinish() {
		if(isRunSelected()) {
			return _wizard.isComplete();
		}
		return true;
	}
	
	/**
	 * Null when unselected or when the wizard has no pages, so CompoundWizard skips to the next
	 * option.
	 */
	public IWizardPage getPageToShow() {
		if(!isRunSelected())
			return null;
		// otherwise, the next page to show is our wizard's first page
		IWizardPage[] pages = _wizard.getPages();
		if(pages.length <= 0)
			return null;
		else
			return pages[0];
	}
	
	/**
	 * An unselected option still adds its wizard's default-settings work, so skipping the guided
	 * pages does not drop that work.
	 */
	public void flatten(ArrayList<PrioritizedFinishable> finishables) {
		if(isRunSelected())
			_wizard.flatten(finishables);
		else
			flattenWithDefaultSettings(finishables);
	}


	protected final SubWizard _wizard;
}
