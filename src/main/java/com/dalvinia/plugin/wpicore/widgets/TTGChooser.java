/*
 * Wraps a read-only combo that lists every generator from ThinkTimeGenerator.getGenerators(), in
 * that list's order, and starts on the default generator. _selection mirrors the combo's index so
 * that getSelection can map it back into the same generator list. This relies on the list keeping
 * its order between population and lookup.
 */
package com.dalvinia.plugin.wpicore.widgets;

import com.webperfcenter.trainer.model.replay.ThinkTimeGenerator;

import org.eclipse.swt.SWT;
import org.eclipse.swt.custom.CCombo;
import org.eclipse.swt.events.SelectionEvent;
import org.eclipse.swt.events.SelectionListener;
import org.eclipse.swt.layout.FillLayout;
import org.eclipse.swt.widgets.Composite;

public class TTGChooser extends Composite implements SelectionListener {

  public TTGChooser(Composite parent) {
    super(parent, SWT.NONE);
    FillLayout layout_applies_to = new FillLayout();
    setLayout( layout_applies_to );
    
    _chooser = new CCombo( this, SWT.BORDER );
    _chooser.addSelectionListener( this );
    
    populateValues();
    _chooser.pack();
    _chooser.redraw();
  }
  
  private void populateValues() {
    for ( ThinkTimeGenerator generator : ThinkTimeGenerator.getGenerators() ) {
      _chooser.add( generator.toString() );
    }
    
    _chooser.setEditable( false );
    // The default generator's position in the list becomes both the stored index and the displayed
    // index.
    _selection = ThinkTimeGenerator.getGenerators().indexOf( ThinkTimeGenerator.getDefaultGenerator() );
    _chooser.select( _selection );
  }
  
  public void setTooltipText( String text ) {
    _chooser.setToolTipText( text );
  }
  
  /**
   * _selection changes in widgetSelected and in selectIndex, so this method follows the
   * generator the combo displays.
   */
  public ThinkTimeGenerator getSelection() {
    return ThinkTimeGenerator.getGenerators().get( _selection );
  }

  @Override
  public void widgetDefaultSelected( SelectionEvent e ) {
    // ignore
  }

  @Override
  public void widgetSelected( SelectionEvent e ) {
    // A user's pick in the combo updates the stored index used by getSelection.
    _selection = _chooser.getSelectionIndex();
  }
  
  public void selectIndex( int selected_index ) {
      _chooser.select( selected_index );
      // Only a non-negative index read back from the combo is stored, so _selection never becomes
      // -1 here when the combo ends up with no selection.
      if ( _chooser.getSelectionIndex() >= 0 ) {
        _selection = _chooser.getSelectionIndex();
      }
  }
  
  /**
   * Unlike getSelection, this reads the combo directly and gives -1 when nothing is selected.
   */
  public int getSelectedIndex() {
      return _chooser.getSelectionIndex();
  }
  
  private int      _selection;
  private CCombo   _chooser;
}
