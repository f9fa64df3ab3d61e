package com.dalvinia.plugin.wpicore.editors;

import com.webperfcenter.util.Debug;
import com.dalvinia.plugin.wpicore.WpiCore;
import com.dalvinia.util.PropertyMap;

import org.eclipse.jface.dialogs.IDialogSettings;
import org.eclipse.jface.resource.ImageDescriptor;
import org.eclipse.ui.IEditorInput;
import org.eclipse.ui.IMemento;
import org.eclipse.ui.IPersistableElement;

/**
 * Editor input whose whole state is a PropertyMap. It is persisted both in workbench mementos and
 * in the application settings, under the key given at construction.
 */
public class BaseEditorInput implements IEditorInput, IPersistableElement
{
   public BaseEditorInput(String key)
   {
      _properties = new PropertyMap();
      restoreProperties(key);
   }

   /**
    * With a null key the properties stay empty and _key stays null. The settings section is
    * "editors.settingsStore." plus getSettingsGeneralKey(), for example
    * "editors.settingsStore.BaseEditorInput", so subclasses get their own section by overriding
    * the general key.
    */
   private void restoreProperties(String key)
   {
      if (key == null)
         return;

      _key = key;
      String settings_key = getBaseSettingsKey() + getSettingsGeneralKey();
      IDialogSettings settings = WpiCore.getDefault().getSettings(settings_key);
      if (settings == null)
         return;

      String props_string = settings.get(key);
      if (props_string == null)
         return;

      // Existing properties are replaced only when a stored string is found for the key.
      _properties.clear();
      _properties.loadFromString(props_string);
   }

   /**
    * Reads the text data first and the DATA_PROP_NAME property second. If both are missing it logs
    * and throws a RuntimeException. _key is not set on this path.
    */
   public BaseEditorInput(IMemento memento)
   {
      // First try to load from the memento's text data
      String props_string = memento.getTextData();

      // If there is no text data, fall back to the string stored in a regular property.
      if (props_string == null) {
         props_string = memento.getString(DATA_PROP_NAME);

         // If that fails, then a big problem has occurred.
         if (props_string == null) {
            Debug.log.out("BaseEditorInput.BaseEditorInput() - text data from memento was not restored!");
            throw new RuntimeException("BaseEditorInput.BaseEditorInput() - text data from memento was not restored!");
         }
      } // endif

      _properties = new PropertyMap();
      _properties.loadFromString(props_string);
   }

   /**
    * The given map is used directly rather than copied, and _key is not set.
    */
   public BaseEditorInput(PropertyMap map)
   {
      _properties = map;
   }

   public PropertyMap getProperties()
   {
      return _properties;
   }

   public void setEditor(BaseEditor editor)
   {
      _editor = editor;
   }

   public void saveState(PropertyMap props)
   {
   }

   public boolean exists()
   {
      return true;
   }

   public ImageDescriptor getImageDescriptor()
   {
      return null;
   }

   public String getName()
   {
      return "BaseEditor";
   }

   public IPersistableElement getPersistable()
   {
      return this;
   }

   public String getToolTipText()
   {
      return "Tooltip about the BaseEditor";
   }

   public Object getAdapter(Class adapter)
   {
      if (adapter.isInstance(this))
         return this;
      return null;
   }

   public String getFactoryId()
   {
      // Must equal BaseEditorInputFactory.ID so the workbench finds the factory that rebuilds this
      // input.
      return "com.dalvinia.plugin.wpicore.editors.BaseEditorInputFactory";
   }

   public void saveState(IMemento memento)
   {
      // If the editor is available and has not been disposed, then ask the editor to save its state.
      if (_editor != null && !_editor.isDisposed())
         _editor.saveState();

      saveState(_properties);

      String data = _properties.saveToString();

      // First store the properties string as the memento's text data.
      memento.putTextData(data);

      // And then store the properties string in a regular property as well.
      memento.putString(DATA_PROP_NAME, data);
   }

   /**
    * Writes under the same section and key that restoreProperties reads, so an input built later
    * with this key gets the data back.
    */
   public void saveSettings()
   {
      saveState(getProperties());

      if (_key == null)
         return;

      // Store all props into the APP settings
      String settings_key = getBaseSettingsKey() + getSettingsGeneralKey();
      IDialogSettings settings = WpiCore.getDefault().getSettings(settings_key);

      String data = getProperties().saveToString();
      settings.put(_key, data);
   }

   protected PropertyMap _properties;

   public String getSettingsGeneralKey()
   {
      return "BaseEditorInput";
   }

   private String getBaseSettingsKey()
   {
      return "editors.settingsStore.";
   }


   // Once this editor is displayed, the input gets a reference to it so the editor can
   // be asked to save its state when the input is saved.
   public BaseEditor _editor = null;



   private String DATA_PROP_NAME = "textdata";
   private String _key;
}
