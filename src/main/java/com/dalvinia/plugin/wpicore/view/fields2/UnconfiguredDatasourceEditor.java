package com.dalvinia.plugin.wpicore.view.fields2;

import com.webperfcenter.util.TextFactory;
import com.dalvinia.plugin.wpicore.editors.transaction.DataSourceEditorEntry;
import com.dalvinia.plugin.wpicore.editors.transaction.DatasourceEditor;
import com.dalvinia.plugin.wpicore.editors.transaction.DatasourceEditorInitializationContext;
import com.dalvinia.plugin.wpicore.editors.transaction.DatasourceEditorSelectionContext;
import com.dalvinia.trainer.playback.datasource2.DataSource;

import java.util.Collection;

import org.eclipse.swt.SWT;
import org.eclipse.swt.layout.RowLayout;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Control;

/**
 * An empty editor used to mark fields with no editor available
 */
public class UnconfiguredDatasourceEditor extends DatasourceEditor
{
  // ****************************************************************************************************************
  // Constructor/Lifecycle Methods

  public UnconfiguredDatasourceEditor(DatasourceEditorInitializationContext context, Composite addto)
  {
    super(context, addto);
    // A blank container with no children; it only gives this editor a control to return.
    _control = new Composite(addto, SWT.NONE);
    _control.setLayout(new RowLayout(SWT.VERTICAL));
  }

  /** Do nothing - this is an unconfigured editor */
  public void setSource(DatasourceEditorSelectionContext context)
  {
  }

  /**
   * There will be nothing configured when asked for getSource.
   * 
   * @return always null
   */
  public DataSource getSource()
  {
    // Null here means no data source is configured for the field.
    return null;
  }

  /** Return the field value control */
  public Control getControl()
  {
    return _control;
  }

  /** This editor is always valid. */
  @Override
  protected String isValid()
  {
    // A null result means there is no validation message, so this editor never blocks.
    return null;
  }

  // ****************************************************************************************************************
  // Static Access Methods

  /** Create the "nothing" entry here */
  public static DataSourceEditorEntry createUnconfiguredEntry()
  {
    // This entry pairs the base DataSource type with this editor and marks it UNCONFIGURED, shown
    // under the "Nothing" label.
    DataSourceEditorEntry entry = new DataSourceEditorEntry(DataSource.class, UnconfiguredDatasourceEditor.class,
        TextFactory.getText("Nothing"), DataSourceEditorEntry.Attribute.UNCONFIGURED)
    {
      /**
       * Editable only when no field in the selection has a data source
       */
      public boolean canEdit(DatasourceEditorSelectionContext selection)
      {
        // An empty selection, or one where every source is null, can be edited. A single non-null
        // source makes the whole selection non-editable.
        Collection< ? extends DataSource> sources = selection.getSources();

        // If any field has value, we cannot edit
        if (sources.isEmpty()) return true;
        for (DataSource ds : sources)
        {
          if (ds != null) return false;
        }
        return true;
      }
    };

    return entry;
  }

  private final Composite _control;
}
