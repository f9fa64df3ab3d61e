/*
 * Holds a control and hints, and takes a typed value to edit.
 */
package com.dalvinia.plugin.wpicore.editors.abstracted;

public interface Editor<T> extends Hintable, HasControl {
    public void setValue(T value);
}
