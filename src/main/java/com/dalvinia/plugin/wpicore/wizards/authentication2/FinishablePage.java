package com.dalvinia.plugin.wpicore.wizards.authentication2;

import org.eclipse.jface.wizard.IWizardPage;

/**
 * A page that may prematurely offers a finish button, but is capable of performing an action before the wizard is closed.
 * 
 */
public interface FinishablePage extends IWizardPage
{
  /** Performs a finish action. */
  public void finish();
}
