/*
 * Base for one row of a DataFieldSelector: a radio button labelled from TextFactory, plus a
 * selection control built by a subclass, both laid out for the selector's two-column grid.
 * Subclasses supply that control in a plain SWT or a FormToolkit variant, report whether it is
 * valid, build a VUStateDataSource from it, and accept or reject a proposed default source.
 * createControls must run before any method that touches _radio_button or _selection_control.
 */
package com.dalvinia.plugin.wpicore.widgets.datasources;

import com.webperfcenter.util.TextFactory;
import com.dalvinia.trainer.playback.datasource.VUStateDataSource;

import org.eclipse.swt.SWT;
import org.eclipse.swt.layout.GridData;
import org.eclipse.swt.widgets.Button;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Control;
import org.eclipse.ui.forms.widgets.FormToolkit;

public abstract class DataFieldOption {
  protected Button   _radio_button;
  protected Control  _selection_control;
  
  void createControls( DataFieldSelector selector, Composite parent ) {
    // Designate the selection button
    _radio_button = new Button( parent, SWT.RADIO );
    _radio_button.setText( getButtonText() );
    
    _selection_control = createSelectionControl( selector, parent );
    layoutControls();
  }

  void createControls(DataFieldSelector selector, Composite parent, FormToolkit toolkit) {
    // Designate the selection button
    _radio_button = toolkit.createButton( parent, getButtonText(), SWT.RADIO );
    _selection_control = createSelectionControl( selector, parent, toolkit );
    layoutControls();
  }
  
  /**
   * Return true if a valid selection is chosen, false if data appears
   * invalid or missing.
   */
  public abstract boolean appearsValid();
  
  public boolean isSelected() {
    return _radio_button.getSelection();
  }
  
  private String getButtonText() {
    // The key comes from the runtime simple class name, so FixedValueOption gives
    // "DataFieldOption.FixedValueOption.label" and each subclass needs its own text entry.
    return TextFactory.getText( "DataFieldOption." + getClass().getSimpleName() + ".label" );
  }
  
  protected abstract Control createSelectionControl(DataFieldSelector selector, Composite parent);
  protected abstract Control createSelectionControl(DataFieldSelector selector, Composite parent, FormToolkit toolkit);
  abstract VUStateDataSource getSelection();
  
  /**
   * The radio button follows the subclass's answer, so an option that rejects the source is
   * deselected.
   */
  final boolean suggestDefaultSelection( VUStateDataSource source ) {
    boolean applied = applyDefaultSelection( source );
    _radio_button.setSelection( applied );
    return applied;
  }
  
  abstract boolean applyDefaultSelection( VUStateDataSource source );

  private void layoutControls() {
    // The radio button keeps its natural width while the selection control grabs the spare
    // horizontal space of the second column.
    _radio_button.setLayoutData( new GridData( SWT.FILL, SWT.FILL, false, false ) );
    _selection_control.setLayoutData( new GridData( SWT.FILL, SWT.FILL, true, false ) );
  }
  
}
