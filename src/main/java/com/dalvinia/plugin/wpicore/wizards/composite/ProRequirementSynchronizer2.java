package com.dalvinia.plugin.wpicore.wizards.composite;

import com.webperfcenter.util.TextFactory;
import com.dalvinia.plugin.wpicore.editors.identity.IdentityEditor;
import com.dalvinia.realbrowsers.model.testcase.ITestcase;
import com.dalvinia.swt.WPImageCache;

import java.util.ArrayList;
import java.util.HashMap;

import org.eclipse.swt.SWT;
import org.eclipse.swt.layout.GridData;
import org.eclipse.swt.layout.GridLayout;
import org.eclipse.swt.widgets.Button;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Event;
import org.eclipse.swt.widgets.Label;
import org.eclipse.swt.widgets.Listener;
import org.eclipse.ui.PlatformUI;

/**
 * Manages the Pro/Lite indicators shown for wizard options, based on whether or not the currently selected actions require a Pro-only feature to
 * be enabled.
 * 
 * This class can be used in three ways:
 * 
 * *) You can add ProRequirementListener objects that respond to notifications about whether or not the current state of the product
 * requires a Pro-only feature.
 * 
 * *) You can add ProRequirementMonitor objects that are notified when the current state of the product is being evaluated for Pro-requirements, and
 * which can remember settings internally based on fields having been filled in at the time this notification is made. Those settings are
 * used later when ProRequirementListener are notified.
 * 
 * *) You can create additional flags that record the settings of, e.g., checkboxes, and tell the synchronizer that selecting those checkboxes
 * requires that a Pro-only feature be flipped on or off.
 */
@Deprecated
public class ProRequirementSynchronizer2
{
   /**
    * These keys are used to computationally determine when a requested combination of settings requires that Pro-only features be enabled.
    * 
    * There are three major classes of keys:
    * 
    * *) REQUIRES_PRO means that we know that the item requires Pro
    * 
    * *) ENTIRE_* keys mean that we are including entire wizards in the setup of the given feature. It's possible to configure subwizards in a set way
    * such that Pro keys can then be switched on and off, much like the checkboxes and selections in the Validation work.
    * 
    * *) ALL OTHER KEYS indicate that the subwizards which are configured as a default configuration by the autoconfigure mechanisms may or may not
    * require Pro.
    */
   @Deprecated
   public static enum Key
   {
      /**
       * Only the keys tested in evaluate() change the result. A key never set reads as null, and
       * most tests there treat null differently from FALSE.
       */
      REQUIRES_PRO, ENTIRE_VALIDATION_WIZARD, VALIDATION_WIZARD, ENTIRE_AUTHENTICATION_WIZARD, ENTIRE_WEB_FORM_AUTHENTICATION_SUBWIZARD, ENTIRE_CONNECTION_AUTHENTICATION_SUBWIZARD, RUN_ASM, IGNORE, CAN_CREATE_DATASET, CAN_REUSE_DATASET, CAN_REUSE_FROM_ANOTHER_TESTCASE, CAN_REUSE_DATASET_IDENTITY_PAGE, CAN_REUSE_FROM_ANOTHER_TESTCASE_IDENTITY_PAGE, ADVANCED_OPTIONS, DISABLE_EVERYTHING;
      
      /**
       * Keys that need Pro on their own. createProFlaggedButton gives these the Pro icon and wires
       * their buttons to the synchronizer.
       */
      public boolean isProFeature()
      {
         switch(this)
         {
            case REQUIRES_PRO:
            case ENTIRE_WEB_FORM_AUTHENTICATION_SUBWIZARD:
            case CAN_CREATE_DATASET:
            case CAN_REUSE_DATASET_IDENTITY_PAGE:
            case CAN_REUSE_FROM_ANOTHER_TESTCASE_IDENTITY_PAGE:
               return true;
         }
         
         return false;
      }
      
