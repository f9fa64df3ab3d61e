/*
 * Builds the dialog that creates or edits a page-refresh processor for one recorded transaction.
 * At construction it reads regular expressions from a config file and keeps, as the default
 * extractor, the first one that pulls an integer delay out of the transaction, falling back to a
 * built-in META refresh pattern. The dialog area lets the user keep that default or switch to a
 * custom extractor edited in a nested extractor dialog, and pick result units and two download
 * options. After the default is chosen or a custom extractor is accepted, that extractor is re-run
 * against the transaction to update the prompt. createActor reads widget states, so it depends on
 * createDialogAreaControl having run first.
 */
package com.dalvinia.plugin.wpicore.view.actors;

import com.webperfcenter.trainer.model.SystemProperties;
import com.webperfcenter.util.Debug;
import com.webperfcenter.util.TextFactory;
import com.dalvinia.net.encoding.IVariableDecoder;
import com.dalvinia.net.http.HttpTransaction;
import com.dalvinia.net.http.UserState;
import com.dalvinia.net.http.extractor.EditableHttpExtractor;
import com.dalvinia.net.http.extractor.HttpExtractor;
import com.dalvinia.net.http.extractor.HttpMessageFilters;
import com.dalvinia.net.http.extractor.RegExExtractor;
import com.dalvinia.net.http.processor.PageRefreshProcessor;
import com.dalvinia.net.http.processor.TransactionProcessor;
import com.dalvinia.plugin.wpicore.widgets.duration.UnitSelector;
import com.dalvinia.repository.Repository;
import com.dalvinia.swt.events.ControlEnableSynchronizer;
import com.dalvinia.util.Duration.Unit;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileReader;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.EnumSet;
import java.util.List;
import java.util.regex.Pattern;

import org.eclipse.jface.dialogs.IMessageProvider;
import org.eclipse.jface.window.Window;
import org.eclipse.swt.SWT;
import org.eclipse.swt.events.SelectionEvent;
import org.eclipse.swt.events.SelectionListener;
import org.eclipse.swt.widgets.Button;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Control;
import org.eclipse.swt.widgets.Label;
import org.eclipse.swt.widgets.Shell;
import org.eclipse.ui.PlatformUI;
import org.eclipse.ui.forms.widgets.TableWrapData;
import org.eclipse.ui.forms.widgets.TableWrapLayout;
import org.eclipse.ui.help.IWorkbenchHelpSystem;

/** UI for creating a new PageRefreshProcessor.
 * 
 * <p>When the UI is opened, it generates a default extractor for grabbing the
 * refresh delay information. The user therefore does not need to take any
 * further action to add the processor, although they have the option to
 * tweak the extractor when necessary.</p>
 */
public class PageRefreshProcessorCreationDialog extends ActorCreationDialog<TransactionProcessor> implements SelectionListener
{
  /**
   * Null until an existing processor supplies one or the nested dialog returns one; it is kept
   * when the user switches back to the default, so reselecting custom reuses it.
   */
  private EditableHttpExtractor _custom_extractor = null;
  private HttpTransaction _txn;
  private UnitSelector _unit_measurement;
  /**
   * Variable name under which both the config-file and fallback patterns store their first capture
   * group; testExtractor reads the delay back from it.
   */
  public static String DEFAULT_VAR_NAME = "#page-refresh";
  private Button _default_config_button, _custom_config_button, _configure_button;
  private Button _continue_download_button, _redownload_button;
  private Label _prompt_label;
  /**
   * Built once in the constructor and never replaced, so the config file is read only once per
   * dialog.
   */
  private RegExExtractor _default_extractor;
  private Composite _parent;
  /**
   * Null when creating a new processor; otherwise it supplies the initial extractor, result unit
   * and checkbox states.
   */
  private final PageRefreshProcessor _existing_processor;

  private static final String CONFIG_FILE_NAME = "PageRefreshExpressions.txt";
  private static final String HELP_CONTEXT_ID = "com.dalvinia.analyzer.help.actor_page_processor";
  private static final String CONTINUEDL_HELP_CONTEXT_ID = "com.dalvinia.analyzer.help.actor_page_processor_continuedl";
  private static final String RELOAD_HELP_CONTEXT_ID = "com.dalvinia.analyzer.help.actor_page_processor_reload";

