/*
 * Edits field-name equivalency rules one family at a time: a read-only combo picks the family, and
 * a three-column table lists that family's rules. The combo offers the union of the families in
 * the equivalency context and those reported by each field assignment detector, sorted by name.
 * The content provider reads the selected family's rules from the shared _context on every
 * refresh. Add, remove, in-place edits and combo changes therefore only refresh the viewer, and
 * the edits also mark the page dirty in ASMPreferencePageFamily. Nothing is persisted until
 * performOk saves the context and asks ASMPreferencePageFamily to run ASM for this page.
 */
package com.dalvinia.plugin.wpicore.prefs;

import com.webperfcenter.util.TextFactory;
import com.dalvinia.plugin.wpicore.prefs.asm.ASMPreferencePageFamily;
import com.dalvinia.swt.SizeLimitedComposite;
import com.dalvinia.trainer.playback.fields.asm2.FieldAssignmentDetector;
import com.dalvinia.trainer.playback.fields.asm2.FieldAssignmentDetectorContext;
import com.dalvinia.trainer.playback.fields.asm2.FieldNameEquivalencyContext.EquivalencyRule;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashSet;

import org.eclipse.jface.layout.TableColumnLayout;
import org.eclipse.jface.viewers.CellEditor;
import org.eclipse.jface.viewers.ColumnWeightData;
import org.eclipse.jface.viewers.ComboBoxCellEditor;
import org.eclipse.jface.viewers.ICellModifier;
import org.eclipse.jface.viewers.ILabelProviderListener;
import org.eclipse.jface.viewers.IStructuredContentProvider;
import org.eclipse.jface.viewers.ITableLabelProvider;
import org.eclipse.jface.viewers.StructuredSelection;
import org.eclipse.jface.viewers.TableViewer;
import org.eclipse.jface.viewers.TextCellEditor;
import org.eclipse.jface.viewers.Viewer;
import org.eclipse.swt.SWT;
import org.eclipse.swt.events.SelectionEvent;
import org.eclipse.swt.events.SelectionListener;
import org.eclipse.swt.graphics.Image;
import org.eclipse.swt.layout.GridData;
import org.eclipse.swt.layout.GridLayout;
import org.eclipse.swt.widgets.Button;
import org.eclipse.swt.widgets.Combo;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Control;
import org.eclipse.swt.widgets.Item;
import org.eclipse.swt.widgets.TableColumn;
import org.eclipse.ui.IWorkbench;
import org.eclipse.ui.IWorkbenchPreferencePage;

/**
 * Preference page for editing field name equivalency rules
 */
public class FieldNameEquivalencyPreferencePage extends org.eclipse.jface.preference.PreferencePage implements IWorkbenchPreferencePage, SelectionListener
{
  /**
   * No widget here registers this page as a listener; the buttons and the combo use their own
   * anonymous listeners.
   */
  @Override
  public void widgetSelected(SelectionEvent e)
  {
  }

  @Override
  public void widgetDefaultSelected(SelectionEvent e)
  {
  }
  
  @Override
  public void init(IWorkbench workbench)
  {
    
  }

