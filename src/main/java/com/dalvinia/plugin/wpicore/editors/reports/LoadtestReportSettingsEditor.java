/*
 * Edits report options held in LoadtestAnalysisSettings: error handling through an
 * ErrorSettingsEditor, whether analysis runs by user count, by time or both, chart width and
 * height, and an optional custom logo file. The constructor reads every value from the settings,
 * and nothing is written back until saveSettings is called with a settings object. An anonymous
 * listener keeps at least one analysis domain checked. The class itself listens to the logo box
 * and the chooser button to enable the logo fields and open a file dialog.
 */
package com.dalvinia.plugin.wpicore.editors.reports;

import com.webperfcenter.util.TextFactory;
import com.dalvinia.datamodel.metrics.loadtest.analysis.LoadtestAnalysisSettings;
import com.dalvinia.swt.Spacer;
import com.dalvinia.swt.ValidatedText;
import com.dalvinia.swt.text.CharacterVerifier;

import java.awt.Dimension;

import org.eclipse.swt.SWT;
import org.eclipse.swt.events.SelectionAdapter;
import org.eclipse.swt.events.SelectionEvent;
import org.eclipse.swt.events.SelectionListener;
import org.eclipse.swt.layout.GridData;
import org.eclipse.swt.layout.GridLayout;
import org.eclipse.swt.widgets.Button;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.FileDialog;
import org.eclipse.swt.widgets.Group;
import org.eclipse.swt.widgets.Label;
import org.eclipse.swt.widgets.Text;
import org.eclipse.ui.forms.widgets.ColumnLayout;

/**
 * Edits the report-specific settings associated
 * with a loadtest result.  These settings are
 * all found in the LoadtestAnalysisSettings instance.
 */
