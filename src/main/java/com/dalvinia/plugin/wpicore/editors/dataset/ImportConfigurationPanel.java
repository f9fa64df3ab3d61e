/*
 * Provides an SWT panel for editing a DatasetImportConfiguration: the source file path, the target
 * data set (a new named set or an existing one from the repository), the separator characters and
 * the parsing flags. The constructor builds every widget once. setConfiguration then fills the
 * existing-set combo from the repository, copies the configuration into the widgets and picks the
 * target radio button. saveData and getCurrentConfiguration read the widgets back into a
 * configuration bean. Edits to the file path and "Other" fields, and all button selections, go to
 * one dispatcher proxy that forwards a StateChangeEvent to every registered listener.
 */
package com.dalvinia.plugin.wpicore.editors.dataset;

import com.webperfcenter.param.DataSet;
import com.webperfcenter.param.DatasetImportConfiguration;
import com.webperfcenter.util.StateChangeEvent;
import com.webperfcenter.util.StateChangeListener;
import com.webperfcenter.util.TextFactory;
import com.dalvinia.repository.Repository;
import com.dalvinia.swt.Spacer;
import com.dalvinia.util.MethodDispatcher;

import java.util.List;

import org.eclipse.swt.SWT;
import org.eclipse.swt.events.ModifyEvent;
import org.eclipse.swt.events.ModifyListener;
import org.eclipse.swt.events.SelectionEvent;
import org.eclipse.swt.events.SelectionListener;
import org.eclipse.swt.layout.GridData;
import org.eclipse.swt.layout.GridLayout;
import org.eclipse.swt.widgets.Button;
import org.eclipse.swt.widgets.Combo;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.FileDialog;
import org.eclipse.swt.widgets.Group;
import org.eclipse.swt.widgets.Label;
import org.eclipse.swt.widgets.Text;

/** Configures import of data sets. Any change to a setting is reported to the registered StateChangeListeners.
  */
public class ImportConfigurationPanel extends Composite implements SelectionListener, ModifyListener {
	
	/**
	 * Builds the widgets straight away; the panel shows no configuration until setConfiguration is
	 * called.
	 */
	public ImportConfigurationPanel(Composite parent, int style) {
		super(parent,style);
		
		fillContents();
	}
	
	/**
	 * Order matters here: _repository must be set before populateSetParamsInfo, and the combo must
	 * be filled before the configured name is looked up in it. new_set forces the new-set radio
	 * even when the name exists; for example, with _config._name "orders" at combo index 2 and
	 * new_set false, the existing radio is chosen, item 2 is selected and the combo takes focus.
	 */
	public void setConfiguration(DatasetImportConfiguration config, Repository repository, boolean new_set) {
		_config = config;
		_repository  = repository;
		
		populateSetParamsInfo(); // fill the data set choices from the repository
		
		updateData();
		
		// index stays -1 when the name is null or is not one of the combo items, and that falls
		// back to the new-set choice.
		int index = -1;
		if (_config._name!=null) index = _dataset_existing_list.indexOf(_config._name);
		
		if (new_set==true || index==-1) {
			_dataset_new_button.setSelection(true);
			_dataset_existing_button.setSelection(false);
			_dataset_new_name.setFocus();
		} else {
			_dataset_existing_button.setSelection(true);
			_dataset_new_button.setSelection(false);
			_dataset_existing_list.select(index);
			_dataset_existing_list.setFocus();
		}
		
		// Enables only the name field or combo that belongs to the chosen radio button.
		updateControlStates();
	}
	