      /**
       * Keys that lead to Pro features without needing Pro themselves; these get the Pro/Lite
       * icon. The isProFeature check keeps the two sets from overlapping.
       */
      public boolean isGatewayToProFeature()
      {
         // If we're a Pro feature, we don't "give access" to Pro features
         if(isProFeature())
         {
            return false;
         }
         
         switch (this)
         {
            case ENTIRE_AUTHENTICATION_WIZARD:
            case ENTIRE_CONNECTION_AUTHENTICATION_SUBWIZARD:
            case CAN_REUSE_DATASET:
            case CAN_REUSE_FROM_ANOTHER_TESTCASE:
               return true;
         }
         
         return false;
      }
   }
   
   
   public ProRequirementSynchronizer2(ITestcase testcase)
   {
      _testcase = testcase;
      _listeners = new ArrayList<ProRequirementListener>();
      _monitors = new ArrayList<ProRequirementMonitor>();
   }
   
   /**
    * Boxed Booleans are compared by reference here. Autoboxed values are the shared TRUE/FALSE
    * instances, so storing the value already held schedules nothing. Setting null on an unset key
    * is also no change.
    */
   public void setFlag(Key key, Boolean value)
   {
      if(_settings.get(key) != value)
      {
         _settings.put(key, value);
         
         asyncEvaluate();
      }
   }
   
   public void refresh()
   {
      asyncEvaluate();
   }
   
   /**
    * Coalesces any number of requests into one evaluate() on the UI thread. While a pass is
    * pending or running, further calls return at once, so flags set by monitors during evaluate()
    * do not queue another pass.
    */
   private void asyncEvaluate()
   {
      if(_dirty)
         return;

      // Since we're calling evaluate() multiple times in certain sets of circumstances, we're going to defer the call to this until later. Otherwise,
      // we end up with back log in the notification queue
      _dirty = true;
      PlatformUI.getWorkbench().getDisplay().asyncExec(new Runnable()
      {
         @Override
         public void run()
         {
            try
            {
               evaluate();
            }
            finally
            {
               // Cleared in finally so that an exception from a monitor or listener does not block
               // all later evaluations.
               _dirty = false;
            }
         }
      });
   }
   
   /**
    * Invoke the monitor, which should collect any relevant configuration. Based on the current settings, notify the listeners on whether the current
    * configuration requires pro.
    */
   private void evaluate()
   {
      // Monitors run first and write their flags before any flag is read below. They run in list
      // order, so a later monitor writing the same key wins.
      for(ProRequirementMonitor monitor : _monitors)
         monitor.testProRequirement(this);
      
      boolean is_required = false;
      
      // If anyone has explicitly provided a requirements test, use it instead of the entry below
      if(_settings.get(Key.REQUIRES_PRO) != null)
      {
         // An explicit REQUIRES_PRO overrides every other flag, whether it is TRUE or FALSE.
         is_required = _settings.get(Key.REQUIRES_PRO);
      }
      else if((_settings.get(Key.ADVANCED_OPTIONS) != Boolean.TRUE)
         || (_settings.get(Key.DISABLE_EVERYTHING) == Boolean.FALSE))
      {
      // Reached unless ADVANCED_OPTIONS is TRUE and DISABLE_EVERYTHING is unset or TRUE; in that
      // case the result stays false. An unset ENTIRE_AUTHENTICATION_WIZARD counts as included.
      if(_settings.get(Key.ENTIRE_AUTHENTICATION_WIZARD) != Boolean.FALSE)
      {
         if(_settings.get(Key.ENTIRE_WEB_FORM_AUTHENTICATION_SUBWIZARD) == Boolean.TRUE)
            is_required |= true;

         if(_settings.get(Key.ENTIRE_CONNECTION_AUTHENTICATION_SUBWIZARD) == Boolean.TRUE)
         {
            if(_settings.get(Key.CAN_CREATE_DATASET) == Boolean.TRUE)
               is_required |= true;
            // Reuse needs Pro unless its identity page flag is explicitly FALSE. For example,
            // CAN_REUSE_DATASET TRUE with the identity page unset gives true.
            if(_settings.get(Key.CAN_REUSE_DATASET) == Boolean.TRUE
               && _settings.get(Key.CAN_REUSE_DATASET_IDENTITY_PAGE) != Boolean.FALSE)
               is_required |= true;
            if(_settings.get(Key.CAN_REUSE_FROM_ANOTHER_TESTCASE) == Boolean.TRUE
               && _settings.get(Key.CAN_REUSE_FROM_ANOTHER_TESTCASE_IDENTITY_PAGE) != Boolean.FALSE)
               is_required |= true;
         }
      }
      if(_settings.get(Key.ADVANCED_OPTIONS) != Boolean.FALSE )
      {
         if(_settings.get(Key.ENTIRE_VALIDATION_WIZARD) != Boolean.FALSE && _settings.get(Key.VALIDATION_WIZARD) == Boolean.TRUE)
         {}
      }
      }
         
      // Every listener gets the result on every pass, whether or not it changed.
      for(ProRequirementListener listener : _listeners)
         listener.notifyProRequirement(is_required);
   }
   
