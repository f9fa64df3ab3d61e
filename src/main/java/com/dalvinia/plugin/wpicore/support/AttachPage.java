/*
 * Builds the support wizard page on which the user picks what goes along with a report: check
 * boxes for logs, system information and AI interaction logs, plus one radio choice among nothing,
 * an HTTP test case, a browser test case, a load test result, a whole repository or a local file.
 * createControl lays out the widgets and then calls initFields, which fills the drop-downs from
 * every repository known to RepositoryManager and preselects any test case the SupportWizard
 * already holds. widgetSelected enables only the drop-down or file controls that belong to the
 * clicked radio. When the page is hidden, saveFields writes the choice back into the SupportWizard
 * fields and nulls the attachment fields that do not belong to it.
 */
package com.dalvinia.plugin.wpicore.support;

import com.webperfcenter.trainer.model.HTTPTestCase;
import com.webperfcenter.trainer.server.SystemFactory;
import com.webperfcenter.util.TextFactory;
import com.dalvinia.datamodel.metrics.loadtest.LoadtestResult;
import com.dalvinia.realbrowsers.model.testcase.BrowserTestcase;
import com.dalvinia.repository.Repository;
import com.dalvinia.repository.RepositoryManager;
import com.dalvinia.repository.extended.ExtendedWptRepository;
import com.dalvinia.swt.Spacer;
import com.dalvinia.swt.ValidatedText;

import java.io.File;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

import org.apache.commons.collections.ObservableList;
import org.eclipse.jface.wizard.IWizardPage;
import org.eclipse.jface.wizard.WizardPage;
import org.eclipse.swt.SWT;
import org.eclipse.swt.custom.CCombo;
import org.eclipse.swt.events.SelectionEvent;
import org.eclipse.swt.events.SelectionListener;
import org.eclipse.swt.layout.GridData;
import org.eclipse.swt.layout.GridLayout;
import org.eclipse.swt.layout.RowLayout;
import org.eclipse.swt.widgets.Button;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.FileDialog;
import org.eclipse.swt.widgets.Label;
import org.eclipse.ui.forms.widgets.Form;
import org.eclipse.ui.forms.widgets.FormToolkit;

/**
 * Allows user to choose which information to send with report. Selecting nothing
 * is perfectly legal.
 */
public class AttachPage extends WizardPage implements SelectionListener {
  private static final String NAME = "AttachPage"; //$NON-NLS-1$

  /**
   * Check boxes for the extra information; their states are copied into the wizard by saveFields.
   */
  private Button _logs;
  private Button _sysinfo;
  private Button _ailogs;
  /**
   * Radio buttons, one per attachment kind; they and _none are all children of the same body
   * composite, so SWT treats them as one radio group.
   */
  private Button _tc;
  private Button _rbtc;
  private Button _lt;
  private Button _repo;
  private Button _file;
  /**
   * Push button that opens the file chooser; it is toggled together with the name field through
   * setFileSelection.
   */
  private Button _selectFile;

  /**
   * Read-only drop-downs. Each item index of _testcases, _rb_testcases and _loadtest lines up with
   * the entry at the same index in _tcList, _rbtcList and _ltList, because initFields adds to each
   * pair in the same loop step.
   */
  private CCombo _rb_testcases;
  private CCombo _testcases;
  private CCombo _loadtest;
  private CCombo _repository;
  /**
   * Lookup keys behind the combo items, each holding a name and a repository file path that are
   * only resolved through RepositoryManager when saveFields runs.
   */
  private ArrayList<TCSelection> _tcList = new ArrayList<TCSelection>();
  private ArrayList<RBTCSelection> _rbtcList = new ArrayList<RBTCSelection>();
  private ArrayList _ltList = new ArrayList();

  /**
   * Shows just the chosen file's name; the full path stays in _attachFile, which remains null
   * until the dialog returns a non-empty path.
   */
  private ValidatedText _text;
  private File _attachFile;

