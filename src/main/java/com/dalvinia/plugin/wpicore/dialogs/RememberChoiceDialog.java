package com.dalvinia.plugin.wpicore.dialogs;

import com.webperfcenter.util.TextFactory;
import com.dalvinia.plugin.wpicore.WpiCore;
import com.dalvinia.swt.Spacer;

import org.eclipse.jface.dialogs.IDialogConstants;
import org.eclipse.jface.dialogs.IDialogSettings;
import org.eclipse.jface.dialogs.IMessageProvider;
import org.eclipse.jface.window.Window;
import org.eclipse.swt.SWT;
import org.eclipse.swt.layout.GridData;
import org.eclipse.swt.layout.GridLayout;
import org.eclipse.swt.widgets.Button;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Control;
import org.eclipse.swt.widgets.Label;
import org.eclipse.swt.widgets.Shell;

/**
 * A base class for dialogs that ask the yes/no type question with
 * an option to "Remember choice". Useful for suppressing prompts
 * once the user used them and knows what to expect.
 *
 */
public abstract class RememberChoiceDialog extends WpiTitleAreaDialog {
    
  /**
   * The remembered choice is read only once, here in the constructor. getSettingsKey must already
   * return the right key during super construction.
   */
  public RememberChoiceDialog(Shell s, String settings_key) {
    super(s, settings_key);
    checkRememberProperty();
  }
  
  protected Control createDialogAreaControl(Composite parent) {
    Composite body = new Composite(parent, SWT.NONE);
    GridLayout gl = new GridLayout(1, true); 
    body.setLayout(gl); 
    Label l = new Label(body, SWT.WRAP);
    l.setText(getDetailedMessage());
    GridData gd = new GridData(GridData.FILL, GridData.FILL, true, false);
    int horizontal_indent = 10;
    gd.horizontalIndent = horizontal_indent;
    gd.verticalIndent = 10;
    gd.widthHint = getDetailMessageWidth();
    l.setLayoutData(gd);
    addAdditionalControls(body, horizontal_indent);
    
    Spacer space = new Spacer(body,1, 1);
    space.setLayoutData(new GridData(GridData.CENTER, GridData.CENTER, false,true));
    
    Label line = new Label(body, SWT.HORIZONTAL | SWT.SEPARATOR);
    line.setLayoutData(new GridData(GridData.FILL, GridData.FILL, true, true));

    return body;
  }
    
  protected String getDetailedMessage() {
    return getTextSubkey("detail");
  }
  
  protected int getDetailMessageWidth() {
    // -1 is SWT.DEFAULT, so the label keeps its natural width.
    return -1; // keep label's default
  }

  protected Control createButtonBar(Composite parent) {
    Composite body = new Composite(parent, SWT.NONE);
    body.setLayoutData(new GridData(GridData.FILL, GridData.END, false, false));
    GridLayout gl = new GridLayout(2, false); 
    gl.marginBottom=gl.marginTop=gl.marginRight=gl.marginLeft = 0;
    body.setLayout(gl); 
    
    // _remember exists only after the button bar is built. okPressed and cancelPressed read it, so
    // they assume the dialog was actually shown.
    _remember = new Button(body, SWT.CHECK);
    _remember.setLayoutData(new GridData(GridData.BEGINNING, GridData.CENTER, true, false));

    _remember.setText(getRememberPrompt());
    // The standard button row goes into the second grid column, to the right of the checkbox.
    Control button_area = super.createButtonBar(body);
    button_area.setLayoutData(new GridData(GridData.FILL, GridData.CENTER, false, false));

    return body;
  }

  protected void createButtonsForButtonBar(Composite parent) {
    if (isYesNo()) {
      createButton(parent, IDialogConstants.YES_ID, IDialogConstants.YES_LABEL);
      createButton(parent, IDialogConstants.NO_ID, IDialogConstants.NO_LABEL);
    } else {
      super.createButtonsForButtonBar(parent);
    }
  }

  protected void createButton(Composite parent, int id, String label) {
    // Exactly one button is the default: NO in yes/no mode and OK otherwise.
    boolean default_button = (id == getDefaultButtonId());
    createButton(parent, id, label, default_button);
  }

  protected void addAdditionalControls(Composite parent, int horizontal_indent) {};

  protected int getDefaultMessageType() {
    return IMessageProvider.WARNING;
  }

  public int open() {
    // When a choice is remembered the dialog is never shown. The action runs directly and the
    // matching return code is returned.
    if (!isActionRemembered()) {
      return super.open();
    } else {
      // Any remembered value other than ACTION_OK, including unknown values, takes the cancel
      // path.
      if (getRememberedAction(_remembered_action) == ACTION_OK) {
        performOkAction();
        close();
        return Window.OK;
      } else {
        performCancelAction();
        close();
        return Window.CANCEL;
      }
    }
  }


