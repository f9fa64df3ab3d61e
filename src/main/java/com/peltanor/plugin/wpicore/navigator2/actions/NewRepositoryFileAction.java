/*
 * Action that asks for a new repository file name in a save dialog and has the repository manager
 * create and open that file. Afterwards, a file not reported as an extended repository is added to
 * the format-upgrade ignore list, and its path is recorded in the currently-used list.
 */
package com.peltanor.plugin.wpicore.navigator2.actions;

import com.webperfcenter.trainer.model.SystemProperties;
import com.webperfcenter.util.Debug;
import com.webperfcenter.util.TextFactory;
import com.dalvinia.repository.RepositoryManager;
import com.dalvinia.repository.extended.ExtendedWptRepository;
import com.dalvinia.swt.WPImageCache;

import java.io.File;
import java.io.IOException;

import org.eclipse.jface.action.Action;
import org.eclipse.swt.SWT;
import org.eclipse.swt.widgets.FileDialog;
import org.eclipse.ui.PlatformUI;

public class NewRepositoryFileAction extends Action {

  public NewRepositoryFileAction( int size ) {
    super( TextFactory.getText( "New_Repository..." ) );
    
    this.setImageDescriptor( 
      WPImageCache.getInstance().
        getImageDescriptor( size, "new.png" ));
  }

  @Override
  public void run() {
    /*
     * Open the file-naming dialog.
     */
    FileDialog fd = new FileDialog( 
      PlatformUI.getWorkbench().getModalDialogShellProvider().getShell(), 
      SWT.SAVE );
    
    // Extensions pair by index with the filter names below, so filter index 0 makes single-file
    // .wpt the initial choice.
    fd.setFilterExtensions( new String[] { "*.wpt", "*.wptx" } );
    fd.setFilterNames( new String[] { 
      TextFactory.getText( "Single-file_Repository" ),
      TextFactory.getText( "Extended_Repository" ),
    } );
    fd.setFilterIndex( 0 );
    // The dialog asks for confirmation when the chosen file already exists.
    fd.setOverwrite( true );
    
    String path = fd.open();
    // Null means the dialog was cancelled.
    if( path == null ) {
      return;
    }
    
    File f = new File( path );
    
    try {
      f = f.getCanonicalFile();
    }
    catch( IOException e ) {
      // On failure the non-canonical path is kept and the repository is still opened.
      Debug.log.out( "Can't get the canonical file - ", e );
    }
    
    RepositoryManager.getInstance().openNewRepository( f );
    
    if( ExtendedWptRepository.isExtendedRepository( f ) == false ) {
      SystemProperties.getInstance().
        addRepositoryToFormatUpgradeIgnoreList( f.getPath() );
    }
    RecentlyUsedSupport.getCurrentlyUsedInstance().addPath( f.getPath() );
  }
}
