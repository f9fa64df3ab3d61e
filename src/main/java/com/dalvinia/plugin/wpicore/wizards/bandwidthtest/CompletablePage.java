package com.dalvinia.plugin.wpicore.wizards.bandwidthtest;

import org.eclipse.jface.wizard.IWizardPage;

/**
 * Represents a page which can be completed / reverted. <br/>
 * <p>
 * Unlike a sub-wizard, a completable page is non-modal.  Therefore, any pages which need to "cancel"
 * their changes need some way to do that.   Also, any changes should be persisted to disk even if the
 * wizard is canceled, or they can optionally be released again.
 * <p>
 * Before the wizard is entered, a completable page will always be reset with {@link #revert()}.   When
 * exiting a wizard, then, one of {@link #revert()} or {@link #complete()} will be called depending on
 * whether they exit via "CANCEL" or "FINISH" respectively.
 *
 */
interface CompletablePage extends IWizardPage {

	/**
	 * Completes the page; any other pages may depend on the state of this page
	 * once it is completed.
	 */
	public void complete();

	/**
	 * Revert the concept of the completion of the page; forget all saved data
	 * and pretend it never existed.
	 */
	public void revert();
}
