package com.dalvinia.plugin.wpicore.prefs;

/**
 * Struct class that contains data about a suppressed dialog (which user has requested not to see again).
 */
class SuppressedDialog
{
   /**
    * Create a record for a suppressed dialog.
    * @param name Name identifying the dialog's remembered choice.
    * @param description Text shown to the user to describe the dialog.
    * @param key Settings key under which this record is stored.
    */
   public SuppressedDialog(String name, String description, String key)
   {
      _name = name;
      _description = description;
      _key = key;
   }
   
   /**
    * The fields are public and mutable. _key has the form "Remembered" plus an index, for example
    * "Remembered0".
    */
   public String _name;
   public String _description;
   public String _key;
}
