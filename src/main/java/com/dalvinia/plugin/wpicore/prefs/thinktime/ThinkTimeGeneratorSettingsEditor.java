package com.dalvinia.plugin.wpicore.prefs.thinktime;

import com.webperfcenter.trainer.model.replay.ProportionalRangeTTG;
import com.webperfcenter.trainer.model.replay.ThinkTimeGenerator;
import com.webperfcenter.util.Debug;
import com.webperfcenter.util.TextFactory;
import com.dalvinia.plugin.wpicore.prefs.WPPreferencePage;
import com.dalvinia.swt.PreferenceWidget;
import com.dalvinia.swt.ValidatedText;
import com.dalvinia.swt.WPImageCache;
import com.dalvinia.swt.text.CharacterVerifier;

import java.util.ArrayList;
import java.util.List;

import org.eclipse.swt.SWT;
import org.eclipse.swt.events.ModifyEvent;
import org.eclipse.swt.events.MouseEvent;
import org.eclipse.swt.events.SelectionEvent;
import org.eclipse.swt.graphics.Image;
import org.eclipse.swt.layout.GridData;
import org.eclipse.swt.layout.GridLayout;
import org.eclipse.swt.widgets.Button;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Event;
import org.eclipse.swt.widgets.Group;
import org.eclipse.swt.widgets.Label;
import org.eclipse.swt.widgets.TableItem;
import org.eclipse.swt.widgets.Text;

/**
 * Think time generator preferences editor.
 * 
 * UI for editing think time generators in the think time section of the preferences.
 * 
 */
public class ThinkTimeGeneratorSettingsEditor extends PreferenceWidget {

  /**
   * Constructor. Parent is container in which we should add components for
   * editing.
   * @param page 
   * @param parent
   */
  public ThinkTimeGeneratorSettingsEditor(WPPreferencePage page,
      Composite parent) {
    super(parent);
    _page = page;
    mySubclass = this;
    // defaultImage marks the default generator's row; every other row gets emptyImage.
    defaultImage = WPImageCache.getInstance().getImage("defaultProxy.gif");
    emptyImage = WPImageCache.getInstance().getImage("empty.gif");
    _table = _page.getTable();
  }
  
  /**
   * Add buttons for adding, deleting and making a generator the default
   */
  public void addButtons() {
    ArrayList buttons = new ArrayList();
    // This order fixes ADD_BUTTON=0, DELETE_BUTTON=1, DEFAULT_BUTTON=2. Only Add starts enabled.
    buttons.add(new String[] { "Add", "true" });
    buttons.add(new String[] { "Delete", "false" });
    buttons.add(new String[] { "Make_Default", "false" });
    addButtons(buttons);
  }

  /**
   * Sets up environment. Adds preferences and buttons Implementation of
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
    _name.setEditable(false);

    // minimum percentage
    l = new Label(details_area, SWT.NONE);
    l.setText(TextFactory.getText("Minimum_%:"));
    _min_pct = new ValidatedText(details_area, SWT.BORDER);
    _min_pct.setLayoutData(new GridData(GridData.FILL_HORIZONTAL));
    _min_pct.setEnabled(false);
    _min_pct.setPreferredWidth(3);
    _min_pct.addVerifyListener(CharacterVerifier.POSITIVE_INTEGER_VERIFIER);
    // Every keystroke reruns checkValues through textModified, so the page turns invalid as soon
    // as the minimum is not below the maximum.
    _min_pct.addModifyListener(this);
    
    // maximum percentage
    l = new Label(details_area, SWT.NONE);
    l.setText(TextFactory.getText("Maximum_%:"));
    _max_pct = new ValidatedText(details_area, SWT.BORDER);
    _max_pct.setLayoutData(new GridData(GridData.FILL_HORIZONTAL));
    _max_pct.setEnabled(false);
    _max_pct.setPreferredWidth(3);
    _max_pct.addVerifyListener(CharacterVerifier.POSITIVE_INTEGER_VERIFIER);
    _max_pct.addModifyListener(this);
    
    // users spread out
    l = new Label(details_area, SWT.NONE);
    l.setText(TextFactory.getText("Distinct:"));
    // The checkbox has no listener; its state is read only in applyPressed.
    _spread_users = new Button(details_area, SWT.CHECK);
    _spread_users.setText(TextFactory.getText("Allow_users_to_have_distinct_paces"));
    
    // fill the list of generators
    fillList();

    mainComposite.layout();
  }
  
 
  /**
   * Fill out generator list
   *
   */
  private void fillList() {
    _table.setRedraw(false);
    _table.removeAll();
    List<ThinkTimeGenerator> generators = ThinkTimeGenerator.getGenerators();
    ThinkTimeGenerator default_generator = ThinkTimeGenerator.getDefaultGenerator();
    for (ThinkTimeGenerator generator : generators) {
        String name = generator.toString();
        // Generators with a null or empty name get no row, so table indexes can differ from
        // positions in getGenerators().
        if (name != null && name.equals("") == false) {
            TableItem ti = new TableItem(_table, SWT.NONE);
            ti.setText(name);
            ti.setData(generator);
            Image img = emptyImage;
            if (default_generator.equals(generator)) {
                // Left unchanged if the default generator has no row.
                _defaultConfig = name;
                img = defaultImage;
            }
            ti.setImage(img);
        }
    }
    _table.redraw();
    _table.setRedraw(true);
  }

  
  
