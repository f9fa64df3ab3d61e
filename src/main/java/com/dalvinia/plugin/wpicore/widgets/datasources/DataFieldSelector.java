package com.dalvinia.plugin.wpicore.widgets.datasources;

import com.dalvinia.trainer.playback.datasource.VUStateDataSource;
import com.dalvinia.util.MethodDispatcher;

import org.eclipse.swt.events.SelectionAdapter;
import org.eclipse.swt.events.SelectionEvent;
import org.eclipse.swt.events.SelectionListener;
import org.eclipse.swt.layout.GridLayout;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.ui.forms.widgets.FormToolkit;

public class DataFieldSelector {
  
  public DataFieldSelector( DataFieldOption ... options ) {
    // At least one option is required, because the first option is the initial selection.
    if ( options.length < 1 ) {
      throw new IllegalArgumentException();
    }
    
    _options = options;
  }
  
  public void addListener( DataFieldListener dfl ) {
    _listener_target.addTarget( dfl );
  }
  
  public void removeListener( DataFieldListener dfl ) {
    _listener_target.removeTarget( dfl );
  }

  /**
   * Options are tried in order, and the first one to accept the source takes it; later options are
   * not asked. Call this after createControl.
   */
  public void setDefaultSelection( VUStateDataSource source ) {
    for ( DataFieldOption dfo : _options ) {
      if ( dfo.suggestDefaultSelection( source ) ) {
        for ( DataFieldOption other : _options ) {
          other._radio_button.setSelection( other == dfo );
          other._selection_control.setEnabled( other == dfo );
        }
        notifyListeners();
        break;
      }
    }
  }
  
  public void createControl( Composite parent ) {
    // Replaces the parent's layout with two columns: radio button, then selection control.
    parent.setLayout( new GridLayout( 2, false ) );
    
    for ( DataFieldOption dfo : _options ) {
      dfo.createControls( this, parent );
      createdOption( dfo );
    }
  }
  
  public void createControl( Composite parent, FormToolkit toolkit ) {
    parent.setLayout( new GridLayout( 2, false ) );
    
    for ( DataFieldOption dfo : _options ) {
      dfo.createControls( this, parent, toolkit );
      createdOption( dfo );
    }
  }
  
  /**
   * Returns null when no radio button is checked.
   */
  public DataFieldOption getSelectedOption() {
    for ( DataFieldOption dfo : _options ) {
      if ( dfo.isSelected() ) return dfo;
    }
    
    return null;
  }
  
  public VUStateDataSource getSelectedField() {
    DataFieldOption dfo = getSelectedOption();
    if ( dfo == null ) return null;
    
    return dfo.getSelection();
  }

  /**
   * If the field is valid, TRUE is returned. Otherwise FALSE is returned.
   * The user may still have a selection if FALSE is returned ... the
   * request for dialog validity is a request for the GUI state. To obtain
   * the DataField, use {@link DataFieldSelector#getSelectedField()}
   */
  public boolean appearsValid() {
    DataFieldOption opt = getSelectedOption();
    if ( opt == null || !opt.appearsValid() ) {
      return false;
    }
    
    return true;
  }

  private void createdOption(DataFieldOption opt) {
    // Initially only the first option is checked and only its control is enabled.
    boolean isfirst = opt == _options[0];
    opt._radio_button.setSelection( isfirst );
    opt._selection_control.setEnabled( isfirst );
    opt._radio_button.addSelectionListener( _enabler );
  }
  
  void notifyListeners() {
    _listeners.fieldSelectionChanged( this );
  }
  
  final DataFieldOption[] _options; 
  private final MethodDispatcher _listener_target = new MethodDispatcher( DataFieldListener.class );
  /**
   * A single proxy dispatches each call to every listener registered on _listener_target.
   */
  private final DataFieldListener _listeners = (DataFieldListener) MethodDispatcher.getImplementation( _listener_target );
  
  /**
   * On any radio change, each control is enabled exactly when its button is checked, then
   * listeners are told. SWT sends events to both the old and the new radio button, so listeners
   * may be told more than once.
   */
  private final SelectionListener _enabler = new SelectionAdapter() {
    @Override
    public void widgetSelected( SelectionEvent evt ) {
      for ( DataFieldOption dfo : _options ) {
        dfo._selection_control.setEnabled( dfo.isSelected() );
      }
      
      notifyListeners();
    }
  };
}