  /**
   * Left and right margin, in pixels, of the composites that hold the explanatory notes, so those
   * notes sit indented under their radio rows.
   */
  private int inset = 18;
  private Button _none;

  public AttachPage() {
    super(NAME);
    setTitle(TextFactory.getText("AttachPage.mytitle")); //$NON-NLS-1$
    String description = TextFactory.getText("AttachPage.description"); //$NON-NLS-1$
    setDescription(description);
    // The page starts incomplete and only becomes complete in setVisible once it has been shown.
    setPageComplete(false);
    setMessage(TextFactory.getText("AttachPage.message"));
  }

  // create the GUI
  public void createControl(Composite parent) {
    // The cast requires this page to belong to a SupportWizard; its form toolkit and stored values
    // drive the look and the initial check states.
    SupportWizard wiz = (SupportWizard) this.getWizard();
    FormToolkit toolkit = wiz.getFormToolkit();
    toolkit.setBackground(parent.getBackground());
    Form form = toolkit.createForm(parent);
    form.setText(TextFactory.getText("AttachPage.formtext"));
    setControl(form);
    Composite body = form.getBody();
    // Three columns: a radio takes one column and its drop-down spans the other two, while the
    // file row uses one column each for radio, name field and browse button; full-width rows span
    // all three.
    GridLayout layout = new GridLayout(3, false);
    layout.marginHeight = 0;
    layout.verticalSpacing = 5;
    body.setLayout(layout);

    // The extra info row to include in the email
    Composite attachments = toolkit.createComposite(body);
    RowLayout rl = new RowLayout(SWT.HORIZONTAL);
    rl.fill = false;
    attachments.setLayout(rl);
    attachments.setLayoutData(new GridData(SWT.FILL, SWT.FILL, true, false, 3, 1));

    _logs = new Button(attachments, SWT.CHECK);
    _logs.setText(TextFactory.getText("AttachPage.logs"));
    // Logs start checked on every page build; the system-information box instead restores
    // wiz._msinfo and can only be toggled on Windows.
    _logs.setSelection(true);

    _sysinfo = new Button(attachments, SWT.CHECK);
    _sysinfo.setText(TextFactory.getText("AttachPage.sysinfo"));
    _sysinfo.setSelection(wiz._msinfo);
    _sysinfo.setEnabled(SystemFactory.getInstance().getSystem().isWindows());

    _ailogs = new Button(attachments, SWT.CHECK);
    _ailogs.setText("Include AI Assistant interaction logs");
    _ailogs.setSelection(wiz._includeAiLogs);

    // The note is a child of body, not of the check-box row, so it spans the full width below that
    // row.
    Label aiNote = new Label(body, SWT.NONE);
    aiNote.setText("Note: AI logs may contain captured web traffic data (tokens, cookies, form fields).");
    aiNote.setLayoutData(new GridData(SWT.FILL, SWT.CENTER, true, false, 3, 1));

    Spacer spacer = new Spacer(body, 10, 5);
    spacer.setLayoutData(new GridData(SWT.FILL, GridData.CENTER, true, false, 3, 1));

    Label select = new Label(body, SWT.NONE);
    select.setText(TextFactory.getText("AttachPage.select")); //$NON-NLS-1$
    select.setLayoutData(new GridData(SWT.FILL, GridData.CENTER, true, false, 3, 1));

    // section : None
    // ===========================================================================================
    _none = new Button(body, SWT.RADIO);
    _none.setText(TextFactory.getText("AttachPage.none"));
    _none.setLayoutData(new GridData(SWT.BEGINNING, GridData.CENTER, false, false, 3, 1));
    // None is the default choice; initFields may replace it when the wizard already carries a test
    // case.
    _none.setSelection(true);
    _none.addSelectionListener(this);

    // section test case
    // ===========================================================================================
    Spacer spacer2 = new Spacer(body, 10, 5);
    spacer2.setLayoutData(new GridData(SWT.FILL, GridData.CENTER, true, false, 3, 1));

    _tc = new Button(body, SWT.RADIO);
    _tc.setText(TextFactory.getText("Testcase:")); //$NON-NLS-1$
    _tc.setLayoutData(new GridData(SWT.BEGINNING, GridData.CENTER, false, false, 1, 1));
    _tc.addSelectionListener(this);

    // Read-only so only existing entries can be picked; initFields disables it until its radio is
    // chosen.
    _testcases = new CCombo(body, SWT.BORDER | SWT.READ_ONLY);
    _testcases.setLayoutData(new GridData(SWT.FILL, GridData.CENTER, true, false, 2, 1));

    // add space line between sections
    Spacer spacer2a = new Spacer(body, 10, 5);
    spacer2a.setLayoutData(new GridData(SWT.FILL, GridData.CENTER, true, false, 3, 1));

    // section browser testcase
    _rbtc = new Button(body, SWT.RADIO);
    _rbtc.setText(TextFactory.getText("Browser_Testcase:")); //$NON-NLS-1$
    _rbtc.setLayoutData(new GridData(SWT.BEGINNING, GridData.CENTER, false, false, 1, 1));
    _rbtc.addSelectionListener(this);

    _rb_testcases = new CCombo(body, SWT.BORDER | SWT.READ_ONLY);
    _rb_testcases.setLayoutData(new GridData(SWT.FILL, GridData.CENTER, true, false, 2, 1));

    // section: load test
    // ===========================================================================================
    Spacer spacer3 = new Spacer(body, 10, 5);
    spacer3.setLayoutData(new GridData(SWT.FILL, GridData.CENTER, true, false, 3, 1));

    _lt = new Button(body, SWT.RADIO);
    _lt.setText(TextFactory.getText("AttachPage.loadtest")); //$NON-NLS-1$
    _lt.setLayoutData(new GridData(SWT.BEGINNING, GridData.CENTER, false, false, 1, 1));
    _lt.addSelectionListener(this);

    _loadtest = new CCombo(body, SWT.BORDER | SWT.READ_ONLY);
    _loadtest.setLayoutData(new GridData(SWT.FILL, GridData.CENTER, true, false, 2, 1));

    // This holder composite exists only to indent the note by inset through its layout margins.
    Composite ltLabelComp = new Composite(body, SWT.NONE);
    GridLayout ltLayout = new GridLayout(1, false);
    ltLayout.marginWidth = inset;
    ltLayout.marginHeight = 0;
    ltLayout.verticalSpacing = 0;
    ltLabelComp.setLayout(ltLayout);
    ltLabelComp.setLayoutData(new GridData(SWT.FILL, GridData.CENTER, true, false, 3, 1));

    Label ltLabel = new Label(ltLabelComp, SWT.NONE);
    ltLabel.setText(TextFactory.getText("AttachPage.loadtest_additional"));

    // section Repositories
    // ===========================================================================================
    Spacer spacer4 = new Spacer(body, 10, 5);
    spacer4.setLayoutData(new GridData(SWT.FILL, GridData.CENTER, true, false, 3, 1));

    _repo = new Button(body, SWT.RADIO);
    _repo.setText(TextFactory.getText("AttachPage.repo")); //$NON-NLS-1$
    _repo.setLayoutData(new GridData(SWT.BEGINNING, GridData.CENTER, false, false, 1, 1));
    _repo.addSelectionListener(this);

    _repository = new CCombo(body, SWT.BORDER | SWT.READ_ONLY);
    _repository.setLayoutData(new GridData(SWT.FILL, GridData.CENTER, true, false, 2, 1));

    Composite repoLabelComp = new Composite(body, SWT.NONE);
    GridLayout repoLayout = new GridLayout(1, false);
    repoLayout.marginWidth = inset;
    repoLayout.marginHeight = 0;
    repoLayout.verticalSpacing = 0;
    repoLabelComp.setLayout(repoLayout);
    repoLabelComp.setLayoutData(new GridData(SWT.FILL, GridData.CENTER, true, false, 3, 1));

    Label repoLabel = new Label(repoLabelComp, SWT.NONE);
    repoLabel.setText(TextFactory.getText("AttachPage.repo_additional"));
    repoLabel.setLayoutData(new GridData(SWT.BEGINNING, GridData.CENTER, false, false));

    // File section
    // ===========================================================================================
    Spacer spacer5 = new Spacer(body, 10, 5);
    spacer5.setLayoutData(new GridData(SWT.FILL, GridData.CENTER, true, false, 3, 1));

    // section file
    _file = new Button(body, SWT.RADIO);
    _file.setText(TextFactory.getText("File:")); //$NON-NLS-1$
    _file.setLayoutData(new GridData(SWT.BEGINNING, GridData.CENTER, false, false, 1, 1));
    _file.addSelectionListener(this);

    _text = new ValidatedText(body, SWT.BORDER | SWT.READ_ONLY);
    _text.setLayoutData(new GridData(SWT.FILL, GridData.CENTER, true, false, 1, 1));

    _selectFile = new Button(body, SWT.PUSH);
    _selectFile.setText(TextFactory.getText("...")); //$NON-NLS-1$
    _selectFile.setLayoutData(new GridData(SWT.BEGINNING, GridData.CENTER, false, false, 1, 1));
    _selectFile.addSelectionListener(this);

    Composite fileLabelComp = new Composite(body, SWT.NONE);
    GridLayout fileLayout = new GridLayout(1, false);
    fileLayout.marginWidth = inset;
    fileLayout.marginHeight = 0;
    fileLayout.verticalSpacing = 0;
    fileLabelComp.setLayout(fileLayout);
    fileLabelComp.setLayoutData(new GridData(SWT.FILL, GridData.CENTER, true, false, 3, 1));

    Label fileLabel = new Label(fileLabelComp, SWT.NONE);
    fileLabel.setText(TextFactory.getText("AttachPage.file_additional"));
    fileLabel.setLayoutData(new GridData(SWT.BEGINNING, GridData.CENTER, false, false));

    // set the current values
    this.initFields();
  }

