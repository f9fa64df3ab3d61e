package com.dalvinia.util.modification_listeners;

public interface ChangeListener<T> {
}
