/*
 * Navigator action that shows the folder containing a selected repository's file in the operating
 * system's file browser through java.awt.Desktop. It is enabled only when the Desktop API is
 * available and the selection is a single resource that is a repository.
 */
package com.peltanor.plugin.wpicore.navigator2.actions;

import com.webperfcenter.util.Debug;
import com.webperfcenter.util.TextFactory;
import com.dalvinia.repository.Repository;
import com.dalvinia.swt.WPImageCache;

import java.awt.Desktop;
import java.io.File;
import java.io.IOException;

import org.eclipse.jface.viewers.IStructuredSelection;

/**
 * Opens a repository in the OS, using the {@link Desktop} API to
 *  open the parent directory (where the .wptx file is).
 */
public class OpenInFileSystemAction extends NavigatorSelectionListenerAction {
  
  public OpenInFileSystemAction() {
    super( TextFactory.getText( "OpenInFileSystemAction.open_containing_directory" ) );
    
    this.setImageDescriptor(
      WPImageCache.getInstance().getImageDescriptor( "16x16/folder.png" ) );
  }

  @Override
  protected boolean updateSelection( IStructuredSelection selection ) {
    if( super.updateSelection( selection ) == false ) {
      return false;
    }
    
    /*
     * Is the {@link Desktop} class supported on this platform?
     */
    if( Desktop.isDesktopSupported() == false ) {
      return false;
    }
    
    // The whole selection must be one resource, and that resource must be a repository, so mixed
    // selections disable the action.
    if( getNavigatorSelection().getResources().size() != 1 ) {
      return false;
    }
    
    if( getNavigatorSelection().getSelectedRepositoryResources().size() != 1 ) {
      return false;
    }
    
    return true;
  }
  
  @Override
  public void run() {
    for( Repository repo : getNavigatorSelection().getSelectedRepositories() ) {
      try {
        // Opens the parent directory; for example, a repository at /data/site.wptx opens /data.
        Desktop.getDesktop().open( 
          new File( repo.getFilePath() ).getParentFile() );
      }
      catch( IOException e ) {
        // A failure is only logged.
        Debug.log.out( "OpenInFileSystemAction: unable - ", e );
      }
    }
  }
}
