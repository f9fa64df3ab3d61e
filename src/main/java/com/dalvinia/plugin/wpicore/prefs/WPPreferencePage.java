package com.dalvinia.plugin.wpicore.prefs;

import org.eclipse.jface.preference.PreferencePage;
import org.eclipse.jface.viewers.LabelProvider;
import org.eclipse.swt.SWT;
import org.eclipse.swt.graphics.Font;
import org.eclipse.swt.layout.GridData;
import org.eclipse.swt.layout.GridLayout;
import org.eclipse.swt.layout.RowLayout;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Control;
import org.eclipse.swt.widgets.Group;
import org.eclipse.swt.widgets.Label;
import org.eclipse.swt.widgets.Table;
import org.eclipse.ui.IWorkbench;
import org.eclipse.ui.IWorkbenchPreferencePage;

/**
 * Provides a basic abstraction from the Eclipse preference mechanism for a set of well-known controls: a top label
 * followed by a table in a Composite, with a column of controls for adding, removing, etc. a list item beside it, and
 * a details area below. The top label is empty by default.
 */
abstract public class WPPreferencePage extends PreferencePage implements IWorkbenchPreferencePage
{
   public WPPreferencePage()
   {
      super();
   }

   /**
    * Create the main Composite, which includes the top label, a table, a button column and a details area.
    */
   @Override
   protected Control createContents(Composite parent)
   {
      Font font = parent.getFont();
      // The parent's font, when present, is copied to the composite and the top label so they
      // match the dialog text.
      mainComposite = new Composite(parent, SWT.NONE);
      if (font != null)
         mainComposite.setFont(font);
      GridLayout gridLayout = new GridLayout(2, false);
      // Two columns: the table and the button column share a row, and every other row spans both
      // columns.
      mainComposite.setLayout(gridLayout);
      // Lets code that holds only the composite reach this page through getData.
      mainComposite.setData(this);

      topLabel = new Label(mainComposite, SWT.NONE);
      if (font != null)
         topLabel.setFont(font);
      GridData gridData = new GridData(SWT.FILL, SWT.CENTER, false, false, 2, 1);
      topLabel.setLayoutData(gridData);

      // tableStyle must be set before createContents runs. Later changes do not affect the table.
      _table = new Table(mainComposite, tableStyle);
      gridData = new GridData(SWT.FILL, SWT.FILL, true, true, 1, 1);
      _table.setLayoutData(gridData);

      // Add a column of buttons - but it will be left to the subclass to supply them.
      button_column = new Composite(mainComposite, SWT.NONE);
      gridData = new GridData(SWT.FILL, SWT.FILL, false, true, 1, 1);
      // Grabs only vertical space, so the button column stays as narrow as its widest button.
      button_column.setLayoutData(gridData);
      RowLayout button_layout = new RowLayout(SWT.VERTICAL);
      // fill gives every button in the column the same width.
      button_layout.fill = true;
      button_column.setLayout(button_layout);

      // Add something between the upper label/table part and lower details
      // area to signify the details for one table item.
      Control detailsep = createDetailsSeparator(mainComposite);
      // The separator is optional. A null return adds nothing between the table row and the
      // details area.
      if (detailsep != null)
      {
         gridData = new GridData(SWT.FILL, SWT.FILL, true, false, 2, 1);
         detailsep.setLayoutData(gridData);
      }

      details_area = new Group(mainComposite, SWT.NONE);
      // DETAILS_COLUMNS is 7, so subclasses can use layouts of anywhere from 1 to 7 full columns.
      gridLayout = new GridLayout(DETAILS_COLUMNS, false);
      details_area.setLayout(gridLayout);
      gridData = new GridData(SWT.FILL, SWT.FILL, true, true, 2, 1);
      details_area.setLayoutData(gridData);

      return mainComposite;
   }

   /**
    * If needed, the subclass can add something between the top part of the screen and the details area, to make it
    * obvious that the details area contains the info related to only one item.
    * @param parent
    * @return A created control, or null if there is nothing to separate the two areas.
    */
   protected Control createDetailsSeparator(Composite parent)
   {
      return null;
   }

   /**
    * Get a reference to an empty Group that the subclass can add anything it wants to and lay out as desired. This
    * Group uses a 7-column GridLayout so the user can use anything from 1 to 7 complete columns.
    */
   public Group getDetailsArea()
   {
      return details_area;
   }

   public abstract void okPressed();

   public Composite getMainComposite()
   {
      return mainComposite;
   }

   /**
    * Get the label provider for the table. This default implementation returns null; for other behaviors, this method
    * must be overridden.
    * @return The label provider for the table.
    */
   public LabelProvider getLabelProvider()
   {
      return null;
   }

   /**
    * {@inheritDoc}
    */
   @Override
   protected void performDefaults()
   {
      super.performDefaults();
   }

   /**
    * {@inheritDoc} Calls okPressed, which the subclass implements to save the preferences.
    */
   @Override
   public boolean performOk()
   {
      okPressed();
      // Always returns true. okPressed can keep the dialog open only by throwing.
      return true;
   }

   /**
    * {@inheritDoc} Nothing to do here, since we are not using a preference store.
    */
   @Override
   public void init(IWorkbench workbench)
   {
   }

   /**
    * Label shown above the table; empty by default.
    */
   public Label topLabel;

   public Group details_area;

   public Table getTable()
   {
      return _table;
   }

   public Composite getButtonColumn()
   {
      return button_column;
   }

   private Composite button_column;

   /**
    * To be used by any subclass that needs a reference to it.
    */
   public WPPreferencePage mySubclass;

   /**
    * Number of columns in the details area's grid layout.
    */
   public static final int DETAILS_COLUMNS = 7;

   /**
    * Style bits used when creating the table.
    */
   public int tableStyle = SWT.BORDER;

   private Table _table;

   private Composite mainComposite;

}
