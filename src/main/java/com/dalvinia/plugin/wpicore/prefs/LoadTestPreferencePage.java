/*
 * A preference page that copies load test settings from the SystemProperties singleton into its
 * widgets when it is built, and writes them back in performOk. The settings cover live chart
 * samples, the data collection metrics, stopping playback at once, autosaving results, trace
 * logging (number of users and directory), and the virtual-user HTTP timeout. The plugin
 * preference store is attached, but every value shown is read from and written to
 * SystemProperties. Without Apply or Defaults buttons, changes take effect only when the dialog is
 * confirmed with OK.
 */
package com.dalvinia.plugin.wpicore.prefs;

import com.webperfcenter.trainer.model.SystemProperties;
import com.webperfcenter.util.TextFactory;
import com.dalvinia.datamodel.metrics.loadtest.settings.DefaultDataCollectionConfiguration;
import com.dalvinia.plugin.wpicore.WpiCore;
import com.dalvinia.plugin.wpicore.editors.loadtest.SimpleProfileDataCollectionModifier;
import com.dalvinia.plugin.wpicore.widgets.duration.DurationWidget;
import com.dalvinia.swt.SizeLimitedComposite;
import com.dalvinia.swt.ValidatedText;
import com.dalvinia.swt.WPImageCache;
import com.dalvinia.swt.text.CharacterVerifier;
import com.dalvinia.util.Duration;

import java.util.EnumSet;

import org.eclipse.jface.preference.PreferencePage;
import org.eclipse.swt.SWT;
import org.eclipse.swt.events.SelectionAdapter;
import org.eclipse.swt.events.SelectionEvent;
import org.eclipse.swt.layout.GridData;
import org.eclipse.swt.layout.GridLayout;
import org.eclipse.swt.widgets.Button;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Control;
import org.eclipse.swt.widgets.DirectoryDialog;
import org.eclipse.swt.widgets.Group;
import org.eclipse.swt.widgets.Label;
import org.eclipse.swt.widgets.Text;
import org.eclipse.ui.IWorkbench;
import org.eclipse.ui.IWorkbenchPreferencePage;

public class LoadTestPreferencePage extends PreferencePage implements IWorkbenchPreferencePage {
  private ValidatedText _numberUsers;
  private ValidatedText _numberChartPoints;
  private Text          _location;
  private Button        _stop_playback;
  private Button _autosave_results;
  private DurationWidget _timeout;
  private SimpleProfileDataCollectionModifier<DefaultDataCollectionConfiguration> _data_collection_settings;

  /**
   * Constructor for LoadTestPreferencePage.
   */
  public LoadTestPreferencePage() {
    super();
    setPreferenceStore(WpiCore.getDefault().getPreferenceStore());
    setImageDescriptor(WPImageCache.getInstance().getImageDescriptor("logo16.png")); //$NON-NLS-1$
    noDefaultAndApplyButton();
  }

  /**
   * @see IWorkbenchPreferencePage#init(IWorkbench)
   */
  @Override
  public void init(IWorkbench workbench) {
    // intentionally left blank
  }

