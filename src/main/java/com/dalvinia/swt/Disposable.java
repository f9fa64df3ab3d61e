package com.dalvinia.swt;

/** A convenience interface for objects requiring user notification on
 * removal from the application.
 */
public interface Disposable {
    /** This method will be called when an object implementing this interface is removed
     * from the application.
     */
    public void dispose();
}
