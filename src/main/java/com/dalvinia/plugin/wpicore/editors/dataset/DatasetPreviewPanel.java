/*
 * Preview box that shows either a text message or a table of dataset rows, one at a time, through
 * a stack layout. showPreview copies the given dataset into a private preview dataset that the
 * table viewer was built on and then raises the table; showMessage raises the label instead.
 */
package com.dalvinia.plugin.wpicore.editors.dataset;

import com.webperfcenter.param.DataSet;
import com.webperfcenter.util.TextFactory;
import com.dalvinia.swt.StackLayout2;
import com.dalvinia.swt.StackLayout2Data;

import org.eclipse.swt.SWT;
import org.eclipse.swt.custom.StackLayout;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Control;
import org.eclipse.swt.widgets.Group;
import org.eclipse.swt.widgets.Label;

class DatasetPreviewPanel
{
  private final Group            _control;
  private final Label            _message;
  private final DatasetTableViewer _table_viewer;
  private final StackLayout      _stack_layout;

  public DatasetPreviewPanel(Composite parent)
  {
    _control = new Group(parent, SWT.SHADOW_ETCHED_IN);
    _control.setText(TextFactory.getText("Preview"));

    _stack_layout = new StackLayout2();
    _control.setLayout(_stack_layout);

    _message = new Label(_control, SWT.CENTER);
    _message.setLayoutData(new StackLayout2Data(SWT.FILL, SWT.CENTER));

    _table_viewer = new DatasetTableViewer(_control, _preview_dataset);
  }

  public void showPreview(DataSet dataset)
  {
    _preview_dataset.importData(dataset);
    toTop(_table_viewer.getControl());
    _table_viewer.refreshDataset();
  }

  public void showMessage(String message)
  {
    _message.setText(message);
    toTop(_message);
  }

  private void toTop(Control ctrl)
  {
    // Skips re-layout when the control is already on top.
    if (_stack_layout.topControl == ctrl)
      return;

    _stack_layout.topControl = ctrl;
    _control.layout();
  }

  public Control getControl()
  {
    return _control;
  }

  /**
   * Field initializers run before the constructor body, so this is non-null when handed to the
   * table viewer; it starts with no fields and no rows.
   */
  private final DataSet _preview_dataset =
    new DataSet("Preview",
                new String[]{ },
                new byte[][][]{ });
}
