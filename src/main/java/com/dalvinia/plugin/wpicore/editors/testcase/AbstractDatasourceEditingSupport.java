/*
 * Supplies cell editing for datasource columns of the testcase editor. Subclasses pick the fields
 * behind a row element. This class gates editing on those fields and hands them, as an array, to a
 * single lazily built DatasourceCellEditor tied to the testcase editor pane.
 */
package com.dalvinia.plugin.wpicore.editors.testcase;

import com.dalvinia.jface.viewers.WPCellEditingSupport;
import com.dalvinia.trainer.playback.fields.FieldFacade;

import java.util.Collection;

import org.eclipse.jface.viewers.CellEditor;
import org.eclipse.jface.viewers.ColumnViewer;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Item;

abstract class AbstractDatasourceEditingSupport
    extends WPCellEditingSupport
{
  public AbstractDatasourceEditingSupport( ColumnViewer viewer, Item column, TestcaseEditorPane tceditor )
  {
    super( viewer, column, tceditor.getCellEditorActionHandler() );
    _testcase_editor = tceditor;
  }

  /**
   * Builds the editor on the first call, parented on the viewer's control, and reuses that same
   * instance for every element afterwards.
   */
  protected CellEditor getCellEditor2( Object element )
  {
    if( _datasource_editor == null )
    {
      _datasource_editor = new DatasourceCellEditor( (Composite) getViewer().getControl(), _testcase_editor );
    }

    return _datasource_editor;
  }

  protected boolean canEdit( Object element )
  {
    if( _testcase_editor.getTestcaseSelection().isReadOnly() )
      return false;

    Collection<? extends FieldFacade> fields = getFields( element );
    if( fields == null || fields.isEmpty() )
      return false;

    return true;
  }

  protected abstract Collection<? extends FieldFacade> getFields( Object element );

  protected Object getValue( Object element )
  {
    Collection<? extends FieldFacade> fields = getFields( element );
    if( fields == null )
      return null;

    // A null field collection yields null; otherwise the fields are copied in iteration order into
    // a FieldFacade array.
    return fields.toArray( new FieldFacade[fields.size()] );
  }

  protected void setValue( Object element, Object value )
  {
  }


  private DatasourceCellEditor _datasource_editor;
  protected final TestcaseEditorPane _testcase_editor;
}
