package com.dalvinia.plugin.wpicore.wizards.composite;

import org.eclipse.jface.wizard.IWizardPage;

/**
 * A wizard page that offers a set of sub-wizard options.
 */
public interface WizardSelectionPage extends IWizardPage
{
   /**
    * The options offered on this page, one per choice.
    */
   public SubWizardOption[] getSubWizardOptions();
}
