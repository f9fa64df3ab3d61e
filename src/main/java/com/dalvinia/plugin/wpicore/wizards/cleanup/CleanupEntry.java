/*
 * One removable cleanup item; its toString text labels it in the list.
 */
package com.dalvinia.plugin.wpicore.wizards.cleanup;

interface CleanupEntry
{
    void remove();
    
    @Override
    String toString();
}