  /**
   * Showing the page marks it complete, since selecting nothing is allowed; hiding it saves the
   * current selection into the wizard.
   */
  public void setVisible(boolean visible) {
    super.setVisible(visible);
    if (visible) {
      this.setPageComplete(true);
    } else {
      this.saveFields();
    }
  }

  /**
   * Always leads to the wizard's sending page, whatever was selected.
   */
  public IWizardPage getNextPage() {
    SupportWizard wiz = (SupportWizard) this.getWizard();
    return wiz._sendingPage;
  }

  // populate all the page data from the wizard
  private void initFields() {
    // Walks each repository once, filling the repository list plus the three item lists; each
    // label gets the repository short name, so a test case Login in a repository whose short name
    // is demo appears as Login (demo).
    RepositoryManager rm = RepositoryManager.getInstance();
    ObservableList repoList = rm.getRepositoryList();
    if (repoList != null && !repoList.isEmpty()) {
      // Iteration holds the list's monitor so that code which also synchronizes on the list cannot
      // change it mid-walk.
      synchronized (repoList) {
        Iterator repoIter = repoList.iterator();
        while (repoIter.hasNext()) {
          Repository repo = (Repository) repoIter.next();
          String repoName = repo.getFilePath();
          // Extended repositories still contribute their test cases and results; they are only
          // left out of the repository drop-down.
          if (!(repo instanceof ExtendedWptRepository)) {
            _repository.add(repoName);
          }
          String shortName = repo.getShortName();
          // TESTCASES
          // ================================================================================================
          List<HTTPTestCase> tclist = repo.getTestcaseList();
          Iterator iterator = tclist.iterator();
          while (iterator.hasNext()) {
            HTTPTestCase testcase = (HTTPTestCase) iterator.next();
            _testcases.add(testcase.getName() + " (" + shortName + ")");
            // The selection stores names, not objects, and keys the repository by its file path,
            // the same string later passed to RepositoryManager.getRepository.
            _tcList.add(new TCSelection(testcase.getName(), repoName));
          }

          // BROWSER TESTCASES
          // ================================================================================================
          List<? extends BrowserTestcase> rb_tclist = repo.getBrowserTestcaseList();
          iterator = rb_tclist.iterator();
          while (iterator.hasNext()) {
            BrowserTestcase testcase = (BrowserTestcase) iterator.next();
            _rb_testcases.add(testcase.getName() + " (" + shortName + ")");
            _rbtcList.add(new RBTCSelection(testcase.getName(), repoName));
          }

          // LOAD TESTS
          // ================================================================================================
          List ltlist = repo.getTestResultList();
          iterator = ltlist.iterator();
          while (iterator.hasNext()) {
            LoadtestResult result = (LoadtestResult) iterator.next();
            _loadtest.add(result.getName() + " (" + shortName + ")");
            _ltList.add(new LTSelection(result.getName(), repoName));
          }
        }
      }
    }
    // All drop-downs start disabled; the preselection below re-enables only the one it picks.
    _testcases.setEnabled(false);
    _rb_testcases.setEnabled(false);
    _loadtest.setEnabled(false);
    _repository.setEnabled(false);

    // set the testcase, if present
    if (((SupportWizard) this.getWizard())._testcase != null) {
      // Matches by reference: getTestCase looks the case up again in its repository, and the entry
      // counts only if that lookup returns the very object the wizard holds. Because index i of
      // _tcList is item i of the combo, the match can be selected directly.
      int index = -1;
      for (int i = 0; i < _tcList.size(); i++) {
        TCSelection selection = _tcList.get(i);
        if (selection.getTestCase() == ((SupportWizard) this.getWizard())._testcase) {
          index = i;
          break;
        }
      }
      if (index >= 0) {
        _testcases.select(index);
        _testcases.setEnabled(true);
        _none.setSelection(false);
        _tc.setSelection(true);
      }
    }
    // Gives the combo a default item so that choosing its radio later yields a valid index in
    // saveFields.
    if (_testcases.getItemCount() > 0 && _testcases.getSelectionIndex() == -1) {
      _testcases.select(0);
    }

    // set the browser testcase, if present
    if (((SupportWizard) this.getWizard())._rb_testcase != null) {
      // Same reference match as for HTTP test cases, against the browser test case the wizard
      // holds.
      int index = -1;
      for (int i = 0; i < _rbtcList.size(); i++) {
        RBTCSelection selection = _rbtcList.get(i);
        if (selection.getTestCase() == ((SupportWizard) this.getWizard())._rb_testcase) {
          index = i;
          break;
        }
      }
      if (index >= 0) {
        _rb_testcases.select(index);
        _rb_testcases.setEnabled(true);
        _none.setSelection(false);
        _rbtc.setSelection(true);
      }
    }
    if (_rb_testcases.getItemCount() > 0 && _rb_testcases.getSelectionIndex() == -1) {
      _rb_testcases.select(0);
    }

    // select the first item
    if (_loadtest.getItemCount() > 0) {
      _loadtest.select(0);
    }
    // The repository radio is disabled when no plain repository exists, since its drop-down would
    // be empty.
    _repo.setEnabled(_repository.getItemCount() > 0);
    if (_repository.getItemCount() > 0) {
      _repository.select(0);
    }
    // The file controls stay disabled until the file radio or the browse button is used.
    this.setFileSelection(false);
  }