	/**
	 * The panel uses a three-column grid, so each logical row needs three cells; full-width rows
	 * span 3, and Spacers fill the cells that are not used.
	 */
	private void fillContents() {
		// Must run before the separator loop, which reads the static SEPARATOR_NAMES labels.
		fillSeparatorLabels();
		
		setLayout(new GridLayout(3,false));
		
		Label from_label = new Label(this,SWT.NONE);
		from_label.setText(TextFactory.getText("ImportConfigurationPanel.file_prompt"));
		
		_filename = new Text(this,SWT.BORDER);
		_filename.setLayoutData(new GridData(GridData.FILL_BOTH));
		_filename.addModifyListener(this);
		
		_set_filename_choose_button = new Button(this,SWT.PUSH);
		_set_filename_choose_button.setText(WITH_ELIPSIS);
		_set_filename_choose_button.addSelectionListener(this);
		
		// A full-width 10x10 spacer that only adds vertical space between sections.
		new Spacer(this,10,10).setLayoutData(new GridData(GridData.HORIZONTAL_ALIGN_BEGINNING,GridData.CENTER,false,false,3,1));
		
		// populate the target section
		_dataset_new_button = new Button(this,SWT.RADIO);
		_dataset_new_button.setText(TextFactory.getText("ImportConfigurationPanel.import_type.new"));
		_dataset_new_button.addSelectionListener(this);
		
		_dataset_new_name = new Text(this,SWT.BORDER);
		_dataset_new_name.setLayoutData(new GridData(GridData.FILL_BOTH));

		// Fills the third cell of the new-set row so that the existing-set radio starts the next
		// row.
		new Spacer(this,1,1);
		
		_dataset_existing_button = new Button(this,SWT.RADIO);
		_dataset_existing_button.setText(TextFactory.getText("ImportConfigurationPanel.import_type.existing"));
		_dataset_existing_button.addSelectionListener(this);
		
		_dataset_existing_list = new Combo(this,SWT.READ_ONLY);
		
		new Spacer(this,1,1);
		
		new Spacer(this,10,10).setLayoutData(new GridData(GridData.HORIZONTAL_ALIGN_BEGINNING,GridData.CENTER,false,false,3,1));
		
		// populate the separators section
		
		Group sep_group = new Group(this,SWT.SHADOW_ETCHED_IN);
		sep_group.setLayoutData(new GridData(GridData.HORIZONTAL_ALIGN_BEGINNING,GridData.CENTER,false,false,3,1));
		sep_group.setText(TextFactory.getText("ImportConfigurationPanel.separators_title"));
		sep_group.setLayout(new GridLayout(3,false));
		
		// Buttons are index-aligned with SEPARATORS, SEPARATOR_DISPLAY and SEPARATOR_NAMES, and
		// updateData and saveData depend on that alignment.
		_separator_buttons = new Button[SEPARATORS.length];
		for (int i=0;i<SEPARATORS.length;i++) {
			_separator_buttons[i] = new Button(sep_group,SWT.CHECK);
			_separator_buttons[i].setText(SEPARATOR_NAMES[i]+" ("+SEPARATOR_DISPLAY[i]+")");
			_separator_buttons[i].addSelectionListener(this);
		}
		// With five separators in three columns, the buttons take one row plus two cells; 5/3
		// gives one spacer for the sixth cell, so the Other section starts a new row.
		for (int i=0;i<SEPARATORS.length/3;i++) new Spacer(sep_group,1,1); // fill remaining row
		
		Composite bottom_separator_section = new Composite(sep_group, SWT.NONE); // make a space for "Other"
		
		// A zero-margin, zero-spacing layout keeps the Other label and its field tight against
		// each other inside the group.
		GridLayout layout = new GridLayout(2, false);
		layout.horizontalSpacing = 0;
		layout.verticalSpacing = 0;
		layout.marginWidth = 0;
		layout.marginHeight = 0;
		bottom_separator_section.setLayout(layout);
		bottom_separator_section.setLayoutData(new GridData(GridData.HORIZONTAL_ALIGN_BEGINNING,GridData.CENTER,false,false,3,1));
		
		Label l = new Label(bottom_separator_section, SWT.NONE);
		l.setText(TextFactory.getText("ImportConfigurationPanel.separators_other"));
			
		_custom_separators = new Text(bottom_separator_section,SWT.BORDER);
		// 50 pixels wide; -1 leaves the height at its default.
		_custom_separators.setLayoutData(new GridData(50,-1));
		_custom_separators.addModifyListener(this);
		
		// These check boxes are children of the panel, not of the separator group, so they span
		// the full three columns below it.
		_trim_spaces_button = new Button(this,SWT.CHECK);
		_trim_spaces_button.setText(TextFactory.getText("ImportConfigurationPanel.trim_spaces"));
		_trim_spaces_button.setLayoutData(new GridData(GridData.HORIZONTAL_ALIGN_BEGINNING,GridData.CENTER,false,false,3,1));
		_trim_spaces_button.addSelectionListener(this);
		
		_trim_quotes_button = new Button(this,SWT.CHECK);
		_trim_quotes_button.setText(TextFactory.getText("ImportConfigurationPanel.trim_quotes"));
		_trim_quotes_button.setLayoutData(new GridData(GridData.HORIZONTAL_ALIGN_BEGINNING,GridData.CENTER,false,false,3,1));
		_trim_quotes_button.addSelectionListener(this);
		
		_first_row_names_button = new Button(this,SWT.CHECK);
		_first_row_names_button.setText(TextFactory.getText("ImportConfigurationPanel.first_row"));
		_first_row_names_button.setLayoutData(new GridData(GridData.HORIZONTAL_ALIGN_BEGINNING,GridData.CENTER,false,false,3,1));
		_first_row_names_button.addSelectionListener(this);
		
		_parse_escaped_characters_button = new Button(this,SWT.CHECK);
		_parse_escaped_characters_button.setText(TextFactory.getText("ImportConfigurationPanel.parse_escaped"));
		_parse_escaped_characters_button.setLayoutData(new GridData(GridData.HORIZONTAL_ALIGN_BEGINNING,GridData.CENTER,false,false,3,1));
		_parse_escaped_characters_button.addSelectionListener(this);
		
		new Spacer(this,10,10).setLayoutData(new GridData(GridData.HORIZONTAL_ALIGN_BEGINNING,GridData.CENTER,false,false,3,1));
	}
	
