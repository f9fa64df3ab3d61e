/*
 * Navigator action, built in one of two modes, that after a warning dialog either resets a
 * selected HTTP testcase's content to defaults or downgrades it to LITE. The mode selects the
 * label, the warning text and the operation applied.
 */
package com.peltanor.plugin.wpicore.navigator2.actions;

import com.webperfcenter.trainer.model.HTTPTestCase;
import com.webperfcenter.util.TextFactory;
import com.peltanor.plugin.wpicore.navigator2.NavigatorTreeElementType;
import com.dalvinia.plugin.wpicore.view.selection.RefreshManager;

import org.eclipse.jface.dialogs.MessageDialog;
import org.eclipse.jface.viewers.IStructuredSelection;
import org.eclipse.ui.PlatformUI;

/**
 * Reset a testcase configuration back to its default settings.
 */
public class ResetTestConfiguration extends NavigatorSelectionListenerAction {

  static public enum Mode {
    RESET_ALL_CONTENT,
    DOWNGRADE_TO_LITE;
  }
  
  /**
   * Supplies both the action label and the confirm button text; a null mode makes the switch
   * itself throw NullPointerException.
   */
  private static String getName( Mode mode ) {
    switch( mode ) {
      case RESET_ALL_CONTENT:
        return TextFactory.getText( "Reset_Testcase_Configuration" );
      case DOWNGRADE_TO_LITE:
        return TextFactory.getText( "Downgrade_To_LITE" );
      default:
        throw new NullPointerException();
    }
  }

  private static String getWarningText( 
                          Mode mode, 
                          String summary ) {
    switch( mode ) {
      case RESET_ALL_CONTENT:
        return
          TextFactory.getText( 
            "ResetTestConfiguration.reset_warning", 
            new Object[] { summary } );
      case DOWNGRADE_TO_LITE:
        return
          TextFactory.getText( 
            "ResetTestConfiguration.downgrade_warning",
            new Object[] { summary } );
      default:
        throw new NullPointerException();
    }
  }

  private final Mode _mode;

  public ResetTestConfiguration( Mode mode ) {
    super( getName( mode ) );

    _mode = mode;
  }

  @Override
  protected boolean updateSelection( IStructuredSelection selection ) {
    if( super.updateSelection( selection ) == false ) {
      return false;
    }
    
    // Requires exactly one selected HTTP testcase in a write-enabled selection.
    boolean result =
      getNavigatorSelection().getSelectedHttpTestcases().size() == 1 &&
      getNavigatorSelection().selectionIsWriteEnabled();

    // Downgrading also needs pro content support on that testcase; without it the action stays
    // disabled.
    if( result &&
        _mode == Mode.DOWNGRADE_TO_LITE ) {
      for( HTTPTestCase tc :
           getNavigatorSelection().getSelectedHttpTestcases() ) {
        result &= tc.getProContentSupport();
      }
      
      return result;
    }
        
    return result;
  }

  @Override
  public void run() {
    // The warning text embeds a summary of the testcase subset of the selection.
    MessageDialog md = 
      new MessageDialog(
        PlatformUI.getWorkbench().getModalDialogShellProvider().getShell(), 
        TextFactory.getText( "Warning" ), 
        null, 
        getWarningText(
          _mode, 
          getNavigatorSelection().
            getSubsetByType( NavigatorTreeElementType.TESTCASE ).
            summarize( true ) ),
        MessageDialog.WARNING, 
        new String[] { 
          getName( _mode ), 
          TextFactory.getText( "Cancel" ),
        }, 
        1 ); // default is the Cancel button

    // open returns the index of the pressed button; only 0, the mode's action button, proceeds,
    // while Cancel at index 1 or a closed dialog changes nothing.
    int result = md.open();
    if( result != 0 ) {
      return;
    }
    
    for( HTTPTestCase tc :
         getNavigatorSelection().getSelectedHttpTestcases() ) {

      if( _mode == Mode.RESET_ALL_CONTENT ) {
        tc.resetAllContent();
      }
      else if( _mode == Mode.DOWNGRADE_TO_LITE ) {
        tc.downgradeToLite();
      }
      
      // In both modes the testcase is rescanned for pro content after the change, and then a
      // refresh is requested for each testcase.
      tc.scanForProContent();
      
      RefreshManager.getInstance().refreshSoon();
    }
  }
}
