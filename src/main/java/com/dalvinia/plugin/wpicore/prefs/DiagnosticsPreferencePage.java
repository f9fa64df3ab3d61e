/*
 * Lets the user type diagnostic flags, one per line, and turn them on or off at runtime through
 * DebugProperties. It also lets the user copy or save the diagnostic log. createContents builds a
 * text box and four buttons, and this page is the single SelectionListener for all four;
 * widgetSelected tells them apart by event source. Activate and deactivate pass the text through
 * createDiagnosticList, which drops blank and # lines, then report how many flags changed.
 * performOk stores the raw text, comments included, in the plugin's dialog settings under
 * SETTINGS_GROUP/SETTINGS, and createContents reads it back into the text box.
 */
package com.dalvinia.plugin.wpicore.prefs;

import com.webperfcenter.util.Debug;
import com.webperfcenter.util.DebugProperties;
import com.webperfcenter.util.FileAndConsoleLogger;
import com.webperfcenter.util.TextFactory;
import com.dalvinia.plugin.wpicore.WpiCore;
import com.dalvinia.swt.BorderLayout;
import com.dalvinia.swt.SizeLimitedComposite;
import com.dalvinia.swt.WPImageCache;
import com.dalvinia.util.FileUtilities;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;

import org.eclipse.jface.dialogs.MessageDialog;
import org.eclipse.swt.SWT;
import org.eclipse.swt.dnd.TextTransfer;
import org.eclipse.swt.dnd.Transfer;
import org.eclipse.swt.events.SelectionEvent;
import org.eclipse.swt.events.SelectionListener;
import org.eclipse.swt.layout.GridData;
import org.eclipse.swt.layout.GridLayout;
import org.eclipse.swt.layout.RowLayout;
import org.eclipse.swt.widgets.Button;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Control;
import org.eclipse.swt.widgets.FileDialog;
import org.eclipse.swt.widgets.Label;
import org.eclipse.swt.widgets.Text;
import org.eclipse.ui.IWorkbench;
import org.eclipse.ui.IWorkbenchPreferencePage;

/**
 * Preference page for the diagnostics preferences
 */
public class DiagnosticsPreferencePage extends org.eclipse.jface.preference.PreferencePage implements IWorkbenchPreferencePage, SelectionListener {
  /**
   * Raw multi-line flag text; performOk stores it unfiltered, and createDiagnosticList parses it
   * again on each activate or deactivate.
   */
  private Text    _diagnostic_flags;
  private Label   _message_label;
  /**
   * widgetSelected compares these four buttons by identity against the event source to pick the
   * action.
   */
  private Button  _activate_button;
  private Button  _deactivate_button;
  private Button  _copy_button;
  private Button  _save_button;
  
  /**
   * The group in persistent dialog settings where this class is saved 
   */
  public static final String SETTINGS_GROUP = "preference.DiagnosticsPreferencePage";
  
  /**
   * The persistent value in the {@link #SETTINGS_GROUP} 
   */
  public static final String SETTINGS = "settings";
  
  /**
   * The default file name of the diagnostic log
   */
  public static final String DEFAULT_FILE_NAME = "diagnostic.log";
  
  /**
   * Construct the page
   */
  public DiagnosticsPreferencePage() {
    // The flag text is kept in the plugin's dialog settings rather than in this store; see
    // performOk.
    setPreferenceStore(WpiCore.getDefault().getPreferenceStore());
    setImageDescriptor(WPImageCache.getInstance().getImageDescriptor("logo16.png"));
    // Hides the Restore Defaults and Apply buttons, so the text is stored only when OK runs
    // performOk.
    noDefaultAndApplyButton();
  }

  @Override
  public void init(IWorkbench workbench) { }

