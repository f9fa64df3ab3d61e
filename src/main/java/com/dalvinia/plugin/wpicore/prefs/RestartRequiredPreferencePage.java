package com.dalvinia.plugin.wpicore.prefs;

import com.webperfcenter.util.TextFactory;

import org.eclipse.jface.layout.GridLayoutFactory;
import org.eclipse.jface.preference.PreferencePage;
import org.eclipse.jface.resource.ImageDescriptor;
import org.eclipse.swt.SWT;
import org.eclipse.swt.layout.GridData;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Control;
import org.eclipse.swt.widgets.Event;
import org.eclipse.swt.widgets.Label;
import org.eclipse.swt.widgets.Listener;

/**
 * Extension of PreferencePage that adds a restart-required indicator. Preference pages which modify settings that
 * require a restart to take effect should extend this class. The createContents method is final; instead the
 * preference page should use the createContentArea method and call the getSettingChangeListener and add the result to
 * any SWT Events that indicate settings have been changed and a restart is going to be required.
 */
public abstract class RestartRequiredPreferencePage extends PreferencePage
{
   public RestartRequiredPreferencePage()
   {
      super();
   }

   public RestartRequiredPreferencePage(String title)
   {
      super(title);
   }

   public RestartRequiredPreferencePage(String title, ImageDescriptor image)
   {
      super(title, image);
   }

   /**
    * Sets up a grid layout, calls createContentArea to add the content for this preference page to the first row, and
    * then adds a hidden restart-required icon and message to the second row.
    * <p>
    * {@inheritDoc}
    */
   @Override
   protected final Control createContents(Composite parent)
   {
      // Wraps the caller's parent in a new composite so that the two-column grid layout applies
      // only to this page's controls.
      parent = new Composite(parent, SWT.NONE);
      GridLayoutFactory.fillDefaults().numColumns(2).applyTo(parent);
      // The content spans both columns of the first row. The icon and the message share the second
      // row.
      createContentArea(parent).setLayoutData(new GridData(SWT.FILL, SWT.FILL, true, true, 2, 1));

      _lbl_restart_required_icon = new Label(parent, SWT.NONE);
      _lbl_restart_required_icon.setImage(parent.getDisplay().getSystemImage(SWT.ICON_INFORMATION));
      // A hidden label still keeps its grid cell, so showing it later does not move the content
      // area.
      _lbl_restart_required_icon.setVisible(false);
      _lbl_restart_required_icon.setLayoutData(new GridData(SWT.CENTER, SWT.CENTER, false, false));

      _lbl_restart_required_message = new Label(parent, SWT.NONE);
      _lbl_restart_required_message.setText(TextFactory.getText("RestartRequiredPreferencePage.restart_required"));
      _lbl_restart_required_message.setVisible(false);
      _lbl_restart_required_message.setLayoutData(new GridData(SWT.FILL, SWT.CENTER, true, false));

      return parent;
   }

   /**
    * Fill in the content that appears above the restart-required icon.
    * 
    * @param parent Parent SWT Composite.
    * @return Control that forms the basic content area for this preference page.
    */
   protected abstract Control createContentArea(Composite parent);

   /**
    * Get a SWT Event Listener that will be activated to display the restart-required indicator.
    */
   protected Listener getSettingChangeListener()
   {
      // This is one shared listener instance. It only shows the indicator, so it can be added to
      // any number of widgets and event types.
      return _changed_listener;
   }

   /**
    * Activate the restart-required indicator.
    */
   protected void activateRestartRequiredMessage()
   {
      // Needs createContents to have run first; otherwise both labels are null. Nothing in this
      // class hides the indicator again once it is shown.
      _lbl_restart_required_icon.setVisible(true);
      _lbl_restart_required_message.setVisible(true);
   }

   private Label _lbl_restart_required_message;

   private Label _lbl_restart_required_icon;

   private final Listener _changed_listener = new Listener()
   {
      @Override
      public void handleEvent(Event event)
      {
         // The event itself is ignored, so any event this listener is registered for shows the
         // indicator.
         activateRestartRequiredMessage();
      }
   };
}
