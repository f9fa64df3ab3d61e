/*
 * Shows a wrapping label telling how long ago the displayed testcase was recorded, or when the
 * displayed replay started. It registers as a listener on the testcase selection context and
 * re-renders on every selection change. While an age is known, it re-checks itself every two
 * minutes with a display timer. Disposing the label unregisters the listener, after which updates
 * are ignored.
 */
package com.dalvinia.plugin.wpicore.editors.testcase;

import com.webperfcenter.trainer.model.HTTPTestCase;
import com.webperfcenter.util.DateUtil;
import com.webperfcenter.util.Debug;
import com.webperfcenter.util.TextFactory;
import com.dalvinia.util.Age;
import com.dalvinia.util.StringUtils;
import com.dalvinia.util.Utils;

import java.text.MessageFormat;
import java.util.Date;

import org.eclipse.jface.preference.JFacePreferences;
import org.eclipse.jface.resource.JFaceResources;
import org.eclipse.swt.SWT;
import org.eclipse.swt.events.DisposeEvent;
import org.eclipse.swt.events.DisposeListener;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Control;
import org.eclipse.swt.widgets.Label;

class AgeMonitor
  extends TestcaseSelectionContext.TestcaseChangeListener
{
  AgeMonitor( Composite parent, TestcaseSelectionContext context )
  {
    _label = new Label( parent, SWT.WRAP );
    _label.setForeground( JFaceResources.getColorRegistry().get( JFacePreferences.DECORATIONS_COLOR ) );
    _label.addDisposeListener( new DisposeListener()
    {
      @Override
      public void widgetDisposed( DisposeEvent e )
      {
        // Ties unregistering to the label's lifetime.
        AgeMonitor.this.destroy();
      }
    } );

    _tc_selection = context;
    // Initial text is rendered only when a testcase is already displayed; otherwise the label
    // stays empty until the first selection change.
    if( _tc_selection.getDisplayedTestcase() != null )
    {
      updateLabel( true );
    }

    _tc_selection.addListener( this );
  }

  void destroy()
  {
    // A null context marks a prior destroy, so repeated calls do nothing.
    if( _tc_selection == null )
      return;

    _tc_selection.removeListener( this );
    _tc_selection = null;
    _label = null;
  }

  public void updateLabel( boolean flushcache )
  {
    // A timer scheduled before destroy can still fire; this guard makes it a no-op.
    if( _label == null )
      return;

    Age.AgeComponent comp = null;
    try
    {
      HTTPTestCase testcase = _tc_selection.getDisplayedTestcase();

      // Active or zero-length testcases produce no age, so comp stays null and the label is
      // blanked.
      if( testcase.isActive() || testcase.getDuration() == 0 )
      {
        ;  // still recording
      }
      else
      {
        Date start_time;
        if( _tc_selection.isReplay() )
        {
          start_time = _tc_selection.getDisplayedReplay().getStartTime();
        }
        else
        {
          long timestamp = _tc_selection.getDisplayedTestcase().getStartTime();
          if( DateUtil.isValidCreationDateForLoadTesterObject( timestamp ) )
          {
            start_time = new Date( timestamp );
          }
          else
          {
            start_time = null;
          }
        }

        if( start_time != null )
        {
          Age age = Age.measureTimeSince( start_time );
          // Only the first component of the measured age is shown.
          comp = age.getValues().get( 0 );
        }
      }
    }
    catch( RuntimeException re )
    {
      // Any runtime failure while resolving is logged and leaves comp null, which empties the
      // label.
      Debug.log.out( "AgeMonitor - error resolving age of current testcase: ", re );
    }

    // Text is rewritten only when forced or when the component changed; for example, a timer tick
    // that still measures the same value leaves the label untouched.
    if( flushcache || ! Utils.equal( comp, _last_age_component ) )
    {
      _last_age_component = comp;
      _label.setText( StringUtils.escapeStringForSwtWidget( getLabelMessage() ) );
    }

    // The flag keeps at most one timer pending; once comp is null, no further tick is scheduled,
    // so updates stop for a testcase without an age.
    if( comp != null && ! _update_scheduled )
    {
      _update_scheduled = true;
      _label.getDisplay().timerExec( LABEL_AUTO_UPDATE_DELAY_MS, new Runnable()
      {
        public void run()
        {
          _update_scheduled = false;
          updateLabel( false );
        }
      } );
    }
  }

  private String getLabelMessage()
  {
    if( _last_age_component == null )
      return "";

    String[] agestring;
    // Units ordered before HOURS fall under the fixed recent text, so 45 minutes shows as recent
    // while 3 hours uses the component's own text.
    if( _last_age_component.getUnit().compareTo( Age.Unit.HOURS ) < 0 )
    {
      agestring = AGE_MESSAGE_UNDER_1_HOUR;
    }
    else
    {
      agestring = new String[] { _last_age_component.toString() };
    }

    MessageFormat format;
    if( _tc_selection.isReplay() )
    {
      format = AGE_MESSAGE_FORMAT_REPLAY;
    }
    else
    {
      format = AGE_MESSAGE_FORMAT_RECORDING;
    }

    return format.format( agestring );
  }

  /**
   * Measures both formats filled with the recent text only; longer age strings are not considered.
   */
  public int estimateLengthOfLongestMessage()
  {
    String s1 = AGE_MESSAGE_FORMAT_RECORDING.format( AGE_MESSAGE_UNDER_1_HOUR );
    String s2 = AGE_MESSAGE_FORMAT_REPLAY.format( AGE_MESSAGE_UNDER_1_HOUR );
    return Math.max( s1.length(), s2.length() );
  }

  @Override
  public void testcaseSelectionChanged( TestcaseSelectionContext context )
  {
    updateLabel( true );
  }

  public Control getControl()
  {
    return _label;
  }


  private Label _label;
  private TestcaseSelectionContext _tc_selection;
  private Age.AgeComponent _last_age_component;
  /**
   * Set while a timer is pending and cleared when it fires.
   */
  boolean _update_scheduled;

  private static final String[] AGE_MESSAGE_UNDER_1_HOUR = { TextFactory.getText( "AgeMonitor.recent" ) };
  private static final MessageFormat
      AGE_MESSAGE_FORMAT_RECORDING = new MessageFormat( TextFactory.getText( "AgeMonitor.message_recording" ) );
  private static final MessageFormat
      AGE_MESSAGE_FORMAT_REPLAY = new MessageFormat( TextFactory.getText( "AgeMonitor.message_replay" ) );
  //
  // TEXT KEYS FOR RESOURCE WORDS #DO NOT DELETE#
  //
  // AgeMonitor.message_recording
  // AgeMonitor.message_replay
  // AgeMonitor.recent
  //
  private static final int LABEL_AUTO_UPDATE_DELAY_MS = 2 * 60 * 1000;
}
