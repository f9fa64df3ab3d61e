package com.dalvinia.plugin.wpicore.prefs.serverchecklist;

/**
 * One checklist entry, kept as a table row's data: id, editable value and display name.
 */
class ServerCheck {
  /**
   * Constructs a ServerCheck.
   * @param id
   * @param value
   * @param name
   */
  public ServerCheck(String id, long value, String name) {
    _id = id;
    _value = value;
    // The name argument is stored as the description shown in the table row.
    _description = name;
  }
  
  //fields
  String _id;
  long _value;
  String _description;
}
