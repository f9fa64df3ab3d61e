package com.peltanor.plugin.wpicore.navigator2.actions;

import com.webperfcenter.util.Debug;
import com.webperfcenter.util.TextFactory;
import com.peltanor.plugin.wpicore.navigator2.NavigatorUtils;
import com.dalvinia.repository.RepositoryManager;
import com.dalvinia.swt.WPImageCache;

import java.io.File;
import java.io.IOException;

import org.eclipse.jface.action.Action;
import org.eclipse.jface.bindings.TriggerSequence;
import org.eclipse.swt.SWT;
import org.eclipse.swt.widgets.FileDialog;
import org.eclipse.ui.PlatformUI;
import org.eclipse.ui.keys.IBindingService;

/**
 * This action allows the user to open a repository .wpt file
 *  and add it to the navigator tree.
 * <p>
 * You can also use instances of OpenRepositoryFileAction as
 *  menu items by passing a non-null path to the constructor.
 *  (This is used by the recently used files menu list and the
 *  currently open repositories list.)
 */
public class OpenRepositoryFileAction extends Action {

  /*
   * If _filepath is null, the default constructor was used,
   *  and getFileNames() will open a dialog box.
   *  
   * If _filepath is non-null, the second constructor was
   *  used, and we will just attempt to open the file
   *  referenced by _filepath.
   */
  private String _filepath;
  
  /**
   * Used as both the action id and the command id, so the key binding lookup below can find this
   * action.
   */
  private final String ID = OpenRepositoryFileAction.class.getName();
  
  /**
   * Default constructor, displays a File Open dialog.
   */
  public OpenRepositoryFileAction( int size ) {
    this( null, false, size );

    this.setId( ID );
    this.setActionDefinitionId( ID );

    // The binding lookup runs only for the dialog variant. Recent-file items never show a
    // shortcut.
    IBindingService binding_service =
      PlatformUI.getWorkbench().getService( IBindingService.class );
    if( binding_service != null ) {
      TriggerSequence ts = binding_service.getBestActiveBindingFor( this.getActionDefinitionId() );
      if( ts != null && ts.isEmpty() == false ) {
        // In JFace, text after a tab is shown as the menu accelerator, e.g. "Open
        // Repository...\tCtrl+O".
        this.setText( this.getText() + "\t" + ts.format() );
      }
    }
  }

  /**
   * Second constructor, allows our "creation" to affect the
   *  contents of the action.
   * <p>
   * If filepath is null, just displays a File Open dialog.
   * <p>
   * Otherwise, create an action with the filepath as its text.
   *  This constructor is used to put this action
   *  within the File menu, to allow the user to just reopen
   *  any of the most recently used Load Testing Repositories.
   */
  OpenRepositoryFileAction(
         String filepath, 
         boolean short_description,
         int size ) {
    // Three label forms: a null path gives the dialog label and icon, a short description gives
    // the file name with the full path as tooltip, and otherwise the full path is the text.
    super();

    _filepath = filepath;

    if( _filepath == null ) {
      this.setText( TextFactory.getText( "Open_Repository..." ) );
      
      this.setImageDescriptor( 
          WPImageCache.getInstance().getImageDescriptor( 
            size, 
            "open.png" ) );
    }
    else {
      if( short_description ) {
        this.setText(
          new File( _filepath ).getName() );

        this.setToolTipText( _filepath );

        this.setImageDescriptor(
          WPImageCache.getInstance().
            getImageDescriptor( "logo16.png" ) );
      }
      else {
        this.setText( _filepath );
      }
    }
  }

  public String getFilePath() {
    return _filepath;
  }
  
  private String[] getFileNames() {
    // Menu items for a known path skip the dialog and return just that path.
    if( _filepath != null ) {
      return new String[] { _filepath };
    }

    FileDialog fd = new FileDialog( 
        PlatformUI.getWorkbench().getModalDialogShellProvider().getShell(), 
        SWT.OPEN | SWT.MULTI );

      fd.setFilterExtensions( new String[] { "*.wpt;*.wptx" } );
      fd.setFilterNames( new String[] { 
        TextFactory.getText( "Web_Performance_Repository" ),
      } );
      fd.open();

      // SWT returns bare file names, so each one is joined to the dialog's filter directory.
      String[] result = fd.getFileNames();
      for( int i = 0; i < result.length; i++ ) {
        result[ i ] = 
          fd.getFilterPath() + System.getProperty( "file.separator" ) + 
          result[ i ];
        
        try {
          // Canonical form makes the same file, reached by different paths, produce the same
          // string. If that fails, the joined path is kept.
          result[ i ] = new File( result[ i ] ).getCanonicalFile().toString();
        }
        catch( IOException e ) {
          Debug.log.out( "Can't get the canonical file - ", e );
        }
      }
      
      return result;
  }
  
  @Override
  public void run() {
    for( String filepath :
         getFileNames() ) {
      // Repositories that are already open are skipped, so opening one twice does nothing.
      if( RepositoryManager.getInstance().isRepositoryOpen( filepath ) ) {
        continue;
      }

      RepositoryManager.getInstance().openWptRepository(
        filepath, NavigatorUtils.getOpenRepositoryListener() );
    }
  }
}
