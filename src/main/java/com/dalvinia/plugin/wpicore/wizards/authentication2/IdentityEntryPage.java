package com.dalvinia.plugin.wpicore.wizards.authentication2;

import com.webperfcenter.param.DataSet;
import com.webperfcenter.trainer.model.HTTPTestCase;
import com.webperfcenter.util.TextFactory;
import com.dalvinia.net.http.auth.Identity;
import com.dalvinia.net.http.auth.IdentityField;
import com.dalvinia.plugin.wpicore.editors.identity.IdentityEditor;
import com.dalvinia.repository.Repository;
import com.dalvinia.util.Utils;

import java.util.Set;

import org.eclipse.core.runtime.Assert;
import org.eclipse.jface.wizard.WizardPage;
import org.eclipse.swt.widgets.Composite;

/**
 * Provides an editor for entering a set of credentials (version two).
 */
public class IdentityEntryPage extends WizardPage implements IdentityPage
{
  /** The cached old id. */
  private Identity _last_identity;

  /** The editor widget. */
  private IdentityEditor _editor;

  /** The repository. */
  private final Repository _repo;

  /** The testcase. */
  private final HTTPTestCase _testcase;

  /** The editable fields. */
  private final Set<IdentityField> _editable_fields;

  /** The required fields. */
  private final Set<IdentityField> _required_fields;

  /**
   * Constructor.
   * @param repo The repository.
   * @param testcase The testcase.
   * @param fields The editable fields (must contain at minimum the {@link #_required_fields required fields}).
   * @param required_fields The required fields.  These will be flagged in the UI as usually having non-<code>null</code>
   *  values.
   */
  public IdentityEntryPage(Repository repo, HTTPTestCase testcase, Set<IdentityField> fields, Set<IdentityField> required_fields)
  {
    super("enterid"); //$NON-NLS-1$

    Assert.isNotNull(repo);
    _repo = repo;

    Assert.isNotNull(testcase);
    _testcase = testcase;

    // Every required field must also be editable, or construction fails here. A null set for
    // either argument throws a NullPointerException instead.
    Assert.isLegal(fields.containsAll(required_fields));
    _editable_fields = fields;
    _required_fields = required_fields;

    setDescription(TextFactory.getText("AuthenticationWizard.enterid.desc_enter")); //$NON-NLS-1$
  }

  @Override
  public void createControl(Composite parent)
  {
    // The editor exists only from here on; setSuggestedDataSet, setIdentity and createIdentity all
    // depend on it.
    _editor = new IdentityEditor(parent, _repo, _testcase, _editable_fields, _required_fields);
    setControl(_editor.getControl());
  }

  @Override
  public Identity createIdentity()
  {
    // Returns what the editor currently holds, including the user's edits, not the cached
    // suggestion.
    return _editor.getIdentity();
  }

  /**
   * Specifies an advised dataset.
   * @param dataset The dataset (may be <code>null</code>).
   */
  public void setSuggestedDataSet(DataSet dataset)
  {
    _editor.setAdvisedDataset(dataset);
  }

  /**
   * Resets the identity.
   * @param id The identity (may be <code>null</code>).
   */
  public void setIdentity(Identity id)
  {
    // save time if the data is the same
    if (Utils.equal(id, _last_identity))
      return;

    // Because an equal identity returns early above, revisiting the page with the same suggestion
    // keeps the user's edits. Only a different suggestion overwrites the editor.
    _editor.setIdentity(id);
    _last_identity = id;

    // update the text
    String description;
    if (id == null)
      description = "AuthenticationWizard.enterid.desc_enter"; //$NON-NLS-1$
    else
      description = "AuthenticationWizard.enterid.desc_verify"; //$NON-NLS-1$
    setDescription(TextFactory.getText(description));
  }
}
