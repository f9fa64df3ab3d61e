package com.dalvinia.util;

public interface PropertiesStore {
}
