/*
 * Base for options whose selection control is a single Text widget, created with the style from
 * getTextStyle either directly or through a FormToolkit. Every edit calls the selector's
 * notifyListeners, and getText and setText go straight to the widget.
 */
package com.dalvinia.plugin.wpicore.widgets.datasources;

import org.eclipse.swt.SWT;
import org.eclipse.swt.events.ModifyEvent;
import org.eclipse.swt.events.ModifyListener;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Control;
import org.eclipse.swt.widgets.Text;
import org.eclipse.ui.forms.widgets.FormToolkit;

/**
 * Set up a text-field option for a DataFieldSelector
 */
public abstract class TextFieldOption extends DataFieldOption {
  
  protected Control createSelectionControl(DataFieldSelector selector, Composite parent) {
    Text t = new Text( parent, getTextStyle() );
    initializeTextControl( selector, t );
    return t;
  }

  protected Control createSelectionControl(final DataFieldSelector selector, Composite parent, FormToolkit toolkit) {
    // The toolkit variant starts with empty text, as the plain Text constructor does.
    Text t = toolkit.createText( parent, "", getTextStyle() );
    initializeTextControl( selector, t );
    return t;
  }

  /**
   * Return true if the input is at least one character
   */
  public boolean appearsValid() {
    // Any character counts, so a single space is reported as valid.
    if ( 0 < getText().length() ) {
      return true;
    }
    else {
      return false;
    }
  }

  private static void initializeTextControl(final DataFieldSelector selector, Text t) {
    t.addModifyListener( new ModifyListener() {
      @Override
      public void modifyText(ModifyEvent evt) {
        selector.notifyListeners();
      }
    });
  }

  public final int getTextStyle() {
    return _text_style;
  }

  /**
   * The style is read only when the control is created, so it must be set before createControls to
   * take effect.
   */
  public void setTextStyle( int style ) {
    _text_style = style;
  }
  
  public String getText() {
    return getTextControl().getText();
  }
  
  public void setText( String value ) {
    getTextControl().setText( value );
  }
  
  public Text getTextControl() {
    // The cast holds because both createSelectionControl variants return a Text.
    return (Text) _selection_control;
  }
  
  private int _text_style = SWT.SINGLE | SWT.BORDER;

}
