package com.dalvinia.plugin.wpicore.editors.transaction;

import com.dalvinia.trainer.playback.datasource2.DataSource;

/**
 * Receives basic notifications regarding the completion of edit actions.
 */ 
public interface DatasourceEditListener
{
	/**
	 * Callback invoked when the source being edited by the implementor of this 
	 * interface has been changed.
	 * 
	 * @param new_source the new source, as reflected in the editor.
	 */
	public void datasourceChanged(DataSource new_source);
}
