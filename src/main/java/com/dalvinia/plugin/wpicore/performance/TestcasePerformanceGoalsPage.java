/*
 * Shows a settings panel where the user picks whether a test case has a default page duration goal
 * and, for HTTP test cases only, a default transaction duration goal. The constructor builds one
 * radio group per goal kind and fills it from the test case's current goals. When a kind has no
 * goal, the constructor instead fills it from the last value saved through this page or from the
 * system default. Selecting a radio button enables or disables the matching duration widget.
 * saveSettings writes the chosen goals back to the same test case and records any entered
 * durations in the goal classes' static LAST_ENTERED fields, so a later page can offer them again.
 */
package com.dalvinia.plugin.wpicore.performance;

import com.webperfcenter.trainer.model.HTTPTestCase;
import com.webperfcenter.trainer.model.SystemProperties;
import com.webperfcenter.util.TextFactory;
import com.dalvinia.datamodel.goals.DurationGoal;
import com.dalvinia.datamodel.goals.NoPageDurationGoal;
import com.dalvinia.datamodel.goals.NoTransactionDurationGoal;
import com.dalvinia.datamodel.goals.PageDurationGoal;
import com.dalvinia.datamodel.goals.TransactionDurationGoal;
import com.dalvinia.plugin.wpicore.widgets.duration.DurationWidget;
import com.dalvinia.realbrowsers.model.testcase.ITestcase;
import com.dalvinia.swt.Spacer;
import com.dalvinia.util.Duration;

import java.util.EnumSet;

import org.eclipse.swt.SWT;
import org.eclipse.swt.events.SelectionEvent;
import org.eclipse.swt.events.SelectionListener;
import org.eclipse.swt.layout.GridData;
import org.eclipse.swt.layout.GridLayout;
import org.eclipse.swt.widgets.Button;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Group;

