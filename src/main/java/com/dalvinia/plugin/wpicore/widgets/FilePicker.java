/*
 * Builds a two-column composite that holds a path text box and a "..." button; the button opens a
 * file dialog seeded with the current text and copies the chosen path back into the box. The text
 * box is the only store of the path: getPath reads it and setPath writes a canonical form into it.
 * createControl must run before getControl, getPath, setPath or setEnabled, because those use the
 * fields it assigns.
 */
package com.dalvinia.plugin.wpicore.widgets;

import com.webperfcenter.util.Debug;

import java.io.File;
import java.io.IOException;

import org.eclipse.swt.SWT;
import org.eclipse.swt.events.SelectionAdapter;
import org.eclipse.swt.events.SelectionEvent;
import org.eclipse.swt.layout.GridData;
import org.eclipse.swt.layout.GridLayout;
import org.eclipse.swt.widgets.Button;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.FileDialog;
import org.eclipse.swt.widgets.Text;

/**
 * Custom widget for picking a file path, offering both text entry and
 * a graphical file-picker button
 * 
 */
public class FilePicker {
  private Composite _base;
  private Text _path;
  private Button _chooser;
  
  public Composite createControl(final Composite parent ) {
    _base = new Composite( parent, SWT.NONE );
    GridLayout layout = new GridLayout( 2, false );
    // A zero horizontal margin keeps the text box and button flush with the composite's edges.
    layout.marginWidth = 0;
    _base.setLayout( layout );
    
    // Create the text box for the path
    _path = new Text( _base, SWT.BORDER );
    GridData path_data = new GridData( GridData.FILL, GridData.CENTER, true, false, 1, 1 );
    path_data.grabExcessHorizontalSpace = true;
    _path.setLayoutData( path_data );
    
    // Create the chooser button
    _chooser = new Button( _base, SWT.PUSH );
    _chooser.setText("..." );
    _chooser.addSelectionListener( new SelectionAdapter() {
      @Override
      public void widgetSelected(SelectionEvent e) {
        // The dialog is opened on the parent's shell, and seeding it with getPath preselects
        // whatever the user has already typed.
        FileDialog fd = new FileDialog( parent.getShell(), SWT.SINGLE );
        fd.setFileName( getPath() );
        String fileName = fd.open();
        
        // open returns null when the dialog is cancelled, so a cancel leaves the typed path
        // untouched.
        if ( fileName != null ) {
          _path.setText( fileName );
        }
      }
    });
    
    return _base;
  }
  
  public Composite getControl() {
    return _base;
  }
  
  public String getPath() {
    return _path.getText();
  }
  
  public void setPath( String path ) {
    try {
      // Canonicalizing resolves "." and ".." segments, so "/a/b/../c" is shown as "/a/c"; path
      // must not be null, since the File constructor rejects it.
      path = new File( path ).getCanonicalPath();
    }
    catch (IOException e) {
      // If canonicalization fails, the path is still shown exactly as it was passed in.
      Debug.log.out( "Couldn't canonicalize path. At worst, this might result in an odd-looking but correct path in the UI.", e );
    }
    _path.setText( path );
  }

  /**
   * Both children are switched together, so a disabled picker accepts neither typing nor browsing.
   */
  public void setEnabled(boolean enabled) {
    _path.setEnabled(enabled);
    _chooser.setEnabled(enabled);
  }
}
