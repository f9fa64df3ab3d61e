/*
 * Builds the general preference page, which shows replay, scheduling, number-format and UI
 * settings as controls seeded from the SystemProperties singleton and writes them back on OK.
 * createContents reads each current value into a checkbox, duration widget, retention editor or
 * text field and keeps each control in a field. performOk reads those same fields and pushes each
 * value to SystemProperties, to the retention editor or to the dialog settings. The Defaults and
 * Apply buttons are removed, so performOk is the only point where changes are saved, and it
 * depends on createContents having built every control first.
 */
package com.dalvinia.plugin.wpicore.prefs;

import com.webperfcenter.trainer.model.SystemProperties;
import com.webperfcenter.util.TextFactory;
import com.dalvinia.plugin.wpicore.WpiCore;
import com.dalvinia.plugin.wpicore.playback.SelectTimeDialog;
import com.dalvinia.plugin.wpicore.replay.ReplayRetentionLimitEditor;
import com.dalvinia.plugin.wpicore.widgets.duration.DurationWidget;
import com.dalvinia.swt.ValidatedText;
import com.dalvinia.swt.WPImageCache;
import com.dalvinia.swt.events.ControlEnableSynchronizer;
import com.dalvinia.swt.events.SingleChangeControlVisibilitySynchronizer;
import com.dalvinia.swt.text.CharacterVerifier;

import org.eclipse.jface.layout.GridDataFactory;
import org.eclipse.swt.SWT;
import org.eclipse.swt.layout.GridData;
import org.eclipse.swt.layout.GridLayout;
import org.eclipse.swt.layout.RowLayout;
import org.eclipse.swt.widgets.Button;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Control;
import org.eclipse.swt.widgets.Group;
import org.eclipse.swt.widgets.Label;
import org.eclipse.ui.IWorkbench;
import org.eclipse.ui.IWorkbenchPreferencePage;

public class PreferencePage extends org.eclipse.jface.preference.PreferencePage implements IWorkbenchPreferencePage
{

	 /**
	  * With Defaults and Apply removed, edits made on this page are kept only if the user presses
	  * OK.
	  */
	 public PreferencePage()
		{
			setPreferenceStore(WpiCore.getDefault().getPreferenceStore());
			setImageDescriptor(WPImageCache.getInstance().getImageDescriptor("logo16.png"));
			noDefaultAndApplyButton();
		}

	 private Button _show_content_view_button;
	 private Button _show_error_view_button;
	 private Button _replay_removeErrors_button;
	 private Button _replay_allow_no_config_button;
	 private Button _user_parallel_mode_button;
	 private Button _show_leading_zeroes_button;
	 private Button _convert_byte_to_bits_button;
	 private Button _replay_max_think_enabled;
	 private Button _show_ui_help_bubbles_button;
	 private DurationWidget _replay_max_think;
	 private ReplayRetentionLimitEditor _replay_limiter;
	 /**
	  * Starts hidden; createContents hands it to the visibility synchronizer that is tied to the
	  * byte-to-bits checkbox.
	  */
	 Label _restart_required_label;
	 private ValidatedText _schedule_resolution;
	 