	/**
	 * The static array is shared by all instances and is filled once, from the text keys
	 * "ImportConfigurationPanel.separator.0" through ".4".
	 */
	private void fillSeparatorLabels() {
		if (SEPARATOR_NAMES!=null) return; // previously populated
		
		SEPARATOR_NAMES = new String[SEPARATORS.length]; // only populate once
		for (int i=0;i<SEPARATOR_NAMES.length;i++) {
			SEPARATOR_NAMES[i] = TextFactory.getText("ImportConfigurationPanel.separator."+i);
		}
	}
	
	/** Create a new data set name if we need to. If our combo is unpopulated, scan the repository for data sets 
	  * to attach to.
	  */
	private void populateSetParamsInfo() {
		// Once the combo has items, later calls keep the existing list and the proposed new name;
		// with an empty repository the combo stays empty and this runs again on every call.
		if (_dataset_existing_list.getItemCount()>0) return; // combo already populated
		
		// Proposes a fresh, unused-style name from the repository for the new-set field.
		_dataset_new_name.setText(DataSet.getNextDataSetName(_repository));
		
		List<DataSet> sets = _repository.getDatasetList();
		if (sets.size()>0) {
			for (DataSet set:_repository.getDatasetList()) {
				_dataset_existing_list.add(set.getName());
			}
			_dataset_existing_list.select(0);
		} else {
			// With no data sets there is nothing to attach to, so the existing-set choice is
			// disabled.
			_dataset_existing_button.setEnabled(false);
		}
	}
	