  public PageRefreshProcessorCreationDialog(Shell parentShell, HttpTransaction txn, Repository repo, PageRefreshProcessor existing_processor)
  {
    super(parentShell, "c.w.p.w.v.a.PageRefreshProcessorCreationDialog2", repo);
    _txn = txn;
    _default_extractor = createDefaultExtractor(txn);
    // Editing starts from the processor's own extractor, which also makes the custom radio button
    // start selected.
    if (existing_processor != null)
      _custom_extractor = existing_processor.getExtractor();
    _existing_processor = existing_processor;
    this.setHelpAvailable(true);
  }

  private static RegExExtractor createDefaultExtractor(HttpTransaction txn)
  {
    // Capture parameters are positional: the null entry leaves group 0 (the whole match)
    // unassigned and the second stores group 1 in DEFAULT_VAR_NAME, so every expression must put
    // the delay digits in its first group.
    List<RegExExtractor.CaptureParameter> params = new ArrayList<RegExExtractor.CaptureParameter>();
    params.add(null);
    params.add(new RegExExtractor.CaptureParameter(DEFAULT_VAR_NAME));
    BufferedReader reader = null;
    RegExExtractor default_extractor = null;

    // go through the expressions we know about. The first one to match (if any) will be the one we recommend to the user
    try {
      // A missing or unreadable file throws into the catch below, which leaves default_extractor
      // null and selects the fallback pattern.
      File config_file = new File(SystemProperties.getConfigFile(CONFIG_FILE_NAME));
      reader = new BufferedReader(new FileReader(config_file));
      String expression;
      // Each line is one whole regular expression; an invalid one makes Pattern.compile throw,
      // which ends the scan and keeps whatever was chosen so far.
      while ((expression = reader.readLine()) != null) {
        RegExExtractor extractor =
          new RegExExtractor(
              Pattern.compile(expression),
              Collections.<List<?>>singletonList(params),
              IVariableDecoder.NULL_DECODER,
              HttpMessageFilters.CONTENT,
              null);
        boolean success = testExtractor(txn, extractor) != null;
        // The first expression is kept as a provisional choice, so a non-matching config still
        // wins over the fallback; e.g. with three lines where only the second yields a number, the
        // second is returned, and if none do, the first is.
        if (success || default_extractor == null)
          default_extractor = extractor;
        if (success)
          break;
      }
      reader.close();
    } catch (Exception e) {
      Debug.log.out("PageRefreshProcessorCreationDialog.init()", e);
    } finally {
      if (reader != null) try {
        reader.close();
      } catch (IOException e) {}
    }

    // failing in all of the above, fall back --- won't have issues with invalid regular expressions.
    if (default_extractor == null)
      default_extractor =
        new RegExExtractor(
            Pattern.compile("(?i)<META HTTP-EQUIV=\"REFRESH\" CONTENT=\"(\\d*)\"/>"),
            Collections.<List<?>>singletonList(params),
            IVariableDecoder.NULL_DECODER,
            HttpMessageFilters.CONTENT,
            null);
    return default_extractor;
  }

  private EditableHttpExtractor getConfiguredExtractor()
  {
    // Custom is used only when one exists and its radio button is selected, so this needs the
    // buttons to have been created.
    if (_custom_extractor != null && _custom_config_button.getSelection())
      return _custom_extractor;
    else
      return _default_extractor;
  }

  
  /* (non-Javadoc)
   * @see com.dalvinia.plugin.wpicore.view.actors.ActorCreationDialog#createActor()
   */
  @Override
  protected TransactionProcessor createActor()
  {
    // Seconds is used whenever the unit control is disabled, whatever unit it displays.
    Unit units = Unit.SECONDS;
    if (_unit_measurement.getControl().isEnabled())
      units = _unit_measurement.getSelection();
    return new PageRefreshProcessor(getConfiguredExtractor(), units, _continue_download_button.getSelection(), _redownload_button.getSelection());
  }

  /* (non-Javadoc)
   * @see org.eclipse.jface.window.Window#createContents(org.eclipse.swt.widgets.Composite)
   */
  @Override
  protected Control createContents(Composite parent)
  {
    Control c = super.createContents(parent);
    // OK is enabled from the start because a default extractor always exists, even when it found
    // no delay.
    this.setOkStatus(true);
    return c;
  }

