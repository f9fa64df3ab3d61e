/*
 * Wraps a client viewer below a top row holding a pass/fail icon, a bold label, a total-count
 * spinner and a recommendation label, and keeps spinner and client in step both ways. A client
 * change updates the spinner, with the spinner's listener muted, then notifies this viewer's
 * listeners. A spinner edit asks the client to select that many engines, snaps back to what it
 * could take, and notifies. setClient must be called exactly once before configure, validate,
 * setReadOnly or showGetMoreEnginesHint, which all delegate to the client.
 */
package com.dalvinia.plugin.wpicore.widgets.engineassignment;

import com.webperfcenter.trainer.model.engines.EngineAssignmentConfigurationBuilder;
import com.webperfcenter.util.TextFactory;
import com.dalvinia.swt.ResourceDisposer;

import org.eclipse.swt.SWT;
import org.eclipse.swt.events.ModifyEvent;
import org.eclipse.swt.events.ModifyListener;
import org.eclipse.swt.graphics.Font;
import org.eclipse.swt.graphics.FontData;
import org.eclipse.swt.graphics.Point;
import org.eclipse.swt.layout.GridData;
import org.eclipse.swt.layout.GridLayout;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Control;
import org.eclipse.swt.widgets.Label;
import org.eclipse.swt.widgets.Spinner;

/**
 * A wrapper between a client engine selection viewer, and a top-level display that shows the total number of engines selected.
 */
public class EngineSelectionWithTotalViewer extends EngineSelectionViewer
{
 public EngineSelectionWithTotalViewer(Composite parent, EngineCountRecommendation rec)
 {
  _control = new Composite(parent, SWT.NONE);
  // Four columns: icon, label, spinner and recommendation label; the client spans all four on the
  // next row.
  _control.setLayout(new GridLayout(TOP_ROW_COLUMN_COUNT, false));
  final EngineRecommendationPassFailIcon icon = new EngineRecommendationPassFailIcon(_control, rec, this);
  final GridData gd = new GridData(SWT.CENTER, SWT.CENTER, false, false);
  // Fixed hint size from the larger image, so the row does not shift when the icon changes.
  final Point iconsize = icon.getRecommendedSize();
  gd.widthHint = iconsize.x;
  gd.heightHint = iconsize.y;
  icon.getControl().setLayoutData(gd);
  Label lbl = new Label(_control, SWT.NONE);
  lbl.setText(TextFactory.getText("Total_Engines")); //$NON-NLS-1$
  lbl.setLayoutData(new GridData(SWT.FILL, SWT.CENTER, false, false));
  // Label font becomes 2 points larger and bold.
  adjustFont(lbl, 2, SWT.BOLD);
  _total_engine_count = new Spinner(_control, SWT.BORDER);
  // Selection 0, minimum 0, maximum _current_maximum, 0 digits, step 1, page step 25.
  _total_engine_count.setValues(0, 0, _current_maximum, 0, 1, 25);
  _total_engine_count.setLayoutData(new GridData(SWT.FILL, SWT.CENTER, false, false));
  _total_engine_count.addModifyListener(_total_listener);
  // Style -1 keeps the current style and only enlarges the font.
  adjustFont(_total_engine_count, 2, -1);
  final EngineRecommendationLabel reclabel = new EngineRecommendationLabel(_control, rec);
  reclabel.getControl().setLayoutData(new GridData(SWT.FILL, SWT.CENTER, true, false));
 }

 /**
  * A size of 0 leaves the height alone and a negative style leaves the style alone. The new font
  * is disposed with the control, since SWT fonts are not freed automatically.
  */
 private static void adjustFont(Control ctrl, int size, int style)
 {
  final Font oldfont = ctrl.getFont();
  final FontData[] fontdata = oldfont.getFontData();
  for(FontData fd : fontdata)
  {
   if(size!=0)
    fd.setHeight(size+fd.getHeight());
   if(style>=0)
    fd.setStyle(style);
  }
  final Font newfont = new Font(ctrl.getDisplay(), fontdata);
  ResourceDisposer.disposeWithWidget(newfont, ctrl);
  ctrl.setFont(newfont);
 }