   /**
    * Add a listener who wants to be notified every time a user changes a setting in the product that would transition the requirements between
    * "default" and "requires Pro."
    * 
    * The listener will be initially notified after this call.
    */
   public void addListener(ProRequirementListener listener)
   {
      // The first notification arrives on a later turn of the UI event loop, not during this call.
      _listeners.add(listener);
      asyncEvaluate();
   }
   
   /**
    * Adds a monitor that will capture settings every time the settings are evaluated.
    */
   public void addMonitor(ProRequirementMonitor monitor)
   {
      // Each call adds another entry, so the same monitor added twice runs twice per pass.
      _monitors.add(monitor);

      // We don't evaluate right now, but we do defer evaluation in case duplicates are added.
      asyncEvaluate();
   }

   /**
    * Create a Pro/Lite indicator that changes based on the current settings.
    * @param parent -- the parent control
    * @return a composite, containing an icon and a piece of text
    */
   public Composite createIndicatorLabel(Composite parent)
   {
      Composite lite_pro_indicator = new Composite(parent, SWT.NONE);
      lite_pro_indicator.setLayout(new GridLayout(2, false));
      
      final Label lite_pro_indicator_image = new Label(lite_pro_indicator, SWT.NONE);
      final Label lite_pro_indicator_text = new Label(lite_pro_indicator, SWT.NONE);
      lite_pro_indicator_image.setLayoutData(new GridData(SWT.FILL, SWT.CENTER, false, false));
      lite_pro_indicator_text.setLayoutData(new GridData(SWT.FILL, SWT.CENTER, true, false));
      
      // Until the first evaluation the text is empty and the image shows Pro.
      lite_pro_indicator_image.setImage(WPImageCache.getInstance().getImage("ProIcon-25x16.png"));
      
      // Called from evaluate() on the UI thread, so the labels can be updated directly.
      addListener(new ProRequirementListener()
      {
         @Override
         public void notifyProRequirement(boolean is_required)
         {
            if(is_required)
            {
               lite_pro_indicator_text.setText(TextFactory.getText("ProRequirementSynchronizer.selection_requires_pro"));
               lite_pro_indicator_image.setImage(WPImageCache.getInstance().getImage("ProIcon-25x16.png"));
            }
            else
            {
               lite_pro_indicator_text.setText(TextFactory.getText("ProRequirementSynchronizer.supported_under_lite"));
               lite_pro_indicator_image.setImage(WPImageCache.getInstance().getImage("LiteIcon-25x16.png"));
            }
         }
         
      });
      
      return lite_pro_indicator;
   }
   
