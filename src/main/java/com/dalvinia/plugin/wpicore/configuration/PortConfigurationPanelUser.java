package com.dalvinia.plugin.wpicore.configuration;

/**
 * Interface to be implemented by any code that wants
 * to know when the ports configuration has changed.
 */
public interface PortConfigurationPanelUser {
    
    /**
     * Notify the user that the ports configuration has changed.
     * @param valid true if the information on the panel is correct, false if not
     */
    public void portsChanged(boolean valid);

    /**
     * Notify the user that the manual ports configuration has been selected.
     * @param selected true if ports configuration selected, false if not
     */
    public void manualConfigSelected(boolean selected);
}