  @Override
  protected Control createContents(Composite parent) {
    SystemProperties props = SystemProperties.getInstance();

    Composite body = new SizeLimitedComposite(parent, SWT.NONE, 300, 500);
    GridLayout layout = new GridLayout(1, false);
    // The body is a single column, with 15 pixels between the settings block, the trace log group
    // and the timeout group.
    layout.verticalSpacing = 15;
    body.setLayout(layout);

    Composite top = new Composite(body, SWT.NONE);
    top.setLayout(new GridLayout(2, false));
    top.setLayoutData(new GridData(SWT.BEGINNING, GridData.CENTER, false, false));

    Label chartLabel = new Label(top, SWT.NONE);
    chartLabel.setText(TextFactory.getText("LoadtestPreferencePage.chart_samples")); //$NON-NLS-1$
    chartLabel.setLayoutData(new GridData(SWT.BEGINNING, GridData.CENTER, false, false, 1, 1));

    _numberChartPoints = new ValidatedText(top, SWT.BORDER);
    _numberChartPoints.setPreferredWidth(4);
    _numberChartPoints.setLayoutData(new GridData(SWT.BEGINNING, GridData.CENTER, false, false, 1, 1));
    _numberChartPoints.addVerifyListener(CharacterVerifier.POSITIVE_INTEGER_VERIFIER);
    _numberChartPoints.setText(Integer.toString(props.getLiveChartSamples()));
    _numberChartPoints.setToolTipText(TextFactory.getText("LoadtestPreferencePage.chart_samples_tooltip")); //$NON-NLS-1$

    // The metrics editor edits a new DefaultDataCollectionConfiguration and spans both grid
    // columns. Its edits are stored only by commitChanges in performOk.
    _data_collection_settings = new SimpleProfileDataCollectionModifier<>(top, false,
        TextFactory.getText("LoadtestPreferencePage.metrics")); //$NON-NLS-1$
    _data_collection_settings.setConfiguration(new DefaultDataCollectionConfiguration());
    _data_collection_settings.getControl().setLayoutData(new GridData(SWT.BEGINNING, SWT.FILL, false, false, 2, 1));

    _stop_playback = new Button(top, SWT.CHECK);
    _stop_playback.setLayoutData(new GridData(SWT.BEGINNING, GridData.CENTER, false, false, 2, 1));
    _stop_playback.setText(TextFactory.getText("LoadtestPreferencePage.stop_playback_immediately")); //$NON-NLS-1$
    _stop_playback.setSelection(SystemProperties.getInstance().willPlaybackStopImmediately());

    _autosave_results = new Button(top, SWT.CHECK);
    _autosave_results.setLayoutData(new GridData(SWT.BEGINNING, GridData.CENTER, false, false, 2, 1));
    _autosave_results.setText(TextFactory.getText("LoadtestPreferencePage.autosave_results")); //$NON-NLS-1$
    _autosave_results.setSelection(SystemProperties.getInstance().getAutoSave());

    Group tracelog = new Group(body, SWT.NONE);
    tracelog.setText(TextFactory.getText("LoadtestPreferencePage.trace_log"));
    tracelog.setLayout(new GridLayout(2, false));
    tracelog.setLayoutData(new GridData(SWT.FILL, GridData.CENTER, true, false));

    // A nested row with zero margins and spacing keeps the user count label and its field on one
    // line inside the group's two-column grid.
    Composite firstRow = new Composite(tracelog, SWT.NONE);
    firstRow.setLayoutData(new GridData(SWT.FILL, GridData.CENTER, true, false, 2, 1));
    GridLayout firstLayout = new GridLayout(2, false);
    firstLayout.verticalSpacing = 0;
    firstLayout.marginHeight = 0;
    firstLayout.marginWidth = 0;
    firstRow.setLayout(firstLayout);

    Label userLabel = new Label(firstRow, SWT.NONE);
    userLabel.setText(TextFactory.getText("LoadtestPreferencePage.num_users")); //$NON-NLS-1$
    userLabel.setLayoutData(new GridData(SWT.BEGINNING, GridData.CENTER, false, false, 1, 1));

    _numberUsers = new ValidatedText(firstRow, SWT.BORDER);
    _numberUsers.setPreferredWidth(8);
    _numberUsers.setLayoutData(new GridData(SWT.BEGINNING, GridData.CENTER, false, false, 1, 1));
    _numberUsers.addVerifyListener(CharacterVerifier.POSITIVE_INTEGER_VERIFIER);
    _numberUsers.setText(Integer.toString(props.getSessionLoggingNumUsers()));

    Label logLabel = new Label(tracelog, SWT.NONE);
    logLabel.setText(TextFactory.getText("LoadtestPreferencePage.loc")); //$NON-NLS-1$
    logLabel.setLayoutData(new GridData(SWT.FILL, GridData.CENTER, true, false, 2, 1));

    Composite lastRow = new Composite(tracelog, SWT.NONE);
    lastRow.setLayoutData(new GridData(SWT.FILL, GridData.CENTER, true, false, 2, 1));
    GridLayout lastLayout = new GridLayout(2, false);
    lastLayout.verticalSpacing = 0;
    lastLayout.marginHeight = 0;
    lastLayout.marginWidth = 0;
    lastRow.setLayout(lastLayout);

    _location = new Text(lastRow, SWT.BORDER);
    // The location text cannot be typed into. It changes only through the directory chooser, so it
    // always holds either the stored location or a directory the user picked.
    _location.setEditable(false);
    _location.setLayoutData(new GridData(SWT.FILL, GridData.CENTER, true, false, 1, 1));
    _location.setText(props.getSessionLoggingLocation());

    Button log_location = new Button(lastRow, SWT.PUSH);
    log_location.addSelectionListener(new SelectionAdapter() {
      /* (non-Javadoc)
       * @see org.eclipse.swt.events.SelectionAdapter#widgetSelected(org.eclipse.swt.events.SelectionEvent)
       */
      @Override
      public void widgetSelected(SelectionEvent e){
        DirectoryDialog dd = new DirectoryDialog(getShell(), SWT.OPEN);
        dd.setMessage(TextFactory.getText("LoadtestPreferencePage.select_dir")); //$NON-NLS-1$
        String pathName = dd.open();
        // open() returns null when the chooser is cancelled, and the previous location is then
        // kept.
        if(pathName != null)
        {
          _location.setText(pathName);
        }
      }
    });
    log_location.setText(TextFactory.getText("Etc"));

    Group timeout = createTimeoutGroup(body);
    timeout.setLayoutData(new GridData(SWT.FILL, GridData.CENTER, true, false));

    return body;
  }