   /**
    * Given a button, connect that button to a check on its state that will let the synchronizer know whether or not the button
    * being selected requires Pro to be enabled.
    * 
    * @param authority -- the determining Key object that specifies whether the current product state requires Pro.
    * @param _button -- an SWT Button object, which might be a checkbox or a button.
    */
   public void connectToButton(final Key authority, final Button _button)
   {
      // The button is read at evaluation time rather than in the selection event, so selection set
      // from code is picked up by the next refresh().
      _monitors.add(new ProRequirementMonitor()
      {
         @Override
         public void testProRequirement(ProRequirementSynchronizer2 synchronizer)
         {
            // _dirty is set during evaluate(), so this setFlag does not schedule a further pass.
            setFlag(authority, _button.getSelection());
         }
      });
      
      // Only schedules a pass; the monitor above reads the button.
      Listener listener = new Listener()
      {
         @Override
         public void handleEvent(Event event)
         {
            asyncEvaluate();
         }
      };
      
      // Checkboxes are actually backed by Button objects, as well, so this handles both
      _button.addListener(SWT.Selection, listener);
      
      asyncEvaluate();
   }

   private final HashMap<Key, Boolean> _settings = new HashMap<Key, Boolean>();
   private final ArrayList<ProRequirementListener> _listeners;
   private final ArrayList<ProRequirementMonitor> _monitors;
   private final ITestcase _testcase;
   private boolean _dirty = false;
   
   private interface ProRequirementListener
   {
      public void notifyProRequirement(boolean is_required);
   }
   
   public interface ProRequirementMonitor
   {
      public void testProRequirement(ProRequirementSynchronizer2 synchronizer);
   }
   
   /**
    * Holds the widgets built by createProFlaggedButton, with the label to the right of the button
    * in a two-column grid.
    */
   public static class ProButton
   {
      public Composite _composite;
      public Button _button;
      public Label _label;
   }
   
   /**
    * Creates a button and, if needed, a Pro-feature indicator. This method will connect additional wizard state unless the Key tells us that Pro is not
    * directly required.
    */
   public ProButton createProFlaggedButton(Composite parent, int swt_flags, Key key)
   {
      ProButton result = new ProButton();
      result._composite = new Composite(parent, SWT.NONE);
      result._button = new Button(result._composite, swt_flags);
      result._label = new Label(result._composite, SWT.NONE);
      result._composite.setLayout(new GridLayout(2, false));
      result._button.setLayoutData(new GridData(GridData.BEGINNING, GridData.BEGINNING, false, false));
      result._label.setLayoutData(new GridData(GridData.BEGINNING, GridData.BEGINNING, false, false));
      
      // A null key, or one that is neither a Pro feature nor a gateway, gives a button with no
      // icon and no effect on the result.
      if(key != null)
      {
         if(key.isProFeature())
            result._label.setImage(WPImageCache.getInstance().getImage("ProIcon-25x16.png"));
         else if(key.isGatewayToProFeature())
            result._label.setImage(WPImageCache.getInstance().getImage("ProLiteIcon-25x16.png"));
         
         if(key.isProFeature() || key.isGatewayToProFeature())
            connectToButton(key, result._button);
      }
      
      return result;
   }
   
   /**
    * Connect to an identity editor so that the given key is flagged whenever the edited identity has Pro content.
    *
    * Identity objects require Pro if they have Pro content.
    */
   public void connectToIdentityEditor(final IdentityEditor editor, final Key key)
   {
      // With no identity loaded the key is set to FALSE rather than left unset. An unset
      // identity-page key counts as requiring Pro in evaluate().
      _monitors.add(new ProRequirementMonitor()
      {
         @Override
         public void testProRequirement(ProRequirementSynchronizer2 synchronizer)
         {
            boolean requires_pro = false;
            
            if(editor.getIdentity() != null)
               requires_pro = editor.getIdentity().hasProContent();
            
            synchronizer.setFlag(key, requires_pro);
         }
      });
      
      // Edits only schedule a pass; the monitor checks hasProContent() at that time.
      editor.addEditListener(new Listener()
      {
         @Override
         public void handleEvent(Event event)
         {
            asyncEvaluate();
         }
      });
      
      asyncEvaluate();
   }
}