  /**
   * _selection is what checkValues and applyPressed act on, so it must track the table selection.
   */
  private void settingsSelectionChanged() {
      ThinkTimeGenerator generator = getSelectedItem();
      if (generator == null) {
          _selection = null;
          disableAll();
          setSelectionButtons(null);
          // With no selection, checkValues clears the error message and marks the page valid.
          checkValues();
      } else {
          fillDetails(generator);
          _selection = generator;
          setSelectionButtons(generator);
          checkValues();
      }
  }


  private ThinkTimeGenerator getSelectedItem() {
      ThinkTimeGenerator generator = null;
      int index = _table.getSelectionIndex();
      if (index == -1) {
          return null;
      } else {
          generator = (ThinkTimeGenerator) ((_table.getItem(index)).getData());
      }

      return generator;
  }

  public void widgetDefaultSelected(SelectionEvent event) { }

  private void fillDetails(ThinkTimeGenerator generator) {
      disableAll();
      // Generators in the built-in default list are shown read-only; only added ones can be
      // edited.
      boolean editable = ThinkTimeGenerator.isInDefaultList(generator) == false;
      // Only ProportionalRangeTTG has details; any other type leaves every field cleared and
      // disabled.
      if (generator instanceof ProportionalRangeTTG) {
          ProportionalRangeTTG pro_gen = (ProportionalRangeTTG) generator;
          _name.setText(pro_gen.toString());
          _name.setEnabled(editable);
          // Negative variation fills Minimum %, positive variation fills Maximum %.
          _min_pct.setText(Integer.toString(pro_gen.getNegativeVariation()));
          _min_pct.setEnabled(editable);
          _max_pct.setText(Integer.toString(pro_gen.getPositiveVariation()));
          _max_pct.setEnabled(editable);
          _min_pct.forceFocus();
          _spread_users.setSelection(pro_gen.isDistinctPaces());
          _spread_users.setEnabled(editable);
      }
  }

  /*
   * Set all the details widgets to the default off state
   */
  private void disableAll() {
      _name.setText("");
      _name.setEnabled(false);
      _min_pct.setText("");
      _min_pct.setEnabled(false);
      _max_pct.setText("");
      _max_pct.setEnabled(false);
      _spread_users.setEnabled(false);
}

  private void setSelectionButtons(ThinkTimeGenerator generator) {
    if (generator == null) {
        myButtons.get(DELETE_BUTTON).setEnabled(false);
        myButtons.get(DEFAULT_BUTTON).setEnabled(false);
        return;
    }

    // only enable the delete button if the selection not a default value
    if (ThinkTimeGenerator.isInDefaultList(generator) || ThinkTimeGenerator.isDefault(generator)) {
        myButtons.get(DELETE_BUTTON).setEnabled(false);
    } else {
        myButtons.get(DELETE_BUTTON).setEnabled(true);
    }

    // only enable default button if not a default already
    if (ThinkTimeGenerator.isDefault(generator)) {
        myButtons.get(DEFAULT_BUTTON).setEnabled(false);
    } else {
        myButtons.get(DEFAULT_BUTTON).setEnabled(true);
    }
    
    
  }