  // save all the page data to the wizard
  private void saveFields() {
    // Check boxes are saved unconditionally; the attachment part below takes the first selected
    // radio in the order test case, browser test case, load test, repository, file, none.
    SupportWizard wiz = (SupportWizard) this.getWizard();
    wiz._includeLogs = _logs.getSelection();
    wiz._msinfo = _sysinfo.getSelection();
    wiz._includeAiLogs = _ailogs.getSelection();

    // Set when the chosen radio has no usable drop-down selection or its repository can no longer
    // be found.
    boolean error = false;

    // testcase
    if (_tc.getSelection()) {
      // Attaching a test case also records its repository, while the other attachment fields are
      // cleared.
      int idx = this.getComboIndex(_testcases);
      if (idx >= 0) {
        TCSelection sel = _tcList.get(idx);
        wiz._testcase = sel.getTestCase();
        wiz._rb_testcase = null;
        wiz._results = null;
        wiz._repository = sel.getRepository();
        wiz._file = null;
      } else {
        error = true;
      }
    }
    // browser testcase
    else if (_rbtc.getSelection()) {
        int idx = this.getComboIndex(_rb_testcases);
        if (idx >= 0) {
          RBTCSelection sel = _rbtcList.get(idx);
          wiz._rb_testcase = sel.getTestCase();
          wiz._testcase = null;
          wiz._results = null;
          wiz._repository = sel.getRepository();
          wiz._file = null;
        } else {
          error = true;
        }
    }
    // load test result
    else if (_lt.getSelection()) {
      int idx = this.getComboIndex(_loadtest);
      if (idx >= 0) {
        // The cast is needed because _ltList is untyped; initFields only adds LTSelection objects
        // to it.
        LTSelection sel = (LTSelection) _ltList.get(idx);
        wiz._results = sel.getTest();
        wiz._testcase = null;
        wiz._rb_testcase = null;
        wiz._repository = sel.getRepository();
        wiz._file = null;
      } else {
        error = true;
      }
    }
    // repository
    else if (_repo.getSelection()) {
      int idx = this.getComboIndex(_repository);
      if (idx >= 0) {
        // The combo item is the repository's file path, so it is looked up by that string; a
        // repository that no longer resolves yields null and counts as an error.
        String repoName = _repository.getItem(idx);
        Repository repo = RepositoryManager.getInstance().getRepository(repoName);
        if (repo != null) {
          wiz._repository = repo;
          wiz._rb_testcase = null;
          wiz._results = null;
          wiz._testcase = null;
          wiz._file = null;
        } else {
          error = true;
        }
      } else {
        error = true;
      }
    }
    // file
    else if (_file.getSelection()) {
      // Passes whatever file the browse dialog last set, which is null if none was chosen.
      wiz._file = _attachFile;
      wiz._rb_testcase = null;
      wiz._results = null;
      wiz._testcase = null;
      wiz._repository = null;
    }
    // none: nothing is attached, whatever the wizard was opened with or the page held before
    else if (_none.getSelection()) {
      wiz._file = null;
      wiz._rb_testcase = null;
      wiz._results = null;
      wiz._testcase = null;
      wiz._repository = null;
    }
    // safety in case of errors
    if (error) {
      wiz._success = false;
      wiz._rb_testcase = null;
      wiz._results = null;
      wiz._testcase = null;
      wiz._repository = null;
      wiz._file = null;
    }
  }

