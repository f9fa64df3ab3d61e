/*
 * Shows an error dialog explaining why a repository could not be opened. It chooses one line of
 * text from the numeric reason given to the constructor. createContents sets a fixed title and
 * error message after the title area is built, and createDialogArea picks the localized text key
 * and inserts the repository name into it. The dialog holds no state beyond the name and the
 * reason, and close only adds a debug trace.
 */
package com.dalvinia.plugin.wpicore.dialogs;

import com.webperfcenter.util.Debug;
import com.webperfcenter.util.DebugProperties;
import com.webperfcenter.util.TextFactory;
import com.dalvinia.swt.BorderLayout;

import org.eclipse.jface.dialogs.IMessageProvider;
import org.eclipse.jface.dialogs.TitleAreaDialog;
import org.eclipse.swt.SWT;
import org.eclipse.swt.layout.GridData;
import org.eclipse.swt.layout.GridLayout;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Control;
import org.eclipse.swt.widgets.Label;
import org.eclipse.swt.widgets.Shell;

public class  NavigatorDialog extends TitleAreaDialog 
{
  /**
   * Reads the same debug property name as NavigatorCloseDialog, so turning it on traces both
   * dialogs.
   */
  public static boolean _debug_progress = DebugProperties.getDebugState("NavigatorDialog.progress");

// ============ PRIVATE STATE ==============

	private String _repositoryName;
  private int _reason; // 3 = future version, 4 = obsolete version,
                       // 5 = missing extended storage, 6 = repository locked,
                       // anything else = general open failure

// ============== PUBLIC METHODS ===================

	public NavigatorDialog(Shell parentShell, String repo, int reason) {
		super(parentShell);
		setShellStyle(84080);
		_repositoryName = repo;
    _reason = reason;
	}
	
  @Override
  protected Control createContents(Composite parent) {
    Control contents = super.createContents(parent);
    setTitle(TextFactory.getText("Open_Failure"));    
    // The title area message is the same for every reason; only the body label below changes with
    // the reason.
    setMessage(TextFactory.getText("NavigatorDialog.open_failure_title"), IMessageProvider.ERROR);
    return contents;
  }

	protected Control createDialogArea(Composite parent) 
  {
    if (_debug_progress) {
      Debug.log.out("NavigatorDialog.createDialogArea() -");
    }
    
		Composite composite = (Composite)super.createDialogArea(parent);
    parent.getShell().setActive();
    parent.getShell().forceActive();
		setBlockOnOpen(true);

    Composite body_wrapper = new Composite(composite, SWT.NONE);
    body_wrapper.setLayout(new BorderLayout());

		Composite _body = new Composite(body_wrapper, SWT.NONE);
    GridLayout layout = new GridLayout(1, false);
    layout.marginHeight = 20;
    layout.marginWidth = 20;
		_body.setLayout(layout);

    Composite _top = new Composite(body_wrapper, SWT.NONE);
		_top.setLayout(new GridLayout(1, false));
		_top.setLayoutData(BorderLayout.CENTER);
    
    Label label1 = new Label(_top, SWT.NONE);
    label1.setLayoutData(new GridData(GridData.BEGINNING, GridData.CENTER, false, false));

    // For example, a reason of 6 selects the repository_locked text with the name filled in, while
    // 0, 2 or 7 all fall through to the general open_failure text.
    if ( _reason == 3 )
      {
        label1.setText(TextFactory.getText("NavigatorDialog.future_version", new Object[] {_repositoryName}));
      }
    else if ( _reason == 4 )
      {
        label1.setText(TextFactory.getText("NavigatorDialog.obsolete_version", new Object[] {_repositoryName}));
      }
    else if ( _reason == 5 )
      {
        label1.setText(TextFactory.getText("NavigatorDialog.missing_extended_storage", new Object[] {_repositoryName}));
      }
    else if ( _reason == 6 )
      {
        label1.setText(TextFactory.getText("NavigatorDialog.repository_locked", new Object[] {_repositoryName}));
      }
    else
      {
        // The repository name is still passed here, so the general text can name the repository
        // like the specific ones.
        label1.setText(TextFactory.getText("NavigatorDialog.open_failure", new Object[] {_repositoryName}));
      }
    
    _body.layout();
    
		return composite;		
	}
  
  public boolean close() 
  {
    if (_debug_progress) {
      Debug.log.out("NavigatorDialog.close() -");
    }
    return super.close();
  }

}