/**
 * The performance goal settings page.
 */

 public class TestcasePerformanceGoalsPage extends Composite 
    implements SelectionListener
{
   
   
   // CONSTRUCTING *******************************************************************************
   
   
   /**
    * Constructs the page from the elements passed.
    */
    public TestcasePerformanceGoalsPage( Composite parent, ITestcase testcase )
    {
       super( parent, SWT.NULL );
       
       // Kept so saveSettings writes back to the same test case whose goals were loaded here.
       _testcase = testcase;
       
       // The main layout
       setLayout( new GridLayout(1, false) );
       
       // Create a group for the default page duration
       Group group = new Group( this, SWT.NULL );
       // Three columns: the radio buttons span all three, and the row below them is a spacer in
       // column one with the duration widget across the other two, which indents the widget under
       // its buttons.
       group.setLayout( new GridLayout(3, false) );
       group.setLayoutData( new GridData(SWT.FILL, GridData.CENTER, true, false, 1, 1) );
       group.setText( TextFactory.getText("Page_Duration") );
       
       // The No Goal button
       _no_page_goal_button = new Button( group, SWT.RADIO );
       _no_page_goal_button.setText( TextFactory.getText("No_default_goal") );
       _no_page_goal_button.setLayoutData( new GridData(SWT.FILL, GridData.CENTER, true, false, 3, 1) );
       _no_page_goal_button.addSelectionListener( this );
       
       // The page duration button
       _page_goal_button = new Button( group, SWT.RADIO );
       _page_goal_button.setText( TextFactory.getText("TestcasePerformanceSettingsEditor.default") );
       _page_goal_button.setLayoutData( new GridData(SWT.FILL, GridData.CENTER, true, false, 3, 1) );
       _page_goal_button.addSelectionListener( this );
       
       // Spacer
       Spacer spacer = new Spacer( group, 20, 10 );
       spacer.setLayoutData( new GridData(SWT.FILL, GridData.CENTER, false, false, 1, 1) );
       
       // The page duration widget
       _page_goal_duration = new DurationWidget( group, SWT.NULL, 
          EnumSet.of(Duration.Unit.MILLISECONDS, Duration.Unit.SECONDS, Duration.Unit.MINUTES) );
       _page_goal_duration.setLayoutData( new GridData(SWT.BEGINNING, GridData.CENTER, false, false, 2, 1) );
       
       // Set the initial values for the page duration goal
       DurationGoal goal = testcase.getDefaultDurationGoal();
       // A missing goal is handled the same as an explicit NoPageDurationGoal, so both start with
       // "no goal" selected and the duration disabled.
       if ( goal == null || goal instanceof NoPageDurationGoal )
       {
          _no_page_goal_button.setSelection(true);
          _page_goal_duration.setEnabled(false);
          // The disabled widget is still pre-filled, so switching to a goal shows a sensible
          // value: the last duration saved from this page if one was stored (greater than zero),
          // otherwise the system default.
          if ( PageDurationGoal.LAST_ENTERED > 0 )
             _page_goal_duration.setSelection( Duration.millisecondsToDuration(PageDurationGoal.LAST_ENTERED) );
          else _page_goal_duration.setSelection( Duration.millisecondsToDuration(SystemProperties.getInstance().getDefaultPageDurationGoal()) );
       }
       else
       {
          _page_goal_button.setSelection(true);
          _page_goal_duration.setEnabled(true);
          // Only this branch reads the test case's own value; getMaxDuration is taken as
          // milliseconds and converted for display.
          _page_goal_duration.setSelection( Duration.millisecondsToDuration(goal.getMaxDuration()) );
       }
       
       
       // The transaction duration stuff only applies to HTTP test cases
       if ( testcase instanceof HTTPTestCase )
       {
          // The cast is guarded by the instanceof test, and the transaction fields stay null for
          // other test case types.
          HTTPTestCase http_testcase = (HTTPTestCase)testcase;
          
          // Create a group for the default tansaction duration
          group = new Group( this, SWT.NULL );
          group.setLayout( new GridLayout(3, false) );
          group.setLayoutData( new GridData(SWT.FILL, GridData.CENTER, true, false, 1, 1) );
          group.setText( TextFactory.getText("Transaction_Duration") );
          
          // The No Goal button
          _no_txn_goal_button = new Button( group, SWT.RADIO );
          _no_txn_goal_button.setText( TextFactory.getText("No_default_goal") );
          _no_txn_goal_button.setLayoutData( new GridData(SWT.FILL, GridData.CENTER, true, false, 3, 1) );
          _no_txn_goal_button.addSelectionListener( this );
          
          // The Transaction duration button
          _txn_goal_button = new Button( group, SWT.RADIO );
          _txn_goal_button.setText( TextFactory.getText("TestcasePerformanceSettingsEditor.default") );
          _txn_goal_button.setLayoutData( new GridData(SWT.FILL, GridData.CENTER, true, false, 3, 1) );
          _txn_goal_button.addSelectionListener( this );
          
          // Spacer
          spacer = new Spacer( group, 20, 10 );
          spacer.setLayoutData( new GridData(SWT.FILL, GridData.CENTER, false, false, 1, 1) );
          
          // The transaction duration widget
          _txn_goal_duration = new DurationWidget( group, SWT.NULL, 
             EnumSet.of(Duration.Unit.MILLISECONDS, Duration.Unit.SECONDS, Duration.Unit.MINUTES) );
          _txn_goal_duration.setLayoutData( new GridData(SWT.BEGINNING, GridData.CENTER, false, false, 2, 1) );
          
          // Set the initial values for the transaction duration goal
          TransactionDurationGoal txn_goal = http_testcase.getDefaultTransactionDurationGoal();
          // As with the page goal, a null transaction goal counts as no goal.
          if ( txn_goal == null || txn_goal instanceof NoTransactionDurationGoal )
          {
             _no_txn_goal_button.setSelection(true);
             _txn_goal_duration.setEnabled(false);
             // Unlike the page branch, the stored value is wrapped directly as a millisecond
             // Duration rather than passed through millisecondsToDuration.
             if ( TransactionDurationGoal.LAST_ENTERED > 0 )
                _txn_goal_duration.setSelection( new Duration(TransactionDurationGoal.LAST_ENTERED, Duration.Unit.MILLISECONDS) );
             else _txn_goal_duration.setSelection( Duration.millisecondsToDuration(SystemProperties.getInstance().getDefaultTransactionDurationGoal()) );
          }
          else
          {
             _txn_goal_button.setSelection(true);
             _txn_goal_duration.setEnabled(true);
             // An existing transaction goal's maximum is likewise shown as a millisecond Duration.
             _txn_goal_duration.setSelection( new Duration(txn_goal.getMaxDuration(), Duration.Unit.MILLISECONDS) );
          }
       }
    }
    
    
    
    
    
    // OPERATIONS *********************************************************************************
    
    
    /**
     * Saves the settings.
     */
    public void saveSettings()
    {
       // Save the page duration settings
       if ( _no_page_goal_button.getSelection() )
          _testcase.setDefaultDurationGoal( new NoPageDurationGoal() );
          
       else
       {
          // The chosen duration is converted to milliseconds and narrowed to int; for example, 2.5
          // seconds becomes 2500.
          int goal = (int)_page_goal_duration.getSelection().toMilliSeconds();
          _testcase.setDefaultDurationGoal( new PageDurationGoal(goal) );
          // Because the field is static, the value is shared by every later page. After saving
          // 2500, a test case with no page goal opens with 2500 ms pre-filled in the disabled
          // widget.
          PageDurationGoal.LAST_ENTERED = goal;
       }
       
       // The transaction duration stuff only applies to HTTP Test cases
       if ( _testcase instanceof HTTPTestCase )
       {
          // The same instanceof check as in the constructor decides this, so the transaction
          // buttons read below were created for this test case.
          HTTPTestCase http_testcase = (HTTPTestCase)_testcase;
          if ( _no_txn_goal_button.getSelection() )
             http_testcase.setTransactionDurationGoal( new NoTransactionDurationGoal() );
          
          else
          {
             // The transaction duration is converted to milliseconds the same way as the page
             // duration, and is also recorded as the last entered value.
             int goal = (int)_txn_goal_duration.getSelection().toMilliSeconds();
             http_testcase.setTransactionDurationGoal( new TransactionDurationGoal(goal) );
             TransactionDurationGoal.LAST_ENTERED = goal;
          }
       }
    }

    
    
    
    // SELECTION LISTENER METHODS ******************************************************************

    
    /**
     * Unutilized.
     */
    @Override
    public void widgetDefaultSelected( SelectionEvent e )
    {
    }
    
    
    /**
     * Called whenever one of the goal buttons is selected; enables or disables the matching duration.
     */
    @Override
    public void widgetSelected( SelectionEvent e )
    {
       // The source is matched by identity against each radio button. The transaction branches can
       // only match for HTTP test cases, because only then were those buttons created with this
       // listener.
       if ( e.getSource() == _no_page_goal_button )
          _page_goal_duration.setEnabled(false);
       
       else if ( e.getSource() == _page_goal_button )
          _page_goal_duration.setEnabled(true);
       
       else if ( e.getSource() == _no_txn_goal_button )
          _txn_goal_duration.setEnabled(false);
       
       else if ( e.getSource() == _txn_goal_button )
          _txn_goal_duration.setEnabled(true);
    }

    
    
    
    // MEMBERS ************************************************************************************

    
    /** The testcase */
    private ITestcase _testcase;
    
    /** The page duration goal button. */
    private Button _page_goal_button;
    
    /** The no page goal button. */
    private Button _no_page_goal_button;
    
    /** The page duration goal. */
    private DurationWidget _page_goal_duration;
    
    /** The transaction duration goal button. */
    private Button _txn_goal_button;
    
    /** The no transaction goal button. */
    private Button _no_txn_goal_button;
    
    /** The transaction duration goal. */
    private DurationWidget _txn_goal_duration;
}