  @Override
  protected Control createContents(Composite parent)
  {
    Composite body = new SizeLimitedComposite(parent, SWT.NONE, 300, 500);
    // Two grid columns: the combo spans both, the table fills the first column across three rows,
    // and the add and remove buttons stack in the second column beside it.
    body.setLayout(new GridLayout(2, false));
    body.setLayoutData(new GridData(SWT.FILL, SWT.FILL, true, true));
    
    _combo = new Combo(body, SWT.READ_ONLY);
    _combo.setLayoutData(new GridData(SWT.BEGINNING, SWT.BEGINNING, false, false, 2, 1));
    
    Composite table_compo = new Composite(body, SWT.NONE);
    table_compo.setLayoutData(new GridData(SWT.FILL, SWT.FILL, true, true, 1, 3));

    // MULTI selection lets remove delete several rules at once.
    _table_viewer = new TableViewer(table_compo, SWT.MULTI | SWT.FULL_SELECTION);
    _table_viewer.getTable().setHeaderVisible(true);
    TableColumnLayout table_layout = new TableColumnLayout();
    table_compo.setLayout(table_layout);

    TableColumn source = new TableColumn(_table_viewer.getTable(), SWT.LEFT);
    source.setText(TextFactory.getText("FieldNameEquivalencyPreferencePage.source_name"));
    table_layout.setColumnData(source, new ColumnWeightData(1, true));

    TableColumn destination = new TableColumn(_table_viewer.getTable(), SWT.LEFT);
    destination.setText(TextFactory.getText("FieldNameEquivalencyPreferencePage.destination_field_name"));
    table_layout.setColumnData(destination, new ColumnWeightData(1, true));

    TableColumn rule_type = new TableColumn(_table_viewer.getTable(), SWT.LEFT);
    rule_type.setText(TextFactory.getText("Type"));
    table_layout.setColumnData(rule_type, new ColumnWeightData(1, true));

    // The property keys are listed in column order; the cell modifier matches on them, and the
    // cell editors and getColumnText follow the same order.
    _table_viewer.setColumnProperties(new String[] { SOURCE, DESTINATION, TYPE });
    _table_viewer.setContentProvider(new ContentProvider());
    _table_viewer.setLabelProvider(new LabelProvider());
    // The input is only a token: getElements ignores it and reads the combo's family, which is not
    // chosen yet at this point, so a refresh runs again before returning.
    _table_viewer.setInput(this);
    _table_viewer.setCellModifier(new ICellModifier() {
      @Override
      public boolean canModify(Object element, String property)
      {
        // Every cell of every rule is editable.
        return true;
      }

      @Override
      public Object getValue(Object element, String property)
      {
        EquivalencyRule rule = (EquivalencyRule)element;
        if (SOURCE.equals(property))
          return rule.getSourceValue();
        if (DESTINATION.equals(property))
          return rule.getDestinationValue();
        // The combo editor works with item indexes, so a regex rule maps to 1 and an exact match
        // to 0, in the same order as the editor's items.
        if (TYPE.equals(property))
          return new Integer(rule.isRegex() ? 1 : 0);
        throw new IllegalArgumentException("Didn't recognize: " + property);
      }

      @Override
      public void modify(Object element, String property, Object value)
      {
        // The viewer may pass the table Item instead of the rule, so the rule is taken from the
        // Item's data.
        if (element instanceof Item)
          element = ((Item)element).getData();
        EquivalencyRule rule = (EquivalencyRule)element;
        if (SOURCE.equals(property))
          rule.setSourceValue((String)value);
        if (DESTINATION.equals(property))
          rule.setDestinationValue((String)value);
        // Any nonzero index, that is the Regular_Expression item, turns the rule into a regex.
        if (TYPE.equals(property))
          rule.setRegex((Integer)value != 0);
        // The rule is changed in place inside the context; refresh redraws the row, and setDirty
        // records that this page has unsaved changes.
        _table_viewer.refresh();
        ASMPreferencePageFamily.getInstance().setDirty(FieldNameEquivalencyPreferencePage.this);
      }
    });
   
    // The item order must match getValue and modify: index 0 is an exact match and 1 is a regular
    // expression.
    ComboBoxCellEditor combo_editor = new ComboBoxCellEditor(_table_viewer.getTable(), new String[] {TextFactory.getText("Exact_Match"), TextFactory.getText("Regular_Expression")});
    _table_viewer.setCellEditors(new CellEditor[] {new TextCellEditor(_table_viewer.getTable()), new TextCellEditor(_table_viewer.getTable()), combo_editor});
    
    Button add = new Button(body, SWT.NONE);
    add.setText(TextFactory.getText("Add"));
    add.setLayoutData(new GridData(SWT.BEGINNING, SWT.BEGINNING, false, false));
    
    Button remove = new Button(body, SWT.NONE);
    remove.setText(TextFactory.getText("Remove"));
    remove.setLayoutData(new GridData(SWT.BEGINNING, SWT.BEGINNING, false, false));
    

    // The HashSet merges families reported by both the context and the detectors, or by several
    // detectors, into one entry each.
    HashSet<String> families = new HashSet<String>(_context.getEquivalencyContext().getFamilies());
    for (FieldAssignmentDetector fad: _context.getAssignmentDetectorList())
      families.addAll(fad.getFieldEquivalencyFamilies());
    
    ArrayList<String> sorted_families = new ArrayList<String>(families);
    // Sorted so the combo lists families alphabetically; when any exist, the first is preselected.
    Collections.sort(sorted_families);
    for (String s : sorted_families) 
      _combo.add(s);
    if (_combo.getItemCount() > 0)
      _combo.select(0);
    _combo.addSelectionListener(new SelectionListener() {
      @Override
      public void widgetSelected(SelectionEvent e)
      {
        // Reloads the table with the rules of the newly chosen family.
        _table_viewer.refresh();
      }
      
      @Override
      public void widgetDefaultSelected(SelectionEvent e)
      {
      }
    });
    
    add.addSelectionListener(new SelectionListener() {
      @Override
      public void widgetSelected(SelectionEvent e)
      {
        // The new rule goes into the family shown in the combo, uses the column headers as
        // placeholder source and destination, and is an exact match; selecting it shows the user
        // which row to edit.
        EquivalencyRule rule = _context.getEquivalencyContext().addRule(_combo.getText(), TextFactory.getText("FieldNameEquivalencyPreferencePage.source_name"), TextFactory.getText("FieldNameEquivalencyPreferencePage.destination_field_name"), false);
        _table_viewer.refresh();
        _table_viewer.setSelection(new StructuredSelection(rule));
        ASMPreferencePageFamily.getInstance().setDirty(FieldNameEquivalencyPreferencePage.this);
      }
      
      @Override
      public void widgetDefaultSelected(SelectionEvent e)
      {
      }
    });

    remove.addSelectionListener(new SelectionListener() {
      @Override
      public void widgetSelected(SelectionEvent e)
      {
        // Each selected rule is removed from the context, and the table is refreshed once at the
        // end.
        for (Object rule : ((StructuredSelection)_table_viewer.getSelection()).toArray())
          _context.getEquivalencyContext().removeRule((EquivalencyRule)rule);
        _table_viewer.refresh();
        ASMPreferencePageFamily.getInstance().setDirty(FieldNameEquivalencyPreferencePage.this);
      }
      
      @Override
      public void widgetDefaultSelected(SelectionEvent e)
      {
      }
    });
    
    _table_viewer.refresh();
    return body;
  }