  // get the valid selection index, or -1 to indicate error
  private int getComboIndex(CCombo combo) {
    // Returns idx only when 0 <= idx < item count: an empty combo, or one with no selection where
    // getSelectionIndex gives -1, yields -1, and so does an index at or past the count.
    int idx = combo.getSelectionIndex();
    if (!(combo.getItemCount() <= 0 || idx < 0 || idx >= combo.getItemCount())) {
      return idx;
    } else {
      return -1;
    }
  }

  // disable the drop down list and file selection
  private void disableAll() {
    // Called before each selection event is handled, so only the controls of the newly clicked
    // widget end up enabled.
    _loadtest.setEnabled(false);
    _repository.setEnabled(false);
    _testcases.setEnabled(false);
    _rb_testcases.setEnabled(false);
    this.setFileSelection(false);
  }

  public void widgetSelected(SelectionEvent e) {
    // Every event first disables all dependent controls, so the None radio simply leaves them all
    // off.
    this.disableAll();
    if (e.getSource() == _tc) {
      _testcases.setEnabled(true);
    } else if (e.getSource() == _rbtc) {
      _rb_testcases.setEnabled(true);
    } else if (e.getSource() == _lt) {
      _loadtest.setEnabled(true);
    } else if (e.getSource() == _repo) {
      _repository.setEnabled(true);
    } else if (e.getSource() == _file) {
      this.setFileSelection(true);
    } else if (e.getSource() == _selectFile) {
      // Browsing also enables the file controls, but it does not select the file radio, so
      // saveFields uses the file only if that radio is on.
      this.setFileSelection(true);
      FileDialog dialog = new FileDialog(this.getShell(), SWT.OPEN);
      dialog.setText(TextFactory.getText("AttachPage.dialog"));
      String[] filterExtensions = {"*.*"};
      dialog.setFilterExtensions(filterExtensions);
      // open returns null when the dialog is cancelled, leaving any earlier file and name in
      // place.
      String selectedFile = dialog.open();
      if (selectedFile != null && !selectedFile.equals("")) {
        _attachFile = new File(selectedFile);
        _text.setText(_attachFile.getName());
      }
    }
  }

