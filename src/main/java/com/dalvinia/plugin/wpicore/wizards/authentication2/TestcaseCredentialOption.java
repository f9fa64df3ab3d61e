package com.dalvinia.plugin.wpicore.wizards.authentication2;

import com.webperfcenter.trainer.model.HTTPTestCase;
import com.dalvinia.net.http.auth.FixedIdentity;
import com.dalvinia.net.http.auth.Identity;
import com.dalvinia.net.http.auth.IdentityField;
import com.dalvinia.net.http.auth.SimpleIdentity;
import com.dalvinia.plugin.wpicore.wizards.composite.ProRequirementSynchronizer2;
import com.dalvinia.repository.Repository;
import com.dalvinia.trainer.playback.datasource2.DataSource;

import java.util.ArrayList;
import java.util.EnumMap;
import java.util.List;

import org.eclipse.core.runtime.Assert;

/**
 * Provides an option for selecting credentials from testcases in the current application.
 *
 */
public class TestcaseCredentialOption extends CredentialChoiceOption<HTTPTestCase>
{
  /** The repository. */
  private final Repository _repo;

  /** The testcase to skip. */
  private final HTTPTestCase _skip;

  /**
   * Constructor.
   * @param repo The repository.
   * @param skip The testcase to skip.
   * @param requires_pro Requires PRO functionality.
   * @param key The key.
   */
  public TestcaseCredentialOption(Repository repo, HTTPTestCase skip, ProRequirementSynchronizer2 requires_pro, ProRequirementSynchronizer2.Key key)
  {
    super("AuthenticationWizard.share.reuse_testcase", requires_pro, key); //$NON-NLS-1$

    Assert.isNotNull(repo);
    _repo = repo;

    // May be null; list elements are compared by reference, so a null skip excludes no testcase.
    _skip = skip;
  }

  @Override
  protected List<HTTPTestCase> getChoices()
  {
    List<HTTPTestCase> testcases = _repo.getTestcaseList();
    List<HTTPTestCase> valid = new ArrayList<HTTPTestCase>(testcases.size());
    for (HTTPTestCase testcase: testcases)
    {
      // skip this testcase
      if (testcase == _skip)
        continue;

      // skip testcases that do not have a unique identity
      Identity id = testcase.getIdentity(null);
      // suggestIdentity applies the same getIdentity(null) test, so every offered testcase has an
      // identity when the list is built.
      if (id == null)
        continue;

      valid.add(testcase);
    }
    return valid;
  }

  @Override
  protected boolean testSelectionRequiresPro(HTTPTestCase selection)
  {
    // no None option
    if (selection == null)
      return false;

    // testcases that have identities that require PRO options
    Identity id = selection.getIdentity(null);
    if (id != null && id.hasProContent())
      return true;

    return false;
  }

  @Override
  protected int findPreferredSelection(List<HTTPTestCase> choices)
  {
    // The last eligible testcase is preferred; an empty list yields -1.
    return choices.size() - 1;
  }

  @Override
  public Identity suggestIdentity(FixedIdentity hint)
  {
    // get the source identity
    HTTPTestCase testcase = getSelection();
    // With no selection, the hint is returned unchanged and may be null.
    if (testcase == null)
      return hint;

    Identity id = testcase.getIdentity(null);
    if (id == null)
      return hint;

    // merge in the extra data
    if (hint != null)
    {
      EnumMap<IdentityField, DataSource> idfields = IdentityField.mapFields(id);
      EnumMap<IdentityField, DataSource> hintfields = IdentityField.mapFields(hint);
      // Fields of the testcase identity win, and the hint only fills gaps. For example, an
      // identity with USERNAME and PASSWORD and a hint with USERNAME plus one other field yields
      // the testcase's USERNAME and PASSWORD plus the hint's other field.
      hintfields.keySet().removeAll(idfields.keySet());

      // When the hint adds nothing, the testcase's own identity object is returned.
      if (!hintfields.isEmpty())
      {
        idfields.putAll(hintfields);
        id = new SimpleIdentity(idfields);
      }
    }

    return id;
  }
}
