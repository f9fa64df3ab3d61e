/*
 * Shows the server performance checks in the page's table and lets the user change each check's
 * numeric value or delete a check. The constructor takes a copy of the global
 * ServerPerformanceChecklistSettings, and all edits go to that copy. fillList makes one table row
 * per check id and stores a ServerCheck in each row. Selecting a row fills the details fields.
 * Apply parses the value field into the selected check and into the copy. OK publishes the copy as
 * the global settings. After setDefaultData restores the global settings, _settings points at the
 * global instance itself rather than a copy.
 */
package com.dalvinia.plugin.wpicore.prefs.serverchecklist;

import com.webperfcenter.util.Debug;
import com.webperfcenter.util.TextFactory;
import com.dalvinia.datamodel.metrics.loadtest.analysis.ServerPerformanceChecklist;
import com.dalvinia.datamodel.metrics.loadtest.analysis.ServerPerformanceChecklistSettings;
import com.dalvinia.plugin.wpicore.prefs.WPPreferencePage;
import com.dalvinia.swt.PreferenceWidget;
import com.dalvinia.swt.ValidatedText;
import com.dalvinia.swt.text.CharacterVerifier;

import java.util.ArrayList;
import java.util.Enumeration;

import org.eclipse.swt.SWT;
import org.eclipse.swt.events.ModifyEvent;
import org.eclipse.swt.events.MouseEvent;
import org.eclipse.swt.events.SelectionEvent;
import org.eclipse.swt.layout.GridData;
import org.eclipse.swt.layout.GridLayout;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Event;
import org.eclipse.swt.widgets.Group;
import org.eclipse.swt.widgets.Label;
import org.eclipse.swt.widgets.TableItem;
import org.eclipse.swt.widgets.Text;

public class ServerChecklistSettingsEditor extends PreferenceWidget {

  /**
   * Constructor.
   * @param page 
   * @param parent
   */
  public ServerChecklistSettingsEditor(WPPreferencePage page,
      Composite parent) {
    super(parent);
    _page = page;
    mySubclass = this;
    _table = _page.getTable();
    // Needs _table to be set already, since fillList later reads the rows from it.
    getSettings();
  }

  // caches the global settings
  private void getSettings() {
    // make a copy of the global settings as we do any modifications.
    _settings = new ServerPerformanceChecklistSettings(ServerPerformanceChecklistSettings.getInstance());
  }

  /**
   * Add the button for deleting checks.
   */
  public void addButtons() {
    ArrayList buttons = new ArrayList();
    // DELETE_BUTTON is 0, which matches this single entry's position in the list.
    buttons.add(new String[] { "Delete", "false" });
    addButtons(buttons);
 
  }

  /**
   * Sets up environment. Adds checks table and buttons Implementation of
   * abstract.
   */
  public void initialize() {
    createList();
    addButtons();
    Group details_area = _page.getDetailsArea();
    details_area.setLayout(new GridLayout(2, false));

    Label l = new Label(details_area, SWT.NONE);
    l.setText(TextFactory.getText("Name:"));
    l.setLayoutData(new GridData(SWT.BEGINNING, SWT.BEGINNING, false, false, 1, 1));
    _name = new Text(details_area, SWT.BORDER);
    GridData name_data = new GridData(GridData.FILL_HORIZONTAL);
    _name.setLayoutData(name_data);
    // Only the value is meant to be edited; the name always comes from
    // ServerPerformanceChecklist.getName.
    _name.setEditable(false);

    // value
    l = new Label(details_area, SWT.NONE);
    l.setText(TextFactory.getText("Value"));
    _value_field = new ValidatedText(details_area, SWT.BORDER);
    _value_field.setLayoutData(new GridData(GridData.FILL_HORIZONTAL));
    // Stays disabled until fillDetails enables it for a selected check.
    _value_field.setEnabled(false);
    _value_field.setPreferredWidth(3);
    // The verifier limits which characters can be typed, but applyPressed still parses the text
    // and rejects an empty field.
    _value_field.addVerifyListener(CharacterVerifier.POSITIVE_INTEGER_VERIFIER);
    _value_field.addModifyListener(this);

    // fill the list of checks
    fillList();

    mainComposite.layout();
  }
  
 
  /**
   * Fill out check list
   *
   */
  private void fillList() {
    // Turns off painting while every row is rebuilt; setRedraw(true) at the end turns it back on.
    _table.setRedraw(false);
    _table.removeAll();
    Enumeration check_names = _settings.enumerateCheckIds();
    ArrayList<ServerCheck> checks = new ArrayList<ServerCheck>();
    while (check_names.hasMoreElements()) {
        String id = (String) check_names.nextElement();
        // The ServerCheck holds the value as it was when the list was filled; applyPressed updates
        // both this object and _settings.
        ServerCheck check = new ServerCheck(id, _settings.getCheckValue(id), ServerPerformanceChecklist.getName(id));
        checks.add(check);
        TableItem ti = new TableItem(_table, SWT.NONE);
        ti.setText(check._description);
        // getSelectedItem uses this data to map a selected row index back to its check.
        ti.setData(check);
    }
    _table.redraw();
    _table.setRedraw(true);
  }

