/*
 * Builds a one-row SWT editor for how many replays to keep, made of a checkbox, a numeric spinner
 * and a trailing label. A context object decides whether the value belongs to a single testcase or
 * to the system-wide default. setContext loads that context's effective limit into the widgets and
 * clears the modified flag. applySelection writes back only if the user touched a widget since
 * then. A limit of zero means "no limit", so an unchecked box is stored as 0. setContext must be
 * called before applySelection, since the context field starts unset.
 */
package com.dalvinia.plugin.wpicore.replay;

import com.webperfcenter.trainer.model.HTTPTestCase;
import com.webperfcenter.trainer.model.SystemProperties;
import com.webperfcenter.util.TextFactory;
import com.dalvinia.swt.events.ControlEnableSynchronizer;

import org.eclipse.swt.SWT;
import org.eclipse.swt.layout.RowLayout;
import org.eclipse.swt.widgets.Button;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Control;
import org.eclipse.swt.widgets.Event;
import org.eclipse.swt.widgets.Label;
import org.eclipse.swt.widgets.Listener;
import org.eclipse.swt.widgets.Spinner;

/**
 * SWT Editor for setting the replay retention limit for a testcase.
 *   
 */
public class ReplayRetentionLimitEditor
  {
    public ReplayRetentionLimitEditor(Composite parent)
      {
        _control = new Composite(parent, SWT.NONE);
        
        RowLayout layout = new RowLayout(SWT.HORIZONTAL);
        layout.center = true;
        layout.marginBottom = 0;
        layout.marginTop = 0;
        layout.marginLeft = 0;
        layout.marginRight = 0;
        _control.setLayout(layout);
        
        _limit_active = new Button(_control, SWT.CHECK);
        _limit_active.setText(TextFactory.getText("ReplayRetentionLimitEditor.limitmessage1"));
        
        _selected_value = new Spinner(_control, SWT.BORDER);
        // Arguments are selection, minimum, maximum, digits, increment and page increment: start
        // at 1, range 1 to 100, whole numbers, step 1, page step 10.
        _selected_value.setValues(1, 1, 100, 0, 1, 10);
        
        // Any checkbox toggle or spinner edit marks the editor dirty, which is what lets
        // applySelection write at all.
        Listener modifylistener = new Listener() {
          public void handleEvent(Event event)
            {
              _modified = true;
            }
          };
        _limit_active.addListener(SWT.Selection, modifylistener);
        _selected_value.addListener(SWT.Modify, modifylistener);
        
        ControlEnableSynchronizer.synchronize(_limit_active, _selected_value, false);
        
        Label messagemore = new Label(_control, SWT.NONE);
        messagemore.setText(TextFactory.getText("ReplayRetentionLimitEditor.limitmessage2"));
      }
    
    
    /**
     * Where a limit is read and stored; setContext treats only a positive effective limit as an
     * active one.
     */
    public static interface ReplayRetentionLimitContext
      {      
        public int getEffectiveLimit();
        public void setLimit(boolean active, int value);
      }

    
    public static class TestcaseReplayRententionLimitContext implements ReplayRetentionLimitContext
      {
        /**
         * Package-private; code outside the package reaches this through setContext(HTTPTestCase).
         */
        TestcaseReplayRententionLimitContext(HTTPTestCase testcase)
          {
            _testcase = testcase;
          }
        
        public int getEffectiveLimit()
          {
            return _testcase.getEffectiveReplayRetentionLimit();
          }
        
        public void setLimit(boolean active, int value)
          {
            // An inactive limit is stored as 0 whatever the spinner shows; for example, unchecked
            // with the spinner at 25 saves 0.
            if (!active) value = 0; 
            _testcase.setReplayRetentionLimit(value);
          }
        
        private final HTTPTestCase _testcase;        
      }

    
    public static class DefaultReplayRententionLimitContext implements ReplayRetentionLimitContext
    {
      DefaultReplayRententionLimitContext(SystemProperties sysprops)
        {
          _systemprops = sysprops;
        }
      
      public int getEffectiveLimit()
        {
          return _systemprops.getDefaultReplayRententionLimit();
        }
      
      public void setLimit(boolean active, int value)
        {
          if (!active) value = 0; 
          _systemprops.setDefaultReplayRetentionLimit(value);
        }
      
      private final SystemProperties _systemprops;        
    }

    
    public Control getControl()
      {
        return _control;
      }
    
    public void applySelection()
      { 
        // With no user edit since setContext, nothing is written, so simply opening and closing
        // the editor leaves the stored value as it was.
        if (!_modified) return;
        
        // The context, not the editor, turns an unchecked box into 0.
        _context.setLimit(_limit_active.getSelection(), _selected_value.getSelection());
      }
    
    public void setContext(ReplayRetentionLimitContext context)
      {
        int value = context.getEffectiveLimit();
        // For example, an effective limit of 0 clears the box, disables the spinner and leaves its
        // old value, while 7 checks the box and shows 7.
        boolean limiting = value > 0;
        _limit_active.setSelection(limiting);
        _selected_value.setEnabled(limiting);
        if (limiting) _selected_value.setSelection(value);
        
        // Cleared after the widgets are filled, so loading a context never counts as an edit.
        _modified = false;
        _context = context;
      }
    
    public void setContext(HTTPTestCase testcase)
      {
        setContext(new TestcaseReplayRententionLimitContext(testcase));
      }
    
        
    public void setContext(SystemProperties sysprops)
      {
        setContext(new DefaultReplayRententionLimitContext(sysprops));
      }
    
    
    private final Composite _control;
    private final Button _limit_active;
    private final Spinner _selected_value;
    private ReplayRetentionLimitContext _context;
    /**
     * Set by the widget listener and cleared by setContext.
     */
    boolean _modified;
  }
