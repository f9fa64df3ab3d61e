/*
 * Builds a collapsible forms Section that wraps a single-column SetEditorTable, with a button bar
 * on its right. Its title, optional description and the item type passed to the button bar are all
 * looked up from text_key plus a fixed suffix.
 */
package com.dalvinia.plugin.wpicore.prefs;

import com.webperfcenter.util.TextFactory;
import com.dalvinia.swt.BorderLayout;
import com.dalvinia.swt.ColumnData;
import com.dalvinia.swt.events.SectionLayoutCollapser;
import com.dalvinia.swt.helpers.SetEditorTable;

import org.eclipse.swt.SWT;
import org.eclipse.swt.layout.GridData;
import org.eclipse.swt.layout.GridLayout;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Control;
import org.eclipse.ui.forms.widgets.ExpandableComposite;
import org.eclipse.ui.forms.widgets.Section;

public abstract class HelperControls {

  public static Section createSectionFor(SetEditorTable list,
      ColumnData column, Composite parent, ButtonBarFactory button_factory,
      String text_key, int section_style) {
    Section sec = new Section(parent, section_style);
    sec.setText(TextFactory.getText(text_key + "_title")); //$NON-NLS-1$
    // The "_description" text is looked up only when the style includes Section.DESCRIPTION, so
    // that key is needed only for such sections.
    if ((section_style & Section.DESCRIPTION) ==
        Section.DESCRIPTION) {
      sec.setDescription(TextFactory.getText(text_key + "_description")); //$NON-NLS-1$
    }
    // GridData is attached, together with the layout collapser listener, only when the parent uses
    // a GridLayout, since other layouts expect other layout data.
    if (parent.getLayout() instanceof GridLayout) {
      sec.setLayoutData(new GridData(SWT.FILL, SWT.FILL, true, true));
      sec.addExpansionListener(SectionLayoutCollapser.INSTANCE);
    }
    // The parameter is reused for the section's client composite. The table goes in the centre and
    // the buttons go on the east side.
    parent = new Composite(sec, SWT.NONE);
    parent.setLayout(new BorderLayout());
    list._table_manager
        .createTable(parent, new ColumnData[]{column}, SWT.BORDER | SWT.MULTI, false)
        .setLayoutData(BorderLayout.CENTER);
    list.updateElements();

    // A null factory means a default ButtonBarFactory is used. In both cases the factory is given
    // the type text and the list before it builds the bar.
    if (button_factory == null) {
      button_factory = new ButtonBarFactory();
    }
    button_factory.setType(TextFactory.getText(text_key + "_type")); //$NON-NLS-1$
    button_factory.setEditableList(list);
    Control buttons = button_factory.createButtonBar(parent);
    buttons.setLayoutData(BorderLayout.EAST);
    sec.setClient(parent);
    return sec;
  }
}
