/*
 * Text-field option that treats the typed text as a user-state variable name and builds a
 * UserStateSource from it. When a UserStateSource is offered as the default, its variable name
 * fills the text.
 */
package com.dalvinia.plugin.wpicore.widgets.datasources;

import com.dalvinia.trainer.playback.datasource.UserStateSource;
import com.dalvinia.trainer.playback.datasource.VUStateDataSource;
import com.dalvinia.trainer.playback.datasource2.DataSourceInitializer;

public class UserVariableOption extends TextFieldOption {

  @Override
  VUStateDataSource getSelection() {
    return new UserStateSource( 
        DataSourceInitializer.createUserInitiatedContext(),
        getText()
    );
  }

  protected boolean applyDefaultSelection( VUStateDataSource source ) {
    // Any other source type is rejected, so the selector can offer it to the next option.
    if ( source instanceof UserStateSource ) {
      setText( ((UserStateSource) source).getVariableName() );
      return true;
    }
    return false;
  }

}