	/**
	 * Copies _config into the widgets; setConfiguration must have set _config first.
	 */
	private void updateData() {
		int index = -1;
		if (_config._name!=null) index = _dataset_existing_list.indexOf(_config._name);
		
		if (_config._new_set==true || index==-1) {
			_dataset_new_button.setSelection(true);
			_dataset_existing_list.select(-1); // don't select anything if new... doesn't have a name!
		} else {
			_dataset_existing_button.setSelection(true);
			_dataset_existing_list.select(index);
		}

		// A null filename leaves whatever the path field already holds.
		if (_config._filename!=null) _filename.setText(_config._filename);
		
		StringBuffer custom_chars = new StringBuffer();
		// Clears every check first so that separators from an earlier configuration do not stay
		// ticked.
		for (int i=0;i<_separator_buttons.length;i++) _separator_buttons[i].setSelection(false);
		// Each configured character ticks its matching button, and unmatched characters are
		// collected for the Other field. For example, separators {',', ';', '#'} tick comma and
		// semicolon and put "#" in Other; a repeated unknown character appears twice there.
		for (int sep_index=0;sep_index<_config._separators.length;sep_index++) {
			boolean found = false;
			for (int char_index=0;char_index<SEPARATORS.length;char_index++) {
				if (_config._separators[sep_index]==SEPARATORS[char_index]) {
					_separator_buttons[char_index].setSelection(true);
					found=true;
					break;
				}
			}
			
			if (!found) custom_chars.append(_config._separators[sep_index]);
		}			

		// With no custom characters, the Other field is cleared.
		_custom_separators.setText(custom_chars.toString());
		
		_trim_spaces_button.setSelection(_config._trim_spaces);
		_trim_quotes_button.setSelection(_config._trim_quotes);
		_first_row_names_button.setSelection(_config._use_first_row);
		
		_parse_escaped_characters_button.setSelection(_config._parse_escaped_chars);
		
		updateControlStates();
	}
	
	/** Place field data into a passed bean. Editing a separate object lets us test various parameters without
	  * committing them. The target data set name is taken from whichever target option is currently selected.
	  */
	public void saveData(DatasetImportConfiguration config) {
		// The name defaults to the new-name text and is replaced by the combo item only when the
		// existing radio is on and an item is selected.
		config._new_set = _dataset_new_button.getSelection();
		config._name = _dataset_new_name.getText();
		if (_dataset_existing_button.getSelection()) {
			int selection_index = _dataset_existing_list.getSelectionIndex();
			if (selection_index>=0) config._name = _dataset_existing_list.getItem(selection_index);
		}
		
		// An empty path is stored as null, not as "".
		if (_filename.getText().length()>0) config._filename = _filename.getText();
		else config._filename = null;
		
		// Checked separators come first, in SEPARATORS order, and the Other text is appended as
		// typed; comma and tab checked with Other "#" gives {',', '\t', '#'}, with no removal of
		// repeats.
		StringBuffer separator_chars = new StringBuffer();
		for (int i=0;i<_separator_buttons.length;i++) {
			if (_separator_buttons[i].getSelection()) separator_chars.append(SEPARATORS[i]);
		}		
		separator_chars.append(_custom_separators.getText());
		config._separators = separator_chars.toString().toCharArray();
		
		config._trim_spaces = _trim_spaces_button.getSelection();
		config._trim_quotes = _trim_quotes_button.getSelection();
		config._use_first_row = _first_row_names_button.getSelection();
		config._parse_escaped_chars = _parse_escaped_characters_button.getSelection();
	}
	
	private void updateControlStates() {
		_dataset_new_name.setEnabled(_dataset_new_button.getSelection());
		_dataset_existing_list.setEnabled(_dataset_existing_button.getSelection());
	}
	
	/**
	 * Builds a new bean from the widgets and leaves the _config passed to setConfiguration
	 * unchanged.
	 */
	public DatasetImportConfiguration getCurrentConfiguration() {
		DatasetImportConfiguration config = new DatasetImportConfiguration();
		saveData(config);
		return config;
	}
	
	private void fireStateChange() {
		// Calls stateChanged on the proxy built from _listener_manger; the add and remove methods
		// below register targets with that same dispatcher.
		_listener.stateChanged(new StateChangeEvent(this));
	}
	
	public void addStateChangeListener(StateChangeListener listener) {
		_listener_manger.addTarget(listener);
	}

