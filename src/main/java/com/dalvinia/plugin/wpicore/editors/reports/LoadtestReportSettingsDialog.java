/*
 * Hosts three tabs, analysis methods, user levels and report settings, in a title-area dialog for
 * one LoadtestResult. Pressing OK makes every tab save into what the result's getAnalysisSettings
 * returns (the user-level tab saves through its own saveSettings), marks the dialog changed and
 * closes it; callers then check isChanged and read getSettings. The user-level tab reports through
 * OkToSaveListener whether saving is allowed, and the dialog enables OK and shows or hides a red
 * message to match.
 */
package com.dalvinia.plugin.wpicore.editors.reports;

import com.webperfcenter.util.TextFactory;
import com.dalvinia.datamodel.metrics.loadtest.LoadtestResult;
import com.dalvinia.datamodel.metrics.loadtest.analysis.LoadtestAnalysisSettings;
import com.dalvinia.plugin.wpicore.ColorCache;
import com.dalvinia.plugin.wpicore.dialogs.WpiTitleAreaDialog;
import com.dalvinia.swt.BorderLayout;

import org.eclipse.swt.SWT;
import org.eclipse.swt.custom.CTabFolder;
import org.eclipse.swt.custom.CTabItem;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Control;
import org.eclipse.swt.widgets.Label;
import org.eclipse.swt.widgets.Shell;

public class LoadtestReportSettingsDialog extends WpiTitleAreaDialog
                                          implements OkToSaveListener
{
	public LoadtestReportSettingsDialog( Shell s, LoadtestResult result )
	{
		super( s );
		_result = result;
	}

	@Override
	protected Control createDialogAreaControl( Composite parent )
	{
		Composite body = new Composite( parent, SWT.NONE );
		body.setLayout( new BorderLayout() );
		
		_folder = new CTabFolder( body, SWT.TOP );
		_folder.setLayoutData( BorderLayout.CENTER );
		
		CTabItem item = new CTabItem( _folder, SWT.NONE );
		item.setText( TextFactory.getText( "Performance_Analysis_Methods" ) );
		// Both this tab and the report settings tab are filled from getAnalysisSettings, and
		// okPressed saves both through that call again.
		_analysis_methods_editor = new LoadtestAnalysisSelectionEditor( _folder, _result.getAnalysisSettings() );
		item.setControl( _analysis_methods_editor );
		
		item = new CTabItem( _folder, SWT.NONE );
		item.setText( TextFactory.getText( "User_Levels" ) );
		_user_level_editor = new UserLevelSelectorEditor( _folder, _result );
		_user_level_editor.addOkToSaveListener( this );
		item.setControl( _user_level_editor );
		
		item = new CTabItem( _folder, SWT.NONE );
		item.setText( TextFactory.getText( "Report_Settings" ) );
		_report_settings_editor = new LoadtestReportSettingsEditor( _folder, _result.getAnalysisSettings() );
		item.setControl( _report_settings_editor );
		
		_save_disabled_message = new Label( body, SWT.NONE );
		_save_disabled_message.setLayoutData( BorderLayout.SOUTH );
		_save_disabled_message.setForeground( ColorCache.RED );
		// Hidden until saveStateChanged reports that saving is not allowed.
		_save_disabled_message.setVisible( false );
		
		return body;
	}
	
	@Override
	protected void okPressed()
	{
		// Set on every OK press, whether or not any value was edited; closing any other way leaves
		// it false.
		_changed = true;
		_report_settings_editor.saveSettings( _result.getAnalysisSettings() );
		_analysis_methods_editor.saveSettings( _result.getAnalysisSettings() );
		_user_level_editor.saveSettings();
		
		// super.okPressed closes the dialog only after all three tabs have saved, while their
		// widgets still exist.
		super.okPressed();
	}
	
	public boolean isChanged()
	{
		return _changed;
	}
	
	public LoadtestAnalysisSettings getSettings()
	{
		return _result.getAnalysisSettings();
	}
	
	/**
	 * Called by the user-level editor: false disables OK and shows the given message in red below
	 * the tabs, true re-enables OK and hides the message.
	 */
	public void saveStateChanged( boolean ok_to_save, String save_disabled_message )
	{
		setOkEnabled( ok_to_save );
		if ( ok_to_save )
		{
			_save_disabled_message.setVisible( false );
		}
		else
		{
			_save_disabled_message.setText( save_disabled_message );
			_save_disabled_message.setVisible( true );
		}
	}

	private boolean _changed = false;
	private LoadtestResult _result;
	private CTabFolder _folder;
	private LoadtestReportSettingsEditor _report_settings_editor;
	private UserLevelSelectorEditor _user_level_editor;
	private LoadtestAnalysisSelectionEditor _analysis_methods_editor;
	private Label _save_disabled_message;
	
}