  /* (non-Javadoc)
   * @see com.dalvinia.plugin.wpicore.view.actors.ActorCreationDialog#createDialogAreaControl(org.eclipse.swt.widgets.Composite)
   */
  @Override
  protected Control createDialogAreaControl(Composite parent)
  {
    IWorkbenchHelpSystem helpsystem = PlatformUI.getWorkbench().getHelpSystem();
    Composite body = new Composite(parent, SWT.NONE);
    helpsystem.setHelp(body, HELP_CONTEXT_ID);
    TableWrapLayout layout = new TableWrapLayout();
    layout.numColumns = 2;
    body.setLayout(layout);
    // Remembered so testExtractor can relayout the body after the prompt text changes length.
    _parent = body;

    // The text is filled in by testExtractor at the end of this method; the label spans both
    // columns and is capped at 350 pixels so long messages wrap.
    _prompt_label = new Label(body, SWT.WRAP);
    TableWrapData label_layout = new TableWrapData(256, 16);
    label_layout.maxWidth = 350;
    label_layout.colspan = 2;
    _prompt_label.setLayoutData(label_layout);

    // default or customized extractor, with the result unit
    _default_config_button = new Button(body, SWT.RADIO);
    _default_config_button.setText(TextFactory.getText("PageRefreshProcessorCreationDialog.default_button"));
    _default_config_button.setLayoutData(new TableWrapData(2, 16, 1, 2));
    // Exactly one radio starts selected: default when there is no custom extractor, custom
    // otherwise.
    _default_config_button.setSelection(_custom_extractor == null);
    _default_config_button.addSelectionListener(this);

    _custom_config_button = new Button(body, SWT.RADIO);
    _custom_config_button.setText(TextFactory.getText("PageRefreshProcessorCreationDialog.customize_button"));
    _custom_config_button.setLayoutData(new TableWrapData(2, 32, 1, 1));
    _custom_config_button.setSelection(_custom_extractor != null);
    _custom_config_button.addSelectionListener(this);

    _configure_button = new Button(body, SWT.PUSH);
    _configure_button.setText(TextFactory.getText("Configure..."));
    _configure_button.setLayoutData(new TableWrapData(2, 32, 1, 1));
    _configure_button.addSelectionListener(this);
    // Configure applies only to the custom extractor; widgetSelected keeps its enabled state in
    // step afterwards.
    _configure_button.setEnabled(_custom_config_button.getSelection());

    Label lbl = new Label(body, SWT.RIGHT);
    lbl.setText(TextFactory.getText("PageRefreshProcessorCreationDialog.unit_label"));
    lbl.setLayoutData(new TableWrapData(128, 32, 1, 1));

    // Offers milliseconds through minutes; the control starts enabled only when custom is
    // selected, and createActor uses seconds while it is disabled.
    _unit_measurement = new UnitSelector(body, EnumSet.range(Unit.MILLISECONDS, Unit.MINUTES));
    Control unit_control = _unit_measurement.getControl();
    unit_control.setLayoutData(new TableWrapData(2, 32, 1, 1));
    unit_control.setEnabled(_custom_config_button.getSelection());
    ControlEnableSynchronizer.synchronize(_custom_config_button, unit_control, false);
    Unit unit_selection = Unit.SECONDS;
    // Editing keeps the processor's previous unit; new processors start at seconds.
    if (_existing_processor != null)
      unit_selection = _existing_processor.getResultUnits();
    _unit_measurement.setSelection(unit_selection, true);

    // [ ] Download page resources during refresh delay
    _continue_download_button = new Button(body, SWT.CHECK);
    _continue_download_button.setText(TextFactory.getText("PageRefreshProcessorCreationDialog.download_during_delay"));
    _continue_download_button.setLayoutData(new TableWrapData(128, 32, 1, 2));
    // Both check boxes start unchecked for a new processor and mirror the existing processor's
    // flags when editing.
    _continue_download_button.setSelection(_existing_processor != null && _existing_processor.willContinueDownloadDuringDelay());
    helpsystem.setHelp(_continue_download_button, CONTINUEDL_HELP_CONTEXT_ID);

    // [ ] Reload resources on refresh
    _redownload_button = new Button(body, SWT.CHECK);
    _redownload_button.setText(TextFactory.getText("PageRefreshProcessorCreationDialog.reload_on_refresh"));
    _redownload_button.setLayoutData(new TableWrapData(128, 32, 1, 2));
    _redownload_button.setSelection(_existing_processor != null && _existing_processor.willReloadResourcesOnRefresh());
    helpsystem.setHelp(_redownload_button, RELOAD_HELP_CONTEXT_ID);

    // Must come after the radio buttons exist, since getConfiguredExtractor reads the custom
    // button's selection.
    testExtractor();
    return body;
  }

