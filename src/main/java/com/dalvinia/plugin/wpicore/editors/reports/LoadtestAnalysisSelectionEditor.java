/*
 * Shows check boxes for duration-based and failure-rate analysis methods, fills them from a
 * LoadtestAnalysisSettings in the constructor, and writes them back into a settings object when
 * saveSettings is called. Two master boxes, average plus standard deviation and detailed
 * percentage durations, each govern a row of option boxes. The class listens to both masters and
 * enables or disables their rows through updateButtonStates. The option boxes carry their numeric
 * value only as label text, so saveSettings parses those labels to rebuild the factor and
 * percentage lists, and a master whose row has nothing checked is saved as disabled.
 */
package com.dalvinia.plugin.wpicore.editors.reports;

import com.webperfcenter.util.Debug;
import com.webperfcenter.util.NumberUtil;
import com.webperfcenter.util.TextFactory;
import com.dalvinia.datamodel.metrics.loadtest.analysis.LoadtestAnalysisSettings;
import com.dalvinia.swt.Spacer;

import java.io.IOException;
import java.text.NumberFormat;
import java.text.ParseException;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

import org.eclipse.swt.SWT;
import org.eclipse.swt.events.SelectionEvent;
import org.eclipse.swt.events.SelectionListener;
import org.eclipse.swt.layout.GridData;
import org.eclipse.swt.layout.GridLayout;
import org.eclipse.swt.widgets.Button;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Group;
import org.eclipse.swt.widgets.Label;