 @Override
 public int countSelectedEngines()
 {
  return _total_engine_count.getSelection();
 }

 @Override
 public int setSelectionCount(int count)
 {
  // The spinner clamps to its range, so the return is the part that did not fit: with count 10000
  // and maximum 9999 it returns 1.
  _total_engine_count.setSelection(count);
  final int updated = _total_engine_count.getSelection();
  return count-updated;
 }

 public Composite getClientComposite()
 {
  return _control;
 }

 @Override
 public Control getControl()
 {
  return _control;
 }

 class SelectionChangeListener implements EngineSelectionListener
 {

  @Override
  public void engineSelectionChanged()
  {
   // Set while updateClientEngineCount pushes a count into the client, so the resulting client
   // event is not echoed back.
   if(_ignore)
    return;
   updateTotalEngineCount();
   fireEngineSelectionsChanged();
  }

  boolean _ignore = false;

 }

 @Override
 public void configure(EngineAssignmentConfigurationBuilder builder)
 {
  _client.configure(builder);
 }

 @Override
 public ValidationResult validate()
 {
  return _client.validate();
 }

 public void setClient(EngineSelectionViewer client)
 {
  if(_client!=null)
   throw new IllegalStateException("client already set"); //$NON-NLS-1$
  _client = client;
  // From here on, client changes reach the spinner through _table_listener.
  client.addAssignmentListener(_table_listener);
  client.getControl().setLayoutData(new GridData(GridData.FILL, GridData.FILL, true, true, TOP_ROW_COLUMN_COUNT, 1));
  updateTotalEngineCount();
  fireEngineSelectionsChanged();
 }

 void updateTotalEngineCount()
 {
  final int engines = _client.countSelectedEngines();
  // The spinner range grows to fit the client: 10500 selected engines raise the maximum to 10500,
  // and the layout reruns to fit a wider spinner.
  if(engines>_current_maximum)
  {
   _current_maximum = engines;
   _total_engine_count.setMaximum(_current_maximum);
   _total_engine_count.getParent().layout();
  }
  updateTotalEngineCount(engines);
 }

 private void updateTotalEngineCount(int engines)
 {
  // setSelection fires the spinner's ModifyListener; the flag stops that from pushing the count
  // back into the client, and finally clears it even if setSelection throws.
  _total_listener._ignore = true;
  try
  {
   _total_engine_count.setSelection(engines);
  }
  finally
  {
   _total_listener._ignore = false;
  }
 }

 void updateClientEngineCount()
 {
  // Spinner edits made before setClient change nothing else.
  if(_client==null)
   return;
  final int engines = _total_engine_count.getSelection();
  int remaining;
  _table_listener._ignore = true;
  try
  {
   remaining = _client.setSelectionCount(engines);
  }
  finally
  {
   _table_listener._ignore = false;
  }
  // Shortfall example: the user enters 8 and the client can check only 5, so remaining is 3, the
  // spinner shows 5 and the display beeps.
  if(remaining!=0)
  {
   updateTotalEngineCount(engines-remaining);
   _control.getDisplay().beep();
   showGetMoreEnginesHint();
  }
 }

 @Override
 public void setReadOnly(boolean readonly)
 {
  _total_engine_count.setEnabled(!readonly);
  _client.setReadOnly(readonly);
 }

 @Override
 public boolean showGetMoreEnginesHint()
 {
  return _client.showGetMoreEnginesHint();
 }

 class TotalChangeListener implements ModifyListener
 {
  @Override
  public void modifyText(ModifyEvent e)
  {
   if(_ignore)
    return;
   updateClientEngineCount();
   // Fired after the client is updated, so listeners such as the icon read the new count.
   fireEngineSelectionsChanged();
  }
  boolean _ignore = false;
 }

 private final TotalChangeListener _total_listener = new TotalChangeListener();
 private final SelectionChangeListener _table_listener = new SelectionChangeListener();
 private final Composite _control;
 private static int TOP_ROW_COLUMN_COUNT = 4;
 private final Spinner _total_engine_count;
 private EngineSelectionViewer _client;
 /**
  * Per-instance maximum that only ever grows, in updateTotalEngineCount.
  */
 private int _current_maximum = MAX_PRACTICAL_ENGINES;

}
