/*
 * Shows an error naming a test case and, on OK, adds that test case to the given repository. The
 * constructor requires both objects. createContents shows the message with the test case name,
 * createDialogArea adds a single warning label, and okPressed renames the test case against the
 * names already in the repository before adding it. Cancel leaves the repository untouched by this
 * class.
 */
package com.dalvinia.plugin.wpicore.dialogs;

import com.webperfcenter.trainer.model.HTTPTestCase;
import com.webperfcenter.util.Debug;
import com.webperfcenter.util.DebugProperties;
import com.webperfcenter.util.TextFactory;
import com.dalvinia.repository.Repository;
import com.dalvinia.swt.BorderLayout;
import com.dalvinia.util.NameUtils;

import java.util.ArrayList;
import java.util.List;

import org.eclipse.jface.dialogs.IMessageProvider;
import org.eclipse.jface.dialogs.TitleAreaDialog;
import org.eclipse.swt.layout.GridData;
import org.eclipse.swt.layout.GridLayout;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Control;
import org.eclipse.swt.widgets.Label;
import org.eclipse.swt.widgets.Shell;

public class RestoreTestcaseDialog
  extends TitleAreaDialog
{
  /**
   * Read once from DebugProperties when the class loads. When true, createDialogArea, close and
   * okPressed log their entry.
   */
  public static boolean _debug_progress = DebugProperties.getDebugState("RestoreTestcaseDialog.progress");

  private HTTPTestCase _testcase;
  private Repository   _repository;

  public RestoreTestcaseDialog(Shell parentShell, HTTPTestCase tc, Repository repo)
  {
    super(parentShell);
    // Null arguments fail here, with the argument name as the message, instead of later inside
    // createContents or okPressed.
    if (tc == null)
      throw new NullPointerException("tc");
    _testcase = tc;

    if (repo == null)
      throw new NullPointerException("repo");
    _repository = repo;
  }

  @Override
  protected Control createContents(Composite parent)
  {
    Control contents = super.createContents(parent);
    setTitle(TextFactory.getText("Testcase_Missing"));
    setMessage(TextFactory.getText("RestoreTestcase.message", new Object[] { _testcase.getName() }), IMessageProvider.ERROR);
    return contents;
  }

  @Override
  protected Control createDialogArea(Composite parent)
  {
    if (_debug_progress)
    {
      Debug.log.out("RestoreTestcaseDialog.createDialogArea() -");
    }
    Composite composite = (Composite) super.createDialogArea(parent);

    Composite body_wrapper = new Composite(composite, 0);
    body_wrapper.setLayout(new BorderLayout());

    Composite _body = new Composite(body_wrapper, 0);
    GridLayout layout = new GridLayout(1, false);
    // 20-pixel margins on every side around the single warning label.
    layout.marginHeight = 20;
    layout.marginWidth = 20;
    _body.setLayout(layout);
    
    Composite top = new Composite(_body, 0);
    top.setLayout(new GridLayout(1, false));
    top.setLayoutData(new GridData(GridData.FILL, GridData.BEGINNING, true, false));
    
    Label warning = new Label(top, 0); 
    warning.setLayoutData(new GridData(GridData.FILL, GridData.CENTER, true, false));  
    warning.setText(TextFactory.getText("RestoreTestcase.warning_text"));
    
    _body.layout();
    return composite;
  }
  
  @Override
  public boolean close()
  {
    if (_debug_progress)
    {
      Debug.log.out("RestoreTestcaseDialog.close() -");
    }
    return super.close();
  }

  public String getTitle()
  {
    return "";
  }

  @Override
  protected void okPressed()
  {
    if (_debug_progress)
    {
      Debug.log.out("RestoreTestcaseDialog.okPressed() -");
    }
    // Every existing test case name is collected so NameUtils can derive a name for this test case
    // from its own name and those names.
    List names = new ArrayList();
    for (HTTPTestCase testcase : _repository.getTestcaseList())
      names.add(testcase.getName());
    String newname = NameUtils.getItemName(_testcase.getName(), names);
    // The test case is renamed in place, so the caller's object carries the new name once it is in
    // the repository.
    _testcase.setName(newname);
    _repository.addTestcase(_testcase);
    // The inherited okPressed closes with OK only after the test case has been added.
    super.okPressed();
  }

}