  private Group createTimeoutGroup(Composite parent) {
    Group grp = new Group(parent, 0);
    grp.setText(TextFactory.getText("Timeout")); //$NON-NLS-1$
    grp.setLayout(new GridLayout(2, false));
    Label lbl = new Label(grp, SWT.WRAP);
    lbl.setText(TextFactory.getText("LoadtestPreferencePage.timeout_desc")); //$NON-NLS-1$
    lbl.setLayoutData(new GridData(SWT.BEGINNING, SWT.CENTER, false, false));
    // EnumSet.range includes both ends, so the widget offers every Duration.Unit from SECONDS
    // through MINUTES in declaration order.
    _timeout = new DurationWidget(grp, 0, EnumSet.range(Duration.Unit.SECONDS, Duration.Unit.MINUTES));
    _timeout.setLayoutData(new GridData(SWT.FILL, SWT.CENTER, false, false));
    _timeout.setSelection(SystemProperties.getInstance().getVuHttpTimeout());
    return grp;
  }

  @Override
  public boolean performOk() {
    SystemProperties props = SystemProperties.getInstance();

    // An empty user count leaves the stored value unchanged, and a parsed value below zero is not
    // written.
    String txt = _numberUsers.getText().trim();
    if(txt != null && !txt.equals(""))
    {
      int value = Integer.parseInt(txt);
      if(value >= 0)
      {
        props.setSessionLoggingNumUsers(value);
      }
    }
    // A blank location is not written, so the stored directory is kept.
    txt = _location.getText().trim();
    if(txt != null && !txt.equals(""))
      props.setSessionLoggingLocation(txt);
    // An empty sample count leaves the stored value unchanged. Otherwise the parsed number is
    // written without a range check here.
    txt = _numberChartPoints.getText().trim();
    if(txt != null && !txt.equals(""))
      props.setLiveChartSamples(Integer.parseInt(txt));

    // The check boxes and the timeout are written every time, whether or not they changed.
    props.setPlaybackStopImmediately(_stop_playback.getSelection());
    props.setAutoSave(_autosave_results.getSelection());
    props.setVuHttpTimeout(_timeout.getSelection());
    // Returning true lets the preference dialog close after all values have been written.
    _data_collection_settings.commitChanges();

    return true;
  }

  private static final int numTextChars = 8;
}
