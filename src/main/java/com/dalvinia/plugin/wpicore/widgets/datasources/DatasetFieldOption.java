/*
 * Data-field option whose selection control is a DatasetParameterSelector over the given
 * repository; it turns the selected dataset parameter into a DatasetParameterSource. Every dataset
 * change in the control calls the owning selector's notifyListeners. The form-toolkit variant
 * builds the same control and then adapts it to the toolkit.
 */
package com.dalvinia.plugin.wpicore.widgets.datasources;

import com.webperfcenter.param.ParamID;
import com.dalvinia.repository.Repository;
import com.dalvinia.swt.DatasetParameterSelector;
import com.dalvinia.swt.DatasetParameterSelectorListener;
import com.dalvinia.trainer.playback.datasource.DatasetParameterSource;
import com.dalvinia.trainer.playback.datasource.VUStateDataSource;
import com.dalvinia.trainer.playback.datasource2.DataSourceInitializer;

import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Control;
import org.eclipse.ui.forms.widgets.FormToolkit;

public class DatasetFieldOption extends DataFieldOption {

  public DatasetFieldOption( Repository repo ) {
    // A null repository is rejected at construction rather than later, when the controls are
    // built.
    if ( repo == null ) throw new NullPointerException();
    _repository = repo;
  }
  
  @Override
  protected Control createSelectionControl( final DataFieldSelector selector, Composite parent ) {
    return new DatasetParameterSelector( parent, _repository, new DatasetParameterSelectorListener(){
      @Override
      public void updateDataset( ParamID paramId, Object source ) {
        selector.notifyListeners();
      }
    });
  }
  
  @Override
  protected Control createSelectionControl( DataFieldSelector selector, Composite parent, FormToolkit toolkit ) {
    // Reusing the plain builder means both variants attach the same notifying listener.
    Control c = createSelectionControl( selector, parent );
    toolkit.adapt( (Composite) c );
    return c;
  }

  @Override
  public boolean appearsValid() {
    // Valid exactly when the control has a parameter selected.
    if ( getParamId() != null ) {
      return true;
    }
    else {
      return false;
    }
  }

  public ParamID getParamId() {
    return ((DatasetParameterSelector) _selection_control).getSelectedParamID();
  }

  /**
   * Needs createControls to have run, since it writes into the existing selector control.
   */
  public void setParamId( ParamID param_id ) {
    ((DatasetParameterSelector) _selection_control).setReplaceWith( param_id );
  }

  VUStateDataSource getSelection() {
    ParamID param = getParamId();
    DatasetParameterSource source = null;
    // With no parameter selected, null is returned, so getSelectedField can be null even while
    // this option's radio button is on.
    if ( param != null ) {
      source = new DatasetParameterSource( 
          DataSourceInitializer.createUserInitiatedContext(),
          param
      );
    }
    return (VUStateDataSource) (Object) source;
  }

  protected boolean applyDefaultSelection( VUStateDataSource source ) {
    // Only a DatasetParameterSource is taken; any other source returns false, so
    // setDefaultSelection goes on to the next option.
    if ( (Object) source instanceof DatasetParameterSource ) {
      setParamId( ((DatasetParameterSource) (Object) source).getParamID() );
      return true;
    }
    
    return false;
  }
  
  protected final Repository _repository;

}