public class LoadtestAnalysisSelectionEditor extends Composite implements SelectionListener
{
        /**
         * Builds the controls for choosing the performance analysis methods.
         */
    public LoadtestAnalysisSelectionEditor( Composite parent, LoadtestAnalysisSettings settings )
    {
        super( parent, SWT.NONE );
        // One column stacks the duration group above the failure-rate group, each filling the
        // width.
        setLayout( new GridLayout( 1, false ) );

        Group duration_group = new Group( this, SWT.NONE );
        duration_group.setLayoutData( new GridData( GridData.FILL, GridData.BEGINNING, true, false ) );
        duration_group.setText( TextFactory.getText( "Duration_Goal" ) );
        // Two columns let each option row sit in the second column behind a spacer in the first,
        // while the plain check boxes and prompts span both columns.
        duration_group.setLayout( new GridLayout( 2, false ) );

        Label l1 = new Label( duration_group, SWT.NONE  );
        l1.setText( TextFactory.getText( "PerformanceAnalysisPage.duration_prompt" ) );
        l1.setLayoutData( new GridData( GridData.BEGINNING, GridData.BEGINNING, false, false, 2, 1 ) );

        _maximum_duration = new Button( duration_group, SWT.CHECK );
        _maximum_duration.setText( TextFactory.getText( "Maximum_Duration" ) );
        _maximum_duration.setLayoutData( new GridData( GridData.BEGINNING, GridData.BEGINNING, false, false, 2, 1 ) );
        _maximum_duration.setSelection( settings.isMaxDurationAnalysisEnabled() );

        _average_duration = new Button( duration_group, SWT.CHECK );
        _average_duration.setText( TextFactory.getText( "Average_Duration" ) );
        _average_duration.setLayoutData( new GridData( GridData.BEGINNING, GridData.BEGINNING, false, false, 2, 1 ) );
        _average_duration.setSelection( settings.isAvgDurationAnalysisEnabled() );

        _average_wait_time = new Button( duration_group, SWT.CHECK );
        _average_wait_time.setText( TextFactory.getText( "Average_Wait_Time" ) );
        _average_wait_time.setLayoutData( new GridData( GridData.BEGINNING, GridData.BEGINNING, false, false, 2, 1 ) );
        _average_wait_time.setSelection( settings.isAvgWaitAnalysisEnabled() );

        _average_plus_stddev = new Button( duration_group, SWT.CHECK );
        _average_plus_stddev.setText( TextFactory.getText( "PerformanceAnalysisPage.std_dev" ) );
        _average_plus_stddev.setLayoutData( new GridData( GridData.BEGINNING, GridData.BEGINNING, false, false, 2, 1 ) );
        // The listener makes toggling this box re-run updateButtonStates; setSelection below does
        // not raise a selection event, so the initial enabled state comes from the explicit
        // updateButtonStates call once both rows exist.
        _average_plus_stddev.addSelectionListener( this );
        _average_plus_stddev.setSelection( settings.isAvgPlusStdDevAnalysisEnabled() );

        Spacer s1 = new Spacer( duration_group, 10, 10 );
        s1.setLayoutData( new GridData( GridData.BEGINNING, GridData.BEGINNING, false, false, 1, 1 ) );

        Composite std_dev_group = new Composite( duration_group, SWT.NONE );
        std_dev_group.setLayoutData( new GridData( GridData.BEGINNING, GridData.BEGINNING, false, false, 1, 1 ) );
        // Four equal columns lay the factor boxes out in rows of four.
        std_dev_group.setLayout( new GridLayout( 4, true ) );

        List<Integer> selected_factors = settings.getStandardDeviationFactors();
        _stddev_factors = new ArrayList<Button>();
        // One box is made per entry in AVAILABLE_STDDEV_FACTORS, in that order, labelled with the
        // factor's integer text, and saveSettings parses that text back, so the label must stay a
        // plain integer; a stored factor missing from the available list gets no box and is not
        // kept when saveSettings rebuilds the list.
        for ( int factor : LoadtestAnalysisSettings.AVAILABLE_STDDEV_FACTORS )
        {
            Button button = new Button( std_dev_group, SWT.CHECK );
            button.setText( Integer.toString( factor ) );
            if ( selected_factors.contains( factor ) ) button.setSelection( true );
            _stddev_factors.add( button );
        }

        _percent_duration = new Button( duration_group, SWT.CHECK );
        _percent_duration.setText( TextFactory.getText( "PerformanceAnalysisPage.detailed_durations" ) );
        _percent_duration.setLayoutData( new GridData( GridData.BEGINNING, GridData.BEGINNING, false, false, 2, 1 ) );
        _percent_duration.addSelectionListener( this );
        _percent_duration.setSelection( settings.isPercentageDurationAnalysisEnabled() );

        // The spacer fills the first column so the prompt label lines up with the indented
        // percentage row beneath it.
        Spacer s2 = new Spacer( duration_group, 10, 10 );
        s2.setLayoutData( new GridData( GridData.BEGINNING, GridData.BEGINNING, false, false, 1, 1 ) );

        l1 = new Label( duration_group, SWT.NONE );
        l1.setText( TextFactory.getText( "PerformanceAnalysisPage.detailed_percentage" ) );
        l1.setLayoutData( new GridData( GridData.BEGINNING, GridData.BEGINNING, false, false, 1, 1 ) );

        Spacer s3 = new Spacer( duration_group, 10, 10 );
        s3.setLayoutData( new GridData( GridData.BEGINNING, GridData.BEGINNING, false, false, 1, 1 ) );

        Composite detailed_duration_group = new Composite( duration_group, SWT.NONE );
        detailed_duration_group.setLayoutData( new GridData( GridData.BEGINNING, GridData.BEGINNING, false, false, 1, 1 ) );
        detailed_duration_group.setLayout( new GridLayout( 4, true ) );

        List<Integer> selected_percentages = settings.getDetailedDurationPercentages();
        _percentage_fields = new ArrayList<Button>();
        for ( int percent_setting : LoadtestAnalysisSettings.AVAILABLE_DETAILED_PERCENTAGES )
        {
            Button button = new Button( detailed_duration_group, SWT.CHECK );
            // Percent settings are whole numbers in thousandths, so dividing by 1000 gives the
            // fraction to display: 950 becomes 0.95, shown as a percentage.
            float percentage = percent_setting / 1000f;
            button.setText( NumberUtil.formatFractionAsPercent1DecimalDigitOptional( percentage ) );
            // Only values present in both the available list and the stored list start checked.
            if ( selected_percentages.contains( percent_setting ) )
            {
                button.setSelection( true );
            }
            _percentage_fields.add( button );
        }

        // Runs only after both rows are built, because it reads both master boxes and walks both
        // button lists; a row whose master starts unchecked starts disabled.
        updateButtonStates();

        Group failure_group = new Group( this, SWT.NONE );
        failure_group.setLayoutData( new GridData( GridData.FILL, GridData.BEGINNING, true, false ) );
        failure_group.setText( TextFactory.getText( "Failure_Rate_Goal" ) );
        failure_group.setLayout( new GridLayout( 2, false ) );

        l1 = new Label( failure_group, SWT.NONE );
        l1.setText( TextFactory.getText( "PerformanceAnalysisPage.failure_rate_prompt" ) );
        l1.setLayoutData( new GridData( GridData.BEGINNING, GridData.BEGINNING, false, false, 2, 1 ) );

        _summary_failure_rate = new Button( failure_group, SWT.CHECK );
        _summary_failure_rate.setText( TextFactory.getText( "PerformanceAnalysisPage.summary_page_failure_rate" ) );
        _summary_failure_rate.setLayoutData( new GridData( GridData.BEGINNING, GridData.BEGINNING, false, false, 2, 1 ) );
        _summary_failure_rate.setSelection( settings.isSummaryLevelPageFailureAnalysisEnabled() );

        _page_failure_rate = new Button( failure_group, SWT.CHECK );
        _page_failure_rate.setText( TextFactory.getText( "PerformanceAnalysisPage.page_failure_rate" ) );
        _page_failure_rate.setLayoutData( new GridData( GridData.BEGINNING, GridData.BEGINNING, false, false, 2, 1 ) );
        _page_failure_rate.setSelection( settings.isPageLevelFailureAnalysisEnabled() );

        _txn_failure_rate = new Button( failure_group, SWT.CHECK );
        _txn_failure_rate.setText( TextFactory.getText( "PerformanceAnalysisPage.txn_failure_rate" ) );
        _txn_failure_rate.setLayoutData( new GridData( GridData.BEGINNING, GridData.BEGINNING, false, false, 2, 1 ) );
        _txn_failure_rate.setSelection( settings.isTransactionLevelFailureAnalysisEnabled() );
    }