  /**
   * Satisfies MouseListener. A ctrl-shift double click refills the details of the selection.
   */
  public void mouseDoubleClick(MouseEvent event) {
      if (((event.stateMask & SWT.CTRL) != 0) &&
          ((event.stateMask & SWT.SHIFT) != 0)) {
              ThinkTimeGenerator generator = getSelectedItem();
              if (generator != null) {
                  fillDetails(generator);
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
        // delete the selected think time generator
        ThinkTimeGenerator.removeGenerator(getSelectedItem());

        // Clear the selected index from the table before refilling it
        _table.setSelection(-1);

        fillList();

        _table.redraw();
        settingsSelectionChanged();
    } else if (e.getSource() == myButtons.get(ADD_BUTTON)) {
        // add a new generator
        ProportionalRangeTTG generator = new ProportionalRangeTTG(99,101);
        // The generator joins the shared list immediately; saveList runs only on OK.
        ThinkTimeGenerator.addGenerator(generator);

        // refresh the generator list
        _table.setSelection(-1);
        fillList();
        _table.redraw();
        // set selection/details to the new generator
        _selection = generator;
        // Assumes the new row's index equals the generator's position in getGenerators(), which
        // holds only if no earlier generator was skipped for an empty name.
        _table.select(ThinkTimeGenerator.getGenerators().indexOf(generator));
        setSelectionButtons(generator);
        fillDetails(generator);
    } else if (e.getSource() == myButtons.get(DEFAULT_BUTTON)) {
        // set selected generator to be the default generator
        ThinkTimeGenerator generator = getSelectedItem();
        ThinkTimeGenerator.setDefault(generator);
        for (TableItem ti : _table.getItems()) {
            Image item_image = emptyImage;
            // Matches with equals, the same test fillList uses to find the default.
            if (ti.getData().equals(generator)) {
                item_image = defaultImage;
            }
            // The image is replaced only on rows whose icon actually changes.
            if (ti.getImage() != item_image) {
                ti.setImage(item_image);
            }
        }

        setSelectionButtons(generator);
        // make sure the table gets focus so up and down arrows work
        _table.forceFocus();
    } else {
        Debug.log.out("No handler");
    }
  }
  
  public void widgetEvent(Event e) { }
  
  //
  // ModifyListener implementation
  //
  
  public void textModified(ModifyEvent e) { 
      checkValues();
  }
  
  /**
   * Update changes from fields into the selection generator according to what changed on the UI.
   */
  public boolean applyPressed() {
      // With min not below max, nothing is changed and false is returned. A selection of another
      // generator type applies nothing.
      if (_selection instanceof ProportionalRangeTTG) {
          ProportionalRangeTTG generator = (ProportionalRangeTTG) _selection;
          if (! checkValues()) {
            return false;
        }
        // _min and _max were just filled from the fields by checkValues.
        generator.setNegativeVariation(_min);
        generator.setPositiveVariation(_max);
        generator.setDistinctPaces(_spread_users.getSelection());


        // fix name in table
        for (TableItem ti : _table.getItems()) {
            if (ti.getData() == generator) {
                ti.setText(generator.toString());
            }
        }
        // fix name in details
        _name.setText(generator.toString());

        return true;
    } else {
        return true;
    }
  }

  /**
   * Refills the details of the current selection, or clears them if there is none.
   */
  public void setDefaultData() {
      // Reloads the details from the generator's stored values, discarding edits not yet applied.
      if (_selection != null) {
          fillDetails(_selection);
      } else {
          disableAll();
      }
  }

  public String getDefaultConfig() {
      return _defaultConfig;
  }

  public void layoutDetailsArea() {
  }


  public void mouseClicked(MouseEvent e) { }
  
 
  // Selected generator
  private ThinkTimeGenerator _selection = null;
  
  // Widgets for the details area
  private Text _name;
  private ValidatedText _min_pct;
  private ValidatedText _max_pct;
  private Button _spread_users;
  
  // Data
  private int _min;
  private int _max;
 
  // Button "constants" 
  private static int ADD_BUTTON = 0;
  private static int DELETE_BUTTON = 1;
  private static int DEFAULT_BUTTON = 2;

  /**
   * Name of the default generator as last seen by fillList; null until a default row is drawn.
   */
  private String _defaultConfig = null;

  private Image defaultImage;
  private Image emptyImage;
  
@Override
public void okPressed() {
	ThinkTimeGenerator.saveList();	
}

/**
 * Parses both fields into _min and _max, treating empty or unparsable text as 0. Example: 50 and
 * 50 fails, 50 and 150 passes. Sets the page's error message and validity as a side effect, and
 * passes whenever the selection is not a ProportionalRangeTTG.
 */
private boolean checkValues() {
  if (_selection instanceof ProportionalRangeTTG) {
    _min = 0;
    try {
        _min = Integer.parseInt(_min_pct.getText());
    } catch (NumberFormatException e) {
        // leave value at zero
    }
    _max = 0;
    try {
        _max = Integer.parseInt(_max_pct.getText());
    } catch (NumberFormatException e) {
        // leave value at zero
    }
    if (_min >= _max) {
      _page.setErrorMessage(TextFactory.getText("ThinkTimeGeneratorSettingsEditor.value_warning"));
      _page.setValid(false);
      return false;
    }
   }
  _page.setErrorMessage(null);
  _page.setValid(true);
  return true;
}

public boolean isValid() {
	// Delegates to checkValues, so asking for validity also updates the page's error message.
	return checkValues();
}

}
