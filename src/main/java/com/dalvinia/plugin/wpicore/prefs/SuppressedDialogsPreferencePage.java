/*
 * Shows one checkbox per dialog whose choice the user asked to remember, read from the
 * RememberChoiceDialog dialog settings, where each entry is stored under a RememberedN key as
 * name|description. createContents reads the entries into _dialogs and builds _checkboxes in the
 * same order, so index i of one list matches index i of the other. The uncheck-all button only
 * changes the boxes. Nothing is written until performOk clears the old keys, forgets each
 * unchecked choice and renumbers the checked entries from zero.
 */
package com.dalvinia.plugin.wpicore.prefs;

import com.webperfcenter.util.TextFactory;
import com.dalvinia.plugin.wpicore.WpiCore;
import com.dalvinia.swt.BorderLayout;
import com.dalvinia.swt.SizeLimitedComposite;
import com.dalvinia.swt.WPImageCache;

import java.util.ArrayList;
import java.util.StringTokenizer;

import org.eclipse.jface.dialogs.IDialogSettings;
import org.eclipse.jface.preference.PreferencePage;
import org.eclipse.swt.SWT;
import org.eclipse.swt.events.SelectionEvent;
import org.eclipse.swt.events.SelectionListener;
import org.eclipse.swt.layout.GridLayout;
import org.eclipse.swt.widgets.Button;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Control;
import org.eclipse.swt.widgets.Label;
import org.eclipse.ui.IWorkbench;
import org.eclipse.ui.IWorkbenchPreferencePage;

/**
 * Preference page where a user can view and change the preferences that control ignoring certain "Remember this
 * choice" dialogs.
 */
public class SuppressedDialogsPreferencePage extends PreferencePage implements IWorkbenchPreferencePage, SelectionListener
{
   public SuppressedDialogsPreferencePage()
   {
      super();
      setPreferenceStore(WpiCore.getDefault().getPreferenceStore());
      setImageDescriptor(WPImageCache.getInstance().getImageDescriptor("logo16.png"));
      // Removes the Restore Defaults and Apply buttons, so the settings change only when OK runs
      // performOk.
      noDefaultAndApplyButton();
   }

   @Override
   public void init(IWorkbench workbench)
   {
   }

   @Override
   protected Control createContents(Composite parent)
   {
      // The settings are reread each time the contents are built, so the list includes choices
      // remembered since the page was last shown.
      readDialogConfiguration();
      
      Composite body = new SizeLimitedComposite(parent, SWT.NONE, 300, 500);
      body.setLayout(new BorderLayout());
      Label heading = new Label(body, SWT.NONE);

      // With no entries, _checkboxes stays null, and performOk then returns without touching the
      // settings.
      if(_dialogs.size() > 0)
      {
         heading.setText(TextFactory.getText("SuppressedDialogsPrefPage.heading"));

         Composite main_area = new Composite(body, SWT.NONE);
         main_area.setLayoutData(BorderLayout.CENTER);
         main_area.setLayout(new GridLayout(1, true));
         
         _checkboxes = new ArrayList<Button>();
         
         for(SuppressedDialog dialog : _dialogs)
         {
            Button checkbox = new Button(main_area, SWT.CHECK);
            checkbox.setText(dialog._description);
            // Every listed dialog is currently suppressed, so each box starts checked; clearing a
            // box marks that choice to be forgotten on OK.
            checkbox.setSelection(true);
            _checkboxes.add(checkbox);
         }
         
         Button uncheck_all = new Button(main_area, SWT.PUSH);
         uncheck_all.setText(TextFactory.getText("SuppressedDialogsPrefPage.uncheck_all"));
         // The page itself is the listener, and since this button is the only control it is
         // registered on, widgetSelected needs no source check.
         uncheck_all.addSelectionListener(this);
      }
      else
      {
         heading.setText(TextFactory.getText("SuppressedDialogsPrefPage.heading.empty"));
      }
      heading.setLayoutData(BorderLayout.NORTH);
      return body;
   }

   private void readDialogConfiguration()
   {
      IDialogSettings settings = WpiCore.getDefault().getSettings("RememberChoiceDialog"); //$NON-NLS-1$
      _dialogs = new ArrayList<SuppressedDialog>();

      int index = 0;
      String suppress;
      // Empty entries are skipped; reading stops at the first missing key.
      do
      {
         String key = "Remembered" + index; //$NON-NLS-1$
         suppress = settings.get(key);
         if (suppress != null && suppress.length() > 0)
         {
            // The first token is the name and the second the description, so a stored value of a|b
            // gives name a and description b.
            StringTokenizer tokenizer = new StringTokenizer(suppress, "|");
            String name = tokenizer.nextToken();
            String description = tokenizer.nextToken();
            _dialogs.add(new SuppressedDialog(name, description, key));
         }
         index++;
      }
      while (suppress != null);
   }
   
   @Override
   public boolean performOk()
   {
      if(_checkboxes == null)
         return true;
      IDialogSettings settings = WpiCore.getDefault().getSettings("RememberChoiceDialog"); //$NON-NLS-1$
      
      //Remove the existing entries so we can build a fresh config.
      for(SuppressedDialog dialog : _dialogs)
         settings.put(dialog._key, (String)null);

      //For each dialog...
      for(int i = 0; i < _checkboxes.size(); i++)
      {
         //If unchecked...
         if(!_checkboxes.get(i).getSelection())
         {
            //Forget the remembered choice.
            settings.put(_dialogs.get(i)._name, (String) null);
         }
      }
      
      // Checked entries are renumbered from zero with no gaps, because readDialogConfiguration
      // stops at the first missing key. With three entries and the middle one unchecked, the first
      // stays Remembered0, the third becomes Remembered1, and Remembered2, cleared above, stays
      // null.
      int index = 0;
      for(int i = 0; i < _checkboxes.size(); i++)
      {
         if(_checkboxes.get(i).getSelection())
         {
            SuppressedDialog dialog = _dialogs.get(i);
            settings.put("Remembered" + index, dialog._name + "|" + dialog._description); //$NON-NLS-1$
            index++;
         }
      }     

      return true;
   }
   
   @Override
   public void widgetDefaultSelected(SelectionEvent e)
   {
   }

   @Override
   public void widgetSelected(SelectionEvent e)
   {
      for(Button button : _checkboxes)
         button.setSelection(false);
   }

   /**
    * _dialogs and _checkboxes are parallel lists built together in createContents.
    */
   private ArrayList<SuppressedDialog> _dialogs;
   private ArrayList<Button> _checkboxes;
}