  @Override
  protected Control createContents(Composite parent) {
    Composite body = new SizeLimitedComposite(parent, SWT.NONE, 300, 500);
    GridLayout layout = new GridLayout(1, false);
    layout.verticalSpacing = 10;
    body.setLayout(layout);
    
    Label info = new Label(body, SWT.NONE);
    info.setText(TextFactory.getText("DiagnosticsPreferencePage.info.label"));
    info.setLayoutData(new GridData(GridData.HORIZONTAL_ALIGN_FILL, GridData.VERTICAL_ALIGN_FILL, false, false));
    
    _diagnostic_flags = new Text(body, SWT.BORDER | SWT.MULTI | SWT.V_SCROLL | SWT.H_SCROLL);
    GridData layout_data = new GridData();
    layout_data.grabExcessVerticalSpace = true;
    layout_data.grabExcessHorizontalSpace = true;
    layout_data.horizontalAlignment = GridData.HORIZONTAL_ALIGN_FILL;
    layout_data.verticalAlignment = GridData.VERTICAL_ALIGN_FILL;
    _diagnostic_flags.setLayoutData(new GridData(GridData.FILL_BOTH));
    // get returns null when nothing has been saved yet, and in that case the text box starts
    // empty.
    String saved_settings = WpiCore.getDefault().getSettings(SETTINGS_GROUP).get(SETTINGS);
    if (saved_settings != null) {
      _diagnostic_flags.setText(saved_settings);
	}
    
    Composite button_area = new Composite(body, SWT.NONE);
    button_area.setLayoutData(new GridData(GridData.FILL_BOTH));
    // Activate and deactivate go on the west side and save and copy on the east, so the two groups
    // sit at opposite edges of the row.
    BorderLayout button_area_layout = new BorderLayout(0, 0);
    button_area_layout.setInsets(0, 0);
    button_area.setLayout(button_area_layout);

    Composite left_button_area = new Composite(button_area, SWT.NONE);
    left_button_area.setLayoutData(BorderLayout.WEST);
    left_button_area.setLayout(new RowLayout());
    _activate_button = new Button(left_button_area, SWT.PUSH);
    _activate_button.setText(TextFactory.getText("DiagnosticsPreferencePage.button.activate"));
    _activate_button.setToolTipText(TextFactory.getText("DiagnosticsPreferencePage.button.activate.tooltip"));
    _activate_button.addSelectionListener(this);
    _deactivate_button = new Button(left_button_area, SWT.PUSH);
    _deactivate_button.setText(TextFactory.getText("DiagnosticsPreferencePage.button.deactivate"));
    _deactivate_button.setToolTipText(TextFactory.getText("DiagnosticsPreferencePage.button.deactivate.tooltip"));
    _deactivate_button.addSelectionListener(this);
    
    Composite right_button_area = new Composite(button_area, SWT.NONE);
    right_button_area.setLayoutData(BorderLayout.EAST);
    right_button_area.setLayout(new RowLayout());
    _save_button = new Button(right_button_area, SWT.PUSH);
    _save_button.setText(TextFactory.getText("DiagnosticsPreferencePage.button.save"));
    _save_button.setToolTipText(TextFactory.getText("DiagnosticsPreferencePage.button.save.tooltip"));
    _save_button.addSelectionListener(this);
    _copy_button = new Button(right_button_area, SWT.PUSH);
    _copy_button.setText(TextFactory.getText("DiagnosticsPreferencePage.button.copy"));
    _copy_button.setToolTipText(TextFactory.getText("DiagnosticsPreferencePage.button.copy.tooltip"));
    _copy_button.addSelectionListener(this);
    
    // Starts blank; widgetSelected fills it with the outcome of each activate or deactivate.
    _message_label = new Label(body, SWT.NONE);
    _message_label.setLayoutData(new GridData(GridData.FILL_BOTH));
    return body;
  }

  /**
   * Save the entered diagnostic settings
   */
  @Override
  public boolean performOk() {
	// Stores the text exactly as typed, comments and blank lines included, so the user's notes are
	// still there when the page is reopened.
	WpiCore.getDefault().getSettings(SETTINGS_GROUP).put(SETTINGS, _diagnostic_flags.getText());
	return true;
  }
  
