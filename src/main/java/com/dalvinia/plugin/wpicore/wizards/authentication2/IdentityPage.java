package com.dalvinia.plugin.wpicore.wizards.authentication2;

import com.dalvinia.net.http.auth.Identity;

import org.eclipse.jface.wizard.IWizardPage;

/**
 * Identifies a page that provides an identity (version two).
 */
public interface IdentityPage extends IWizardPage
{
  /**
   * Creates an identity from data entered on this page.
   * @return The identity.
   */
  public Identity createIdentity();
}