public class LoadtestReportSettingsEditor extends Composite
                                          implements SelectionListener
{
    public LoadtestReportSettingsEditor( Composite parent, LoadtestAnalysisSettings settings )
    {
        super( parent, SWT.NONE );
        ColumnLayout layout = new ColumnLayout();
        // A single column stacks the groups vertically, each at full width.
        layout.maxNumColumns = 1;
        setLayout( layout );

        Group errors_group = new Group( this, SWT.SHADOW_ETCHED_IN );
        errors_group.setText( TextFactory.getText( "Errors" ) );
        errors_group.setLayout( new GridLayout() );
        _error_editor = new ErrorSettingsEditor( errors_group, settings );

        Group time_users_group = new Group( this, SWT.SHADOW_ETCHED_IN );
        time_users_group.setText( TextFactory.getText( "LoadtestReportSettingsEditor.Analysis_Domain" ) );
        time_users_group.setLayout( new GridLayout( 2, false ) );
        _users_domain = new Button( time_users_group, SWT.CHECK );
        _users_domain.setLayoutData( new GridData( SWT.FILL, GridData.CENTER, false, false, 2, 1 ) );
        _users_domain.setText( TextFactory.getText( "LoadtestReportSettingsEditor.users_domain_prompt" ) );
        _users_domain.setSelection( settings.isAnalyzeByUsersEnabled() );
        // The spacer takes the first grid column so the ignore-rampdown box sits indented beneath
        // the users box, which spans both columns.
        new Spacer( time_users_group, 15, 1 );
        _users_domain_ignore_rampdown = new Button( time_users_group, SWT.CHECK );
        _users_domain_ignore_rampdown.setText( TextFactory.getText( "LoadtestReportSettingsEditor.ignore_rampdown" ) );
        _users_domain_ignore_rampdown.setSelection( settings.isIgnoreRampdownInUserAnalysisEnabled() );

        _time_domain = new Button( time_users_group, SWT.CHECK );
        _time_domain.setLayoutData( new GridData( SWT.FILL, GridData.CENTER, false, false, 2, 1 ) );
        _time_domain.setText( TextFactory.getText( "LoadtestReportSettingsEditor.time_domain_prompt" ) );
        _time_domain.setSelection( settings.isAnalyzeByTimeEnabled() );
       
        // at least one of the two domains must stay selected
        SelectionListener user_or_time_requirement = new SelectionAdapter()
        {
            @Override
            public void widgetSelected( SelectionEvent e )
            {
                // Runs after the click has already toggled the box; if that left both unchecked it
                // re-checks the clicked one, so unchecking time while users is off turns time back
                // on.
                if ( ! _users_domain.getSelection() && ! _time_domain.getSelection() )
                {
                    ( ( Button )e.widget ).setSelection( true );
                }
            }
        };
        
        _users_domain.addSelectionListener( user_or_time_requirement );
        _time_domain.addSelectionListener( user_or_time_requirement );
        
        
        Group usercap_group = new Group( this, SWT.SHADOW_ETCHED_IN );
        usercap_group.setText( TextFactory.getText( "User_Capacity" ) );
        usercap_group.setLayout( new GridLayout() );
        Label l = new Label( usercap_group, SWT.NONE );
        // This group holds only a message label and has no matching value in saveSettings.
        l.setText( TextFactory.getText( "UserCapacitySettingsEditor.usercap_moved" ) );

        Group chart_size_group = new Group( this, SWT.SHADOW_ETCHED_IN );
        chart_size_group.setText( TextFactory.getText( "Chart_size" ) );
        chart_size_group.setLayout( new GridLayout( 2, true ) );
        Dimension chart_size = settings.getChartSize();

        l = new Label( chart_size_group, SWT.NONE );
        l.setText( TextFactory.getText( "width" ) );
        _width_field = new ValidatedText( chart_size_group, SWT.BORDER );
        _width_field.setPreferredWidth( 5 );
        // The verifier screens edits to the text, but a field can still be left empty, which
        // saveSettings handles by keeping the previous chart size.
        _width_field.addVerifyListener( CharacterVerifier.POSITIVE_INTEGER_VERIFIER );
        _width_field.setText( Integer.toString( chart_size.width ) );
        
        l = new Label( chart_size_group, SWT.NONE );
        l.setText( TextFactory.getText( "height" ) );
        _height_field = new ValidatedText( chart_size_group, SWT.BORDER );
        _height_field.setPreferredWidth( 5 );
        _height_field.addVerifyListener( CharacterVerifier.POSITIVE_INTEGER_VERIFIER );
        _height_field.setText( Integer.toString( chart_size.height ) );

        Group logo_group = new Group( this, SWT.SHADOW_ETCHED_IN );
        logo_group.setText( TextFactory.getText( "LoadtestReportSettingsEditor.logo_group" ) );
        logo_group.setLayout( new GridLayout( 2, false ) );

        String logo_path = settings.getCustomLogoPath();
        _use_custom_logo = new Button( logo_group, SWT.CHECK );
        _use_custom_logo.setText( TextFactory.getText( "LoadtestReportSettingsEditor.logo_prompt" ) );
        // A null logo path means no custom logo, so the box starts checked only when a path is
        // stored.
        _use_custom_logo.setSelection( logo_path != null );
        _use_custom_logo.setLayoutData( new GridData( SWT.FILL, GridData.CENTER, true, false, 2, 1 ) );
        _use_custom_logo.addSelectionListener( this );
        _logo_path = new Text( logo_group, SWT.BORDER );
        // The path field is read-only, so a path can only arrive through chooseFile.
        _logo_path.setEditable( false );
        _logo_path.setLayoutData( new GridData( SWT.FILL, GridData.CENTER, true, false, 1, 1 ) );
        
        if( logo_path != null )
        {
            _use_custom_logo.setSelection( true );
            _logo_path.setText( logo_path );
        }
        _logo_chooser = new Button( logo_group, SWT.PUSH );
        _logo_chooser.addSelectionListener( this );
        _logo_chooser.setText( TextFactory.getText( "Etc" ) );
        // Must come after _logo_chooser is created, because it sets both logo widgets from the
        // box's state.
        enableLogoFields();
    }

    public LoadtestAnalysisSettings saveSettings( LoadtestAnalysisSettings settings )
    {
        // The nested error editor writes its values first, into the same settings object.
        _error_editor.saveSettings( settings );

        settings.setAnalyzeByTimeEnabled( _time_domain.getSelection() );
        settings.setAnalyzeByUsersEnabled( _users_domain.getSelection() );
        settings.setIgnoreRampdownInUserAnalysisEnabled( _users_domain_ignore_rampdown.getSelection() );

        // Both fields are parsed before setChartSize, so if either is empty or too large for an
        // int, neither dimension changes and the previous chart size stays.
        try
        {
            Dimension chart_size = new Dimension( Integer.parseInt( _width_field.getText() ),
                                                  Integer.parseInt( _height_field.getText() ) );
            settings.setChartSize( chart_size );
        }
        catch( NumberFormatException e )
        {
            // Ignore
        }

        // An unchecked box stores null even when a path is still shown; a checked box stores the
        // field text as it is.
        if( _use_custom_logo.getSelection() )
        {
            settings.setCustomLogoPath( _logo_path.getText() );
        }
        else
        {
            settings.setCustomLogoPath( null );
        }

        // Returns the same object it was given, after changing it in place.
        return settings;
    }

    private void enableLogoFields()
    {
        // Both widgets follow the box, so a path can be picked only while a custom logo is
        // requested.
        _logo_path.setEnabled( _use_custom_logo.getSelection() );
        _logo_chooser.setEnabled( _use_custom_logo.getSelection() );
    }

    private void chooseFile()
    {
        // FileDialog.open returns null when the user cancels.
        FileDialog dialog = new FileDialog( getShell(), SWT.OPEN );
        dialog.setText( TextFactory.getText( "LoadtestPreferencePage.select_dir" ) );
        String pathName = dialog.open();

        // Cancelling the chooser when no path is set unchecks the logo box and clears the path.
        // Without this the box could stay checked with no file chosen.
        if( pathName == null && _logo_path.getText().isEmpty() )
        {
            _use_custom_logo.setSelection( false );
            _logo_path.setText( "" );
            enableLogoFields();
        }
        else if( pathName != null )
        {
            // A chosen file replaces the shown path; cancelling while a path is already shown
            // leaves both the path and the box unchanged.
            _logo_path.setText( pathName );
        }
    }

    @Override
    public void widgetDefaultSelected( SelectionEvent e )
    {}

    @Override
    public void widgetSelected( SelectionEvent e )
    {
        if( e.getSource() == _use_custom_logo )
        {
            enableLogoFields();
            // Checking the box enables the fields and opens the chooser at once; unchecking only
            // disables them and leaves the old path text in place.
            if( _use_custom_logo.getSelection() )
            {
                chooseFile();
            }
        }
        else if( e.getSource() == _logo_chooser )
        {
            // Reopens the file dialog to replace the current path.
            chooseFile();
        }
    }

    private ErrorSettingsEditor _error_editor;
    /**
     * Two domain boxes and the rampdown option, read directly in saveSettings.
     */
    private Button _time_domain, _users_domain, _users_domain_ignore_rampdown;
    private Text _logo_path;
    /**
     * Width and height kept as typed text and parsed only in saveSettings.
     */
    private ValidatedText _width_field;
    private ValidatedText _height_field;
    private Button _logo_chooser;
    private Button _use_custom_logo;

}