  protected String getRememberPrompt() {
    return TextFactory.getText("RememberChoiceDialog.remember");
  }

  protected void okPressed() {
    int action = ACTION_OK;
    
    // The choice is stored before performOkAction runs, so it stays remembered even if that action
    // throws.
    if (isRememberSelected()) {
      rememberAction(action);
    }
    // super.okPressed closes the dialog first, and performOkAction then runs after the close.
    super.okPressed();
    performOkAction();
  }

  protected void cancelPressed() {
    // Subclasses can forbid remembering Cancel by overriding isRememberCancelAllowed.
    if (isRememberSelected() && isRememberCancelAllowed()) {
      rememberAction(ACTION_CANCEL);
    }
    super.cancelPressed();
  }

  protected void handleDialogCancelled() {
    performCancelAction();
  }

  protected void buttonPressed(int buttonId) {
    if (buttonId == IDialogConstants.YES_ID) {
      okPressed();
    } else if (buttonId == IDialogConstants.NO_ID) {
      cancelPressed();
    }
    super.buttonPressed(buttonId);
  }

  protected boolean isYesNo() {
    return false;
  }
  
  protected  int getDefaultButtonId() {
    return isYesNo() ? IDialogConstants.NO_ID : IDialogConstants.OK_ID;
  }

  protected boolean  isRememberCancelAllowed() {
    return true;
  }

  abstract protected void performOkAction();
  protected void performCancelAction() {};

// ======= private stuff =========

  /**
   * Indicates if the remembered action should be
   * executed by default, ignoring the dialog.
   */
  private boolean _is_action_remembered = false;

  /**
   * Indicates the action chosen before.
   */ 
  private int _remembered_action = -1;

  private Button _remember;

  /**
   * These values are persisted in dialog settings. Changing them would misread choices that were
   * saved earlier.
   */
  protected static final int ACTION_OK = 1;
  protected static final int ACTION_CANCEL = 2;
  public static final String SETTINGS_SECTION = "RememberChoiceDialog";
  public static final String REMEMBERED_PREFIX = "Remembered";

  private boolean isRememberSelected() {
    return _remember.getSelection();
  }

  public boolean isActionRemembered() {
    return _is_action_remembered;
  }

  /**
   * By default, returns the previously remembered action as-is.
   * May be overriden to return a different action based on the
   * remembered action specified. Useful if your dialog has more
   * OK buttons than just Yes/No, e.g. "Yes and close." 
   */
  protected int getRememberedAction(int remembered_action) {
    return remembered_action;
  }

  private void checkRememberProperty() {
    IDialogSettings settings = WpiCore.getDefault().getSettings(SETTINGS_SECTION);
    try {                           
      // A missing or non-numeric value raises NumberFormatException, which means nothing is
      // remembered.
      _remembered_action = settings.getInt(getSettingsKey());
      _is_action_remembered = true;
    } catch (NumberFormatException ex) {
      _is_action_remembered = false;
    }
  }
  
  /**
   * This one is here to accomodate for special cases when dialogs 
   * have more buttons than Yes/No. It derives from OK or Cancel 
   * action to store for the given dialog.
   * By default, returns the action passed, as-is.
   * Depending on the action pressed, the appropriate action 
   * will be remembered by rememberAction() method.
   */
  protected int getActionToRemember(int action) {
    return action;
  }

  private void rememberAction(int action) {
    rememberAction(getSettingsKey(), getActionToRemember(action), getDialogDescription());
  }

  public static void rememberAction(String settingskey, int action, String description) {
    IDialogSettings settings = WpiCore.getDefault().getSettings(SETTINGS_SECTION);
    settings.put(settingskey, action);
    int index = 0;
    // This takes the first free RememberedN slot. For example, with Remembered0 and Remembered1
    // present it writes Remembered2. A gap is reused, and remembering the same key again adds
    // another entry.
    while (settings.get(REMEMBERED_PREFIX+index) != null) {
      index++;
    }
    // Each entry is stored as "settingskey|description".
    settings.put(REMEMBERED_PREFIX+index, settingskey + "|" + description);
  }

  public static Integer getRememberedAction(String settingskey) {
    IDialogSettings settings = WpiCore.getDefault().getSettings(SETTINGS_SECTION);
    try {                           
      // Returns null rather than 0 when nothing is remembered for the key.
      return settings.getInt(settingskey);
    } catch (NumberFormatException ex) {
    }
    return null;
  }

  protected String getDialogDescription() {
    return getTextSubkey("description");
  }
}