	public void removeStateChangeListener(StateChangeListener listener) {
		_listener_manger.removeTarget(listener);
	}
	
	/**
	 * Instance initializers run after super(parent,style) and before fillContents, so the
	 * dispatcher exists before any widget can fire an event.
	 */
	private MethodDispatcher _listener_manger = new MethodDispatcher(StateChangeListener.class);
	/**
	 * Must be declared after _listener_manger because initializers run in text order; otherwise
	 * getImplementation would receive null.
	 */
	protected StateChangeListener _listener = (StateChangeListener) 
	 			MethodDispatcher.getImplementation(_listener_manger);
	
	/** Whenever a modify event occurs, we generate a state change.
	  */
	@Override
	public void modifyText(ModifyEvent e) {
		// Reached only for the file path and Other separator fields, the two Text widgets that
		// register this listener.
		fireStateChange();
	}

	@Override
	public void widgetDefaultSelected(SelectionEvent e) {
		// not implemented
	}


	/** Specific handler for a Button. Execute appropriate update logic and keep the data set target
	  * controls in sync with the selected radio button.
	  */
	@Override
	public void widgetSelected(SelectionEvent e) {
		// A single handler serves every button, so it branches on the event source.
		if (e.getSource()==_set_filename_choose_button) {
			FileDialog choose_dialog = new FileDialog(getShell(),SWT.OPEN);
			
			// The three labels come from keys file_type.0 to file_type.2 and pair by index with
			// the three extensions below.
			String[] filter_names = new String[3];
			for (int i=0;i<filter_names.length;i++) filter_names[i] = 
				TextFactory.getText("ImportConfigurationPanel.file_type."+i);
			choose_dialog.setFilterNames(filter_names);
			
			String[] filter_extensions = new String[]{"*.csv","*.txt","*.*"};
			choose_dialog.setFilterExtensions(filter_extensions);
			
			String filename = choose_dialog.open();
			// A cancelled dialog returns null, which clears the path field.
			if (filename==null) _filename.setText("");
			else _filename.setText(filename);
		}
		
		else if (e.getSource()==_dataset_existing_button) {
			// A radio change sends events to both the old and the new button; ignoring the
			// deselect gives one state change per switch.
			if (_dataset_existing_button.getSelection()==false) return; // don't care about deselect event
			// Picks the first item so the existing choice never sits with no data set selected.
			if (_dataset_existing_list.getSelectionIndex()==-1 && _dataset_existing_list.getItemCount()>0) {
				_dataset_existing_list.select(0); // don't allow a state of... existing with no selection
			}
		}
		
		else if (e.getSource()==_dataset_new_button) {
			if (_dataset_new_button.getSelection()==false) return;
		}
		
		// Reached for the browse button, the check boxes and newly selected radios.
		updateControlStates();
		fireStateChange();
	}

	/**
	 * Comma, tab, space, semicolon and pipe; SEPARATOR_DISPLAY shows tab as the two characters
	 * "\t" for the button labels.
	 */
	public static final char[] SEPARATORS = new char[]{',','\t',' ',';','|'};
	public static final String[] SEPARATOR_DISPLAY = new String[]{",","\\t"," ",";","|"};
	/**
	 * Mutable static data that stays null until the first panel is built.
	 */
	public static String[] SEPARATOR_NAMES = null; // filled on first construction

	private static final String WITH_ELIPSIS = "...";
	
	private Repository _repository;
	
	/**
	 * Read by setConfiguration and updateData only; saveData writes to its argument instead.
	 */
	private DatasetImportConfiguration _config;
	
	private Button _dataset_new_button;
	private Text _dataset_new_name;
	
	private Button _dataset_existing_button;
	private Combo _dataset_existing_list;
	
	private Text _filename;
	private Button _set_filename_choose_button;
	
	private Button[] _separator_buttons;
	private Text _custom_separators;
	
	private Button _trim_spaces_button;
	private Button _trim_quotes_button;
	private Button _first_row_names_button;
	private Button _parse_escaped_characters_button;
}