	 /**
	  * Builds a vertical RowLayout body with fill set, so each group stretches to the same width,
	  * then adds the four groups and the restart label from top to bottom.
	  */
	 @Override
	protected Control createContents(Composite parent)
		{
			Composite body = new Composite(parent, SWT.NONE);
		    RowLayout layout = new RowLayout(SWT.VERTICAL);
		    layout.fill = true;
		    body.setLayout(layout);
		    // _workbench is set only by init, so the help link is attached only if init has
		    // already run.
		    if (_workbench != null)
		    {
		        _workbench.getHelpSystem().setHelp(body, "com.dalvinia.analyzer.help.general_prefs_help");
		    }

		    SystemProperties sysprops = SystemProperties.getInstance();
		    
		    Group replay_group = new Group(body, 1);
		    replay_group.setLayout(new GridLayout(2, false));
		    replay_group.setText(TextFactory.getText("Replay"));
		    
		    // Each control this factory is applied to spans both columns of the two-column replay
		    // grid and so sits on its own row.
		    GridDataFactory rowitems = GridDataFactory.fillDefaults().span(2, 1);
		    
		    //hide errors in replay
		    _replay_removeErrors_button = new Button(replay_group, SWT.CHECK);
		    _replay_removeErrors_button.setText(TextFactory.getText("PreferencePage.replay.remove_artifacts"));
		    _replay_removeErrors_button.setSelection(sysprops.isRemoveNetworkErrors());
		    rowitems.applyTo(_replay_removeErrors_button);
		    
		    //allow replay without an authentication configuration
		    _replay_allow_no_config_button = new Button(replay_group, SWT.CHECK);
		    _replay_allow_no_config_button.setText(TextFactory.getText("PreferencePage.replay.allow_no_config"));
		    _replay_allow_no_config_button.setSelection(sysprops.isAllowNoAuthConfig());
		    rowitems.applyTo(_replay_allow_no_config_button);
		        
		    //show content during replay
		    _show_content_view_button = new Button(replay_group, SWT.CHECK);
		    _show_content_view_button.setText(TextFactory.getText("PreferencePage.replay.show_content"));
		    _show_content_view_button.setSelection(sysprops.showContentViewDuringReplay());
		    rowitems.applyTo(_show_content_view_button);
		    
		    //show errors after replay
		    _show_error_view_button = new Button(replay_group, SWT.CHECK);
		    _show_error_view_button.setText(TextFactory.getText("PreferencePage.replay.show_errors"));
		    _show_error_view_button.setSelection(sysprops.showErrorViewAfterReplay());
		    rowitems.applyTo(_show_error_view_button);
		        
		    _replay_limiter = new ReplayRetentionLimitEditor(replay_group);
		    // The retention editor takes SystemProperties as its context, and in performOk it
		    // saves its own value through applySelection rather than through a setter on this
		    // page.
		    _replay_limiter.setContext(sysprops);
		    rowitems.applyTo(_replay_limiter.getControl());
		    
		    //user parallel mode
		    _user_parallel_mode_button = new Button(replay_group, SWT.CHECK);
		    _user_parallel_mode_button.setText(TextFactory.getText("PreferencePage.replay.parallel"));
		    // The stored parallel mode is an int, and only the value 1 ticks the box, so a stored
		    // 2 or 0 both show as unchecked.
		    _user_parallel_mode_button.setSelection(sysprops.getVUParallelMode() == 1);
		    rowitems.applyTo(_user_parallel_mode_button);
		    
		    //max think time option
		    _replay_max_think_enabled = new Button(replay_group, SWT.CHECK);
		    _replay_max_think_enabled.setText(TextFactory.getText("PreferencePage.replay.max_think_enabled"));
		    boolean usemaxthink = sysprops.getReplayMaxThinkTimeEnabled();
		    _replay_max_think_enabled.setSelection(usemaxthink);
		    // The checkbox and the duration widget get plain one-column layout data instead of the
		    // spanning factory, so they share one row with the checkbox on the left and the
		    // duration on the right.
		    _replay_max_think_enabled.setLayoutData(new GridData(SWT.FILL, SWT.CENTER, false, false));
		        
		        
		    _replay_max_think = new DurationWidget(replay_group, SWT.NONE);
		    _replay_max_think.setSelection(sysprops.getReplayMaxThinkTime());
		    _replay_max_think.setLayoutData(new GridData(SWT.FILL, SWT.CENTER, false, false));
		    // The widget's enabled state starts from the stored flag, and the synchronizer on the
		    // next line links it to later toggles of the checkbox.
		    _replay_max_think.setEnabled(usemaxthink);
		    
		    ControlEnableSynchronizer.synchronize(_replay_max_think_enabled, _replay_max_think, false);

		    //scheduling settings
		    Group scheduled_group = new Group(body, 1);
		    scheduled_group.setText(TextFactory.getText("PreferencePage.scheduled"));
		    scheduled_group.setLayout(new GridLayout(2, false));
		    
		    _schedule_resolution = new ValidatedText(scheduled_group, SWT.BORDER);
		    // The verifier filters keystrokes in the resolution field, but the field can still be
		    // left empty, and performOk skips it in that case.
		    _schedule_resolution.addVerifyListener(CharacterVerifier.POSITIVE_INTEGER_VERIFIER);
		    _schedule_resolution.setPreferredWidth(3);
		    
		    Label label = new Label(scheduled_group, SWT.NONE);
		    label.setText(TextFactory.getText("PreferencePage.schedule.resolution"));
		    
		    // The current resolution is read through SelectTimeDialog, while performOk writes the
		    // new value into the "dialogs.SelectTimeDialog" settings section under "resolution".
		    _schedule_resolution.setText(Integer.toString(SelectTimeDialog.getScheduleResolution()));
		    
		    
		    // Number related settings 
		    Group number_group = new Group(body, 1);
		    number_group.setText(TextFactory.getText("PreferencePage.numbers"));
		    number_group.setLayout(new RowLayout(SWT.VERTICAL));
		    
		    // Show leading zeroes
		    _show_leading_zeroes_button = new Button(number_group, SWT.CHECK);
		    _show_leading_zeroes_button.setText(TextFactory.getText("PreferencePage.numbers.showLeadingZeroes")); 
		    _show_leading_zeroes_button.setSelection(sysprops.isShowLeadingZeroesEnabled());
		    
		    // Convert bytes to bits
		    _convert_byte_to_bits_button = new Button(number_group, SWT.CHECK);
		    _convert_byte_to_bits_button.setText(TextFactory.getText("PreferencePage.numbers.convertBandwidthByteToBits")); 
		    _convert_byte_to_bits_button.setSelection(sysprops.isConvertBandwidthBytesToBitsEnabled());
		    
		    // UI related settings
		    Group gui_group = new Group(body, 1);
		    gui_group.setText(TextFactory.getText("PreferencePage.ui"));
		    gui_group.setLayout(new RowLayout(SWT.VERTICAL));
		    
		    // Show help bubbles
		    _show_ui_help_bubbles_button = new Button(gui_group, SWT.CHECK);
		    _show_ui_help_bubbles_button.setText(TextFactory.getText("PreferencePage.ui.help_bubbles"));
		    _show_ui_help_bubbles_button.setSelection(sysprops.isShowHelpBubblesEnabled());
		    
		    //add the restart required display
		    // invisible by default
		    _restart_required_label = new Label(body, SWT.WRAP);
		    _restart_required_label.setText(TextFactory.getText("WindowsPreferencesPage.restart_required")); 
		    // The label is a direct child of the body, so it sits below all four groups and stays
		    // hidden until the synchronizer acts.
		    _restart_required_label.setVisible(false);
		    
		    SingleChangeControlVisibilitySynchronizer restartlistener = new SingleChangeControlVisibilitySynchronizer(_restart_required_label, true);
		    // enable listener
		    _convert_byte_to_bits_button.addListener(SWT.Selection, restartlistener);

		    return body;
		}
	