  private void settingsSelectionChanged() {
      ServerCheck check = getSelectedItem();
      if (check == null) {
          disableAll();
          setSelectionButtons(null);
      } else {
          fillDetails(check);
          setSelectionButtons(check);
      }
  }

  private ServerCheck getSelectedItem() {
      ServerCheck check = null;
      int index = _table.getSelectionIndex();
      // A selection index of -1 means no row is selected, so the caller clears the details.
      if (index == -1) {
          return null;
      } else {
          check = (ServerCheck) ((_table.getItem(index)).getData());
      }

      return check;
  }
  
  public void widgetDefaultSelected(SelectionEvent event) { }

  private void fillDetails(ServerCheck check) {
 
      // Clears both fields first, so the name field stays disabled and only the value field is
      // turned back on.
      disableAll();
      _name.setText(check._description);
      _value_field.setText(Long.toString(check._value));

      // enable widget elements
      _value_field.setEnabled(true);
      _value_field.forceFocus();
  }

  /*
   * Set all the details widgets to the default off state
   */
  private void disableAll() {
      _name.setText("");
      _name.setEnabled(false);
      _value_field.setText("");
      _value_field.setEnabled(false);
  }

  private void setSelectionButtons(ServerCheck check) {
    if (check == null) {
        // Delete is usable only while a check is selected, so the delete branch in itemSelected
        // can assume getSelectedItem is not null.
        myButtons.get(DELETE_BUTTON).setEnabled(false);
    } else {
        myButtons.get(DELETE_BUTTON).setEnabled(true);
    }
  }

  /**
   * Satisfies MouseListener. A ctrl-shift double click refills the details of the selection.
   */
  public void mouseDoubleClick(MouseEvent event) {
      // Both CTRL and SHIFT must be held; a plain double click does nothing.
      if (((event.stateMask & SWT.CTRL) != 0) &&
          ((event.stateMask & SWT.SHIFT) != 0)) {
              ServerCheck check = getSelectedItem();
              if (check != null) {
                  fillDetails(check);
              }
      }
  }

  /**
   * Handles selection events on buttons
   */
  public void itemSelected(SelectionEvent e) {
    if (e.getSource() == _table) {
        settingsSelectionChanged();
    } else if (e.getSource() == myButtons.get(DELETE_BUTTON)) {
        // delete the selected check
        _settings.removeCheckValue(getSelectedItem()._id);

        // Clear the selected index from the table before refilling it
        _table.setSelection(-1);

        // Rebuilds the rows from the copy, so the removed id's row disappears. With the selection
        // cleared, settingsSelectionChanged then empties the details and disables Delete.
        fillList();

        _table.redraw();
        settingsSelectionChanged();
    } else {
        // Any event source other than the table or the Delete button is only logged.
        Debug.log.out("ServerChecklistSettingsEditor.itemSelected() - unexpected event");
    }
  }
  
  public void widgetEvent(Event e) { }
  
  //
  // ModifyListener implementation
  //
  
  public void textModified(ModifyEvent e) { }
  
  /**
   * Handle apply for selected check upon apply
   */
  public boolean applyPressed() {
      // Only the current selection is applied. Choosing another row runs fillDetails, which
      // overwrites any text typed for the previous check.
      ServerCheck check = getSelectedItem();
      if (check == null) {
          return true;
      } else {
          try {
              check._value = Long.parseLong(_value_field.getText());
          } catch (NumberFormatException ex) {
              // Returns false on unparsable text, for example an empty field. In that case
              // check._value and _settings keep their old values, because the assignment never
              // happens.
              return false;
          }
          // For example, if the field holds "250", check._value becomes 250 and the copy stores
          // 250 under check._id.
          _settings.setCheckValue(check._id, check._value);
          return true;
      }
  }

  /**
   * Restores the default checklist settings and refills the list.
   */
  public void setDefaultData() {
      // Resets the global settings first, so the instance fetched next already holds the default
      // values.
      ServerPerformanceChecklistSettings.restore();
      _settings = ServerPerformanceChecklistSettings.getInstance();
      fillList();
  }


  public void layoutDetailsArea() {
  }


  public void mouseClicked(MouseEvent e) { }

  /**
   * Stores the edited copy as the global settings.
   */
  @Override
  public void okPressed() {
      // Until OK is pressed, applied values live only in _settings; this call makes them the
      // global settings.
      ServerPerformanceChecklistSettings.setSettings(_settings);
  }
  
  // Widgets for the details area
  private Text _name;
  private ValidatedText _value_field;
  
  // settings
  ServerPerformanceChecklistSettings _settings;

  // Button "constants" 
  private static int DELETE_BUTTON = 0;
  
}
