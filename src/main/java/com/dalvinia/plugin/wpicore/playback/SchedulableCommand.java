/*
 * Named command whose run method takes a cached-content prescan flag.
 */
package com.dalvinia.plugin.wpicore.playback;

public interface SchedulableCommand
{
    public void run(boolean cached_content_prescan);
    public String getName();
}