	/**
	 * Copies each control's value back in roughly the order the controls were built, then returns
	 * true so the dialog can close.
	 */
	@Override
	public boolean performOk()
		{
		
			SystemProperties props = SystemProperties.getInstance();
			props.setRemoveNetworkErrors(_replay_removeErrors_button.getSelection());
			props.setAllowNoAuthConfig(_replay_allow_no_config_button.getSelection());
			
			// The content-view setting is written only when the checkbox differs from the stored
			// value, while the other flags are written every time.
			if (_show_content_view_button.getSelection() != props.showContentViewDuringReplay())
				props.setShowContentViewDuringReplay(_show_content_view_button.getSelection());
			props.setShowErrorViewAfterReplay(_show_error_view_button.getSelection());
			props.setShowLeadingZeroesEnabled(_show_leading_zeroes_button.getSelection());
			props.setConvertBandwidthBytesToBitsEnabled(_convert_byte_to_bits_button.getSelection());
			props.setReplayMaxThinkTimeEnabled(_replay_max_think_enabled.getSelection());
			props.setReplayMaxThinkTime(_replay_max_think.getSelection());
			props.setShowHelpBubblesEnabled(_show_ui_help_bubbles_button.getSelection());
			_replay_limiter.applySelection();
			// 1 = user parallel mode, 2 = server parallel mode
			int parallel_mode = 2;
			if (_user_parallel_mode_button.getSelection())
				parallel_mode = 1;
			props.setVUParallelMode(parallel_mode);
			// An empty resolution field leaves the saved resolution unchanged, and any non-empty
			// text is parsed and stored as an int.
			if (_schedule_resolution.getText().length() > 0)
				WpiCore.getDefault().getSettings("dialogs.SelectTimeDialog").put("resolution", Integer.parseInt(_schedule_resolution.getText()));
			return true;
		}
	
	/**
	 * The workbench stored here is used only to attach the help context in createContents.
	 */
	public void init(IWorkbench workbench)
		{
			_workbench = workbench;
		}
	private IWorkbench _workbench;
	
	public static final String ID = "com.dalvinia.plugin.wpicore.prefs";
	
    }