    /**
     * Copies the current selections into the given settings.
     */
    public boolean saveSettings( LoadtestAnalysisSettings settings )
    {
        // Writes every box into the given settings object in place and always returns true; the
        // three plain duration flags are copied straight across.
        settings.setMaxDurationAnalysisEnabled( _maximum_duration.getSelection() );
        settings.setAvgDurationAnalysisEnabled( _average_duration.getSelection() );
        settings.setAvgWaitAnalysisEnabled( _average_wait_time.getSelection() );

        // Stays 0 when the master box is off, in which case the stored factor list is left
        // untouched and the method is saved as disabled.
        int factors_selected = 0;
        if( _average_plus_stddev.getSelection() )
        {
            ArrayList<Integer> selected_factors = new ArrayList<Integer>();
            for( Button button : _stddev_factors )
            {
                if( button.getSelection() )
                {
                    try
                    {
                        int factor = Integer.parseInt( button.getText() );
                        selected_factors.add( factor );
                    }
                    catch( NumberFormatException e )
                    {
                        Debug.log
                                .out( "PerformanceAnalysisPage.performOk() - unable to parse label: " + button.getText() );
                    }
                    // Counted even when the label failed to parse, so such a box still counts
                    // toward keeping the method enabled, though its value is missing from the
                    // list.
                    factors_selected++;
                }
            }
            settings.setStandardDeviationFactors( selected_factors );
        }
        // With the master box on but every factor box unchecked, an empty list is stored and the
        // method is saved as disabled.
        if( factors_selected > 0 )
        {
            settings.setAvgPlusStdDevAnalysisEnabled( _average_plus_stddev.getSelection() );
        }
        else
        {
            settings.setAvgPlusStdDevAnalysisEnabled( false );
        }

        int percents_selected = 0;
        if( _percent_duration.getSelection() )
        {
            ArrayList<Integer> selected_percentages = new ArrayList<Integer>();
            // Parsing uses the default locale's percent format, so it relies on the labels being
            // written in that style.
            NumberFormat formatter = NumberFormat.getPercentInstance( Locale.getDefault() );
            for( Button button : _percentage_fields )
            {
                if( button.getSelection() )
                {
                    try
                    {
                        // A label reading 95% parses to 0.95; multiplied by 1000 and truncated to
                        // int this gives 950, the thousandths value the constructor divided by
                        // 1000.
                        int percent = ( int )( formatter.parse( button.getText() ).floatValue() * 1000f );
                        selected_percentages.add( percent );
                    }
                    catch( ParseException e )
                    {
                        Debug.log
                                .out( "PerformanceAnalysisPage.performOk() - unable to parse label: " + button.getText() );
                    }
                    percents_selected++;
                }
            }
            // Only checked boxes are kept, so unchecked percentages are removed from the stored
            // list.
            settings.setDetailedDurationPercentages( selected_percentages );
        }
        // As with the factors, detailed durations stay enabled only if at least one percentage box
        // was checked.
        if( percents_selected > 0 )
        {
            settings.setPercentageDurationAnalysisEnabled( _percent_duration.getSelection() );
        }
        else
        {
            settings.setPercentageDurationAnalysisEnabled( false );
        }

        settings.setSummaryLevelPageFailureAnalysisEnabled( _summary_failure_rate.getSelection() );
        settings.setPageLevelFailureAnalysisEnabled( _page_failure_rate.getSelection() );
        settings.setTransactionLevelFailureAnalysisEnabled( _txn_failure_rate.getSelection() );

        // The settings are persisted with save() only when _editing_preferences is true; a save
        // failure is logged and the method still returns true.
        if( _editing_preferences )
        {
            try
            {
                settings.save();
            }
            catch( IOException e )
            {
                Debug.log.out( "PerformanceAnalysisPage.performOk() - unable to save settings", e );
            }
        }

        return true;
    }