  /**
   * Runs the extractor with a fresh UserState, so only this run's captures count, then parses the
   * captured variable as an integer; any failure, including no match or a non-numeric capture,
   * yields null. For example a capture of "5" returns 5, while the fallback pattern's empty \d*
   * match gives "", which Integer.valueOf rejects, so null.
   */
  static private Integer testExtractor(HttpTransaction txn, HttpExtractor extractor)
  {
    try {
      UserState state = new UserState();
      extractor.extractData(txn.getRequest(), txn.getResponse(), state, null);
      String refresh_rate = new String(state.getVariable(extractor.getVariableName()));
      return Integer.valueOf(refresh_rate);
    } catch (Exception e) {
      return null;
    }
  }

  private void testExtractor()
  {
    Integer refresh_rate = testExtractor(_txn, getConfiguredExtractor());
    // A found delay is shown in the prompt and any earlier not-found notice is cleared; otherwise
    // the prompt explains and an information message appears in the dialog's message area.
    if (refresh_rate != null) {
      _prompt_label.setText(TextFactory.getText("PageRefreshProcessorCreationDialog.found_message", new Object[] { refresh_rate }));
      this.restoreDefaultMessage();
    } else {
      // (re)set the prompt label so that it can lay itself out correctly.
      _prompt_label.setText(TextFactory.getText("PageRefreshProcessorCreationDialog.not_found_detail"));
      this.setMessage(TextFactory.getText("PageRefreshProcessorCreationDialog.not_found_message"), IMessageProvider.INFORMATION);
    }
    // layout(true) discards cached sizes so the wrapping label takes the height its new text
    // needs.
    _parent.layout(true);
  }

  /* (non-Javadoc)
   * @see org.eclipse.swt.events.SelectionListener#widgetDefaultSelected(org.eclipse.swt.events.SelectionEvent)
   */
  @Override
  public void widgetDefaultSelected(SelectionEvent e)
  {
    // nothing to do
  }

  /* (non-Javadoc)
   * @see org.eclipse.swt.events.SelectionListener#widgetSelected(org.eclipse.swt.events.SelectionEvent)
   */
  @Override
  public void widgetSelected(SelectionEvent e)
  {
    // SWT fires selection events on radio buttons both when they become selected and when they
    // lose selection, so each branch checks getSelection to act only on the newly selected one.
    if (e.getSource() == _custom_config_button && _custom_config_button.getSelection()) {
      _configure_button.setEnabled(true);
      showExtractorConfigDialog();
    } else if (e.getSource() == _default_config_button && _default_config_button.getSelection()) {
      // Returning to default disables Configure and re-tests, since getConfiguredExtractor now
      // returns the default.
      _configure_button.setEnabled(false);
      testExtractor();
    } else if (e.getSource() == _configure_button)
      showExtractorConfigDialog();
  }

  private void showExtractorConfigDialog()
  {
    ExtractorCreationDialog dialog;
    // The field's declared type makes this a null check: an existing custom extractor is edited,
    // otherwise the nested dialog starts from the default extractor.
    if (_custom_extractor instanceof EditableHttpExtractor)
      dialog = new ExtractorCreationDialog(getShell(), _txn, _repository, _custom_extractor);
    else
      dialog = new ExtractorCreationDialog(getShell(), _txn, _repository, _default_extractor);
    dialog.setBlockOnOpen(true);
    // Blocks until the nested dialog closes; cancel or a null result leaves the current custom
    // extractor and prompt unchanged.
    if (dialog.open() == Window.OK) {
      EditableHttpExtractor extractor = dialog.getActor();
      if (extractor != null) {
        _custom_extractor = extractor;
        testExtractor();
      }
    }
  }
}