  /**
   * Name field and browse button are always toggled together.
   */
  private void setFileSelection(boolean enabled) {
    _selectFile.setEnabled(enabled);
    _text.setEnabled(enabled);
  }

  /**
   * Default selection, such as pressing Enter, needs no handling on this page.
   */
  public void widgetDefaultSelected(SelectionEvent e) {}

  /**
   * Each getter asks RepositoryManager afresh, so nothing is cached between calls and the result
   * reflects the repository's current contents.
   */
  private class TCSelection {
    private String _testcase;
    private String _repository;

    public TCSelection(String tc, String repo) {
      _testcase = tc;
      _repository = repo;
    }

    public HTTPTestCase getTestCase() {
      RepositoryManager rm = RepositoryManager.getInstance();
      Repository repo = rm.getRepository(_repository);
      return repo.getTestCase(_testcase);
    }

    public Repository getRepository() {
      RepositoryManager rm = RepositoryManager.getInstance();
      return rm.getRepository(_repository);
    }
  }

  /**
   * Same scheme as TCSelection, but resolves a browser test case by name.
   */
  private class RBTCSelection {
    private String _testcase_name;
    private String _repository;

    public RBTCSelection(String name, String repo) {
      _testcase_name = name;
      _repository = repo;
    }

    public BrowserTestcase getTestCase() {
      RepositoryManager rm = RepositoryManager.getInstance();
      Repository repo = rm.getRepository(_repository);
      return repo.getBrowserTestcase(_testcase_name);
    }

    public Repository getRepository() {
      RepositoryManager rm = RepositoryManager.getInstance();
      return rm.getRepository(_repository);
    }
  }

  /**
   * Same scheme for a load test result, found by its name in the repository.
   */
  private class LTSelection {
    private String _name;
    private String _repository;

    public LTSelection(String name, String repo) {
      _name = name;
      _repository = repo;
    }

    public LoadtestResult getTest() {
      RepositoryManager rm = RepositoryManager.getInstance();
      Repository repo = rm.getRepository(_repository);
      return repo.getTestResult(_name);
    }

    public Repository getRepository() {
      RepositoryManager rm = RepositoryManager.getInstance();
      return rm.getRepository(_repository);
    }
  }
}
