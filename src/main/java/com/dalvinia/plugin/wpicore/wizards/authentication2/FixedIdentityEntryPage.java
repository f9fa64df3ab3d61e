package com.dalvinia.plugin.wpicore.wizards.authentication2;

import com.webperfcenter.util.TextFactory;
import com.dalvinia.net.http.auth.FixedIdentity;
import com.dalvinia.net.http.auth.Identity;
import com.dalvinia.plugin.wpicore.editors.identity.FixedIdentityEditor;
import com.dalvinia.util.Utils;

import org.eclipse.jface.wizard.WizardPage;
import org.eclipse.swt.widgets.Composite;

/**
 * Provides a semi-hard-coded editor for entering a set of fixed credentials (version two).
 *
 */
public class FixedIdentityEntryPage extends WizardPage implements IdentityPage
{
  /** The cached old id. */
  private FixedIdentity _last_identity;

  /** The editor widget. */
  private FixedIdentityEditor _editor;

  /** Constructor. */
  public FixedIdentityEntryPage()
  {
    super("enterid"); //$NON-NLS-1$
    setDescription(TextFactory.getText("AuthenticationWizard.enterid.desc_enter")); //$NON-NLS-1$
  }

  @Override
  public void createControl(Composite parent)
  {
    _editor = new FixedIdentityEditor(parent, null);
    setControl(_editor.getControl());
  }

  @Override
  public Identity createIdentity()
  {
    return _editor.getIdentity();
  }

  /**
   * Resets the identity.
   * @param id The identity (may be <code>null</code>).
   */
  public void setIdentity(FixedIdentity id)
  {
    // save time if the data is the same
    if (Utils.equal(id, _last_identity))
      return;

    // createControl must have run first, since _editor is only assigned there. The cache is
    // updated after the editor, so a later call with an equal identity keeps whatever the user has
    // typed.
    _editor.setIdentity(id);
    _last_identity = id;

    // update the text
    String description;
    // A null identity leaves nothing to verify, so the page asks the user to enter credentials;
    // any other value asks the user to verify them.
    if (id == null)
      description = "AuthenticationWizard.enterid.desc_enter"; //$NON-NLS-1$
    else
      description = "AuthenticationWizard.enterid.desc_verify"; //$NON-NLS-1$

    setDescription(TextFactory.getText(description));
  }
}