    /**
     * Enables each option row exactly when its master box is checked; disabled boxes keep their
     * checked state, and saveSettings skips them because it tests the master first.
     */
    private void updateButtonStates()
    {
        boolean enabled = _percent_duration.getSelection();
        for( Button button : _percentage_fields )
        {
            button.setEnabled( enabled );
        }

        enabled = _average_plus_stddev.getSelection();
        for( Button button : _stddev_factors )
        {
            button.setEnabled( enabled );
        }
    }

    @Override
    public void widgetDefaultSelected( SelectionEvent e ) {}

    @Override
    public void widgetSelected( SelectionEvent e )
    {
        // Only the two master boxes register this listener, and the source check limits the
        // refresh to them.
        if( e.getSource() == _percent_duration || e.getSource() == _average_plus_stddev )
        {
            updateButtonStates();
        }
    }

    /**
     * Chooses whether saveSettings also calls save() on the settings; starts false.
     */
    private boolean _editing_preferences = false;

    private Button _maximum_duration;
    private Button _average_duration;
    private Button _average_wait_time;
    private Button _average_plus_stddev;
    /**
     * Factor boxes in AVAILABLE_STDDEV_FACTORS order, whose labels hold the factor values.
     */
    private List<Button> _stddev_factors;
    private Button _percent_duration;
    /**
     * Detailed-percentage boxes in AVAILABLE_DETAILED_PERCENTAGES order, whose labels hold
     * formatted percentages parsed back on save.
     */
    private List<Button> _percentage_fields;
    private Button _summary_failure_rate;
    private Button _page_failure_rate;
    private Button _txn_failure_rate;

}
