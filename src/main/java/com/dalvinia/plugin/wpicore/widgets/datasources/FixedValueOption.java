/*
 * Text-field option that turns the typed text into a FixedValueSource tagged with a charset name,
 * which is the platform default unless one is given. When a FixedValueSource is offered as the
 * default, its content fills the text.
 */
package com.dalvinia.plugin.wpicore.widgets.datasources;

import com.dalvinia.trainer.playback.datasource.FixedValueSource;
import com.dalvinia.trainer.playback.datasource.VUStateDataSource;
import com.dalvinia.trainer.playback.datasource2.DataSourceInitializer;

import java.nio.charset.Charset;

public class FixedValueOption extends TextFieldOption {
  
  public FixedValueOption() {
    this( Charset.defaultCharset() );
  }
  
  public FixedValueOption( Charset cs ) {
    _charset = cs;
  }

  VUStateDataSource getSelection() {
    // A new source is built on each call from the current text; empty text still yields a source,
    // though appearsValid reports false for it.
    return new FixedValueSource(
        DataSourceInitializer.createUserInitiatedContext(),
        getText(),
        _charset.name()
    );
  }

  protected boolean applyDefaultSelection( VUStateDataSource source ) {
    // Sources of any other type are rejected and leave the text unchanged.
    if ( source instanceof FixedValueSource ) {
      setText( ((FixedValueSource) source).getContent() );
      return true;
    }
    
    return false;
  }
  

  private final Charset _charset;
}