  /**
   * Reads diagnostics lines from the {@link #_diagnostic_flags}, rejecting empty lines and lines that start with a #
   * @return
   *   list of non-comment lines
   */
  private ArrayList<String> createDiagnosticList() {
    ArrayList<String> lines;
	// If splitting the text fails, the error is logged and an empty list is returned, which
	// widgetSelected reports as nothing to do.
	try {
	  lines = FileUtilities.readTextLines(_diagnostic_flags.getText());
	} catch (IOException ex) {
      Debug.log.out("DiagnosticsPreferencePage.widgetSelected()", ex);
      return new ArrayList<String>();
	}
	ArrayList<String> diagnostics = new ArrayList<String>();
    for (String line: lines) {
      // Trimming first means an indented # line still counts as a comment and whitespace-only
      // lines are dropped; for example '  # note', '' and ' a.b ' yield just 'a.b'.
      line = line.trim();
      if (!line.startsWith("#") && line.length() != 0)
        diagnostics.add(line);
    }
    return diagnostics;
  }

  /**
   * Copy the active in-memory log to the copy buffer. 
   */
  private void copyLog() {
    Object[] data = new Object[1];
    // Puts the plugin's in-memory diagnostics log on the clipboard as plain text.
    data[0] = WpiCore.getDefault().getDiagnosticsLogs();
    Transfer[] transfers = new Transfer[1];
    transfers[0] = TextTransfer.getInstance();
    WpiCore.getDefault().getClipboard().setContents(data, transfers);
  }
  
  /**
   * Save the contents of the {@link Debug#log} to a user defined file.
   */
  private void saveLog() {
    FileDialog dialog = new FileDialog(getShell(), SWT.SAVE);
    dialog.setFileName(DEFAULT_FILE_NAME);
    String filename = dialog.open();
    // A null name means the user cancelled the dialog.
    if (filename == null)
      return;
    try {
      File log_file = new File(filename);
      File source = ((FileAndConsoleLogger)Debug.log).getLogFile();
      // If the logger has no log file behind it, an empty file is created at the chosen path;
      // createNewFile leaves any file already there untouched.
      if (source == null)
        log_file.createNewFile();
      else
        FileUtilities.copyFile(source, log_file);
    } catch (IOException e) {
      // A failure to create or copy the file is shown in an error dialog rather than thrown out of
      // the button handler.
      MessageDialog.openError(getShell(), TextFactory.getText("DiagnosticsPreferencePage.save.error"), e.getLocalizedMessage());
    }
  }

  @Override
  public void widgetDefaultSelected(SelectionEvent e) { }

  @Override
  public void widgetSelected(SelectionEvent e) {
    // Copy and save do not use the flag text, so they are handled before the text is parsed.
    if (e.getSource() == _copy_button) {
      copyLog();
      return;
    }
    if (e.getSource() == _save_button) {
      saveLog();
      return;
    }
    
    ArrayList<String> flags = createDiagnosticList();
    // An empty list, such as text holding only comments, skips DebugProperties and shows the
    // nothing-to-do message.
    if (flags.size() == 0) {
      _message_label.setText(TextFactory.getText("DiagnosticsPreferencePage.message.nothing"));
      return;
    }
    int settings_changed;
    String changed_message;
    if (e.getSource() == _activate_button) {
      settings_changed = DebugProperties.activateSettings(flags, getClass().getClassLoader());
      changed_message = TextFactory.getText("DiagnosticsPreferencePage.message.activate", new Object[] { settings_changed });
    } else {
      settings_changed = DebugProperties.deactivateSettings(flags, getClass().getClassLoader());
      changed_message = TextFactory.getText("DiagnosticsPreferencePage.message.deactivate", new Object[] { settings_changed });
    }
    // The activate and deactivate calls return how many flags they changed, and any shortfall is
    // appended as a failure count; for example, 5 flags with 3 changed adds a message reporting 2.
    if (settings_changed < flags.size())
      changed_message += " " + TextFactory.getText("DiagnosticsPreferencePage.message.failed", new Object[] { flags.size() - settings_changed });
    _message_label.setText(changed_message);    
  }
}
