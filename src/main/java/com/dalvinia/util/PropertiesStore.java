package com.dalvinia.util;

/**
 * Named settings; a setting that is not stored reads as the given default.
 */
public interface PropertiesStore {
	int getIntProperty(String name, int default_value);

	void setIntProperty(String name, int value);

	boolean getBooleanProperty(String name, boolean default_value);

	void setBooleanProperty(String name, boolean value);

	String getStringProperty(String name, String default_value);

	void setStringProperty(String name, String value);

	void removeProperty(String name);
}
