/*
 * Builds the first support wizard page, where the user types a required summary and an optional
 * free-text description, both prefilled from SupportWizard. Each edit of the summary reruns
 * validateFields, which keeps the page complete only while the summary is non-empty, and
 * getNextPage returns the attach page only then. Showing the page links the attach page back to
 * it; hiding it copies both texts into the wizard and its dialog settings and resets the support
 * form to the default.
 */
package com.dalvinia.plugin.wpicore.support;

import com.webperfcenter.util.TextFactory;
import com.dalvinia.swt.ValidatedText;

import org.eclipse.jface.dialogs.IDialogSettings;
import org.eclipse.jface.wizard.IWizardPage;
import org.eclipse.jface.wizard.WizardPage;
import org.eclipse.swt.SWT;
import org.eclipse.swt.events.ModifyEvent;
import org.eclipse.swt.events.ModifyListener;
import org.eclipse.swt.layout.GridData;
import org.eclipse.swt.layout.GridLayout;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Label;
import org.eclipse.swt.widgets.Text;
import org.eclipse.ui.internal.Workbench;

/**
 * First page of the support wizard. Prompts for the summary and description of the request.
 */
public class NewRequestPage extends WizardPage implements ModifyListener {
  public static final String NAME = "newRequestPage"; //$NON-NLS-1$

  private ValidatedText _title;
  private Text _desc;

  public NewRequestPage() {
    super(NAME);
    setTitle(TextFactory.getText("NewRequestPage.mytitle")); //$NON-NLS-1$
    String description = TextFactory.getText("NewRequestPage.description"); //$NON-NLS-1$
    setDescription(description);
    // Stays incomplete until validateFields sees a non-empty summary.
    setPageComplete(false);
    setMessage(TextFactory.getText("NewRequestPage.message"));
  }

  // creates the GUI
  public void createControl(Composite parent) {
    SupportWizard wiz = (SupportWizard) this.getWizard();
    Composite body = new Composite(parent, SWT.NONE);

    GridLayout layout = new GridLayout(2, false);
    layout.verticalSpacing = 10;
    body.setLayout(layout);
    body.setLayoutData(new GridData(SWT.FILL, SWT.FILL, true, true));
    // Registers the wizard's help context on the page body.
    Workbench.getInstance().getHelpSystem().setHelp(body, wiz.getHelpContext());
    setControl(body);

    Label titleLabel = new Label(body, SWT.NONE);
    titleLabel.setText(TextFactory.getText("Summary:")); //$NON-NLS-1$
    titleLabel.setLayoutData(new GridData(SWT.BEGINNING, GridData.CENTER, false, false, 1, 1));

    // summary
    _title = new ValidatedText(body, SWT.BORDER);
    _title.setLayoutData(new GridData(SWT.FILL, GridData.CENTER, true, false, 1, 1));
    _title.setText(wiz._title);
    _title.setPreferredWidth(60);
    // The listener is added after the initial setText, so prefilling does not trigger validation;
    // setVisible validates instead.
    _title.addModifyListener(this);

    // description
    Label descLabel = new Label(body, SWT.NONE);
    descLabel.setText(TextFactory.getText("NewRequestPage.field_desc")); //$NON-NLS-1$
    descLabel.setLayoutData(new GridData(SWT.FILL, GridData.CENTER, true, false, 2, 1));

    _desc = new Text(body, SWT.MULTI | SWT.H_SCROLL | SWT.V_SCROLL | SWT.WRAP | SWT.BORDER);
    GridData gd = new GridData(SWT.FILL, SWT.FILL, true, true, 2, 1);
    gd.heightHint = 200;
    gd.widthHint = 400;
    _desc.setLayoutData(gd);
    _desc.setText(wiz._desc);
  }

  public void setVisible(boolean visible) {
    super.setVisible(visible);
    if (visible) {
      // set the previous page on the next page
      SupportWizard wiz = (SupportWizard) this.getWizard();
      // Makes Back on the attach page return here.
      wiz._attachPage.setPreviousPage(this);
      // put an error message up if no title
      if (_title.getText().length() == 0) {
        setErrorMessage(TextFactory.getText("NewRequestPage.invalid_title")); //$NON-NLS-1$
      }
      this.validateFields();
      // Focus goes to the summary so typing can start at once.
      _title.forceFocus();
    } else {
      // save when leaving the page
      this.saveFields();
    }
  }

  // save the page information into the wizard
  private void saveFields() {
    SupportWizard wiz = (SupportWizard) this.getWizard();
    // Stores both texts in the dialog settings under support_title and support_desc, writing an
    // empty string when a field is blank or null.
    IDialogSettings settings = wiz.getSettings();
    String txt;
    txt = _title.getText();
    if (txt != null && txt.length() > 0) {
      settings.put("support_title", txt);
      wiz._title = txt;
    } else {
      settings.put("support_title", "");
      wiz._title = "";
    }
    txt = _desc.getText();
    if (txt != null && txt.length() > 0) {
      settings.put("support_desc", txt);
      wiz._desc = txt;
    } else {
      settings.put("support_desc", "");
      wiz._desc = "";
    }
    // Resets the wizard's support form to the default every time the page is left.
    wiz.setSupportForm(SupportWizard.getDefaultForm());
  }

  public IWizardPage getNextPage() {
    // Returning null while the summary is empty keeps JFace from offering Next, because WizardPage
    // only allows flipping when getNextPage is non-null.
    if (this.isPageComplete()) {
      SupportWizard wiz = (SupportWizard) this.getWizard();
      return wiz._attachPage;
    }
    return null;
  }

  public IWizardPage getPreviousPage() {
    SupportWizard wiz = (SupportWizard) this.getWizard();
    // Back leads to the form page held in wiz._form.
    return wiz._form;
  }

  public void modifyText(ModifyEvent e) {
    this.validateFields();
  }

  /** Checks to make sure title is not empty */
  private void validateFields() {
    // Whitespace counts as text, so a summary of only spaces still completes the page.
    String txt = _title.getText();
    if (txt == null || txt.length() <= 0) {
      this.setErrorMessage(TextFactory.getText("NewRequestPage.invalid_title")); //$NON-NLS-1$
      this.setPageComplete(false);
    } else {
      setErrorMessage(null);
      this.setPageComplete(true);
    }
  }
}