  @Override
  public boolean performOk()
  {
    // Edits live only in _context until this save; the page overrides no cancel handler, so
    // cancelling leaves them unsaved.
    _context.saveEquivalencyContext();
    ASMPreferencePageFamily.getInstance().runASM(this);
    return true;
  }
  
  private class ContentProvider implements IStructuredContentProvider
  {
    @Override
    public void dispose()
    {
    }

    @Override
    public void inputChanged(Viewer viewer, Object oldInput, Object newInput)
    {
    }

    @Override
    public Object[] getElements(Object inputElement)
    {
      // Read live from the context on each refresh, so the table follows the family selected in
      // the combo.
      return _context.getEquivalencyContext().getFamily(_combo.getText()).toArray();
    }    
  }
  
  private class LabelProvider implements ITableLabelProvider
  {
    @Override
    public void addListener(ILabelProviderListener listener)
    {
    }

    @Override
    public void dispose()
    {
    }

    @Override
    public boolean isLabelProperty(Object element, String property)
    {
      return false;
    }

    @Override
    public void removeListener(ILabelProviderListener listener)
    {
    }

    @Override
    public Image getColumnImage(Object element, int columnIndex)
    {
      return null;
    }

    @Override
    public String getColumnText(Object element, int columnIndex)
    {
      EquivalencyRule eq = (EquivalencyRule)element;
      // Column indexes follow the header order of source, destination and type; any other index
      // gets no text.
      if (columnIndex == 0)
        return eq.getSourceValue();
      else if (columnIndex == 1)
        return eq.getDestinationValue();
      else if (columnIndex == 2)
        return eq.isRegex() ? TextFactory.getText("Regular_Expression") : TextFactory.getText("Exact_Match");
      return null;
    }
  }
  
  /**
   * Shared by the content provider, the cell modifier and the buttons; it is created with the
   * page, so it exists before createContents runs.
   */
  private FieldAssignmentDetectorContext _context = new FieldAssignmentDetectorContext();
  private TableViewer _table_viewer;

  private Combo _combo;
  
  /**
   * Column property keys that link the cell modifier's property argument to the table's columns.
   */
  private static final String SOURCE = "source";
  private static final String DESTINATION = "destination";
  private static final String TYPE = "type";
  public static final String ID = "com.dalvinia.plugin.wpicore.prefs.FieldNameEquivalencyPreferencePage";
}
