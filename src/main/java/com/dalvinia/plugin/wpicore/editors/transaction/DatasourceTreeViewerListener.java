/*
 * Receives the datasources selected in a DatasourceTreeViewer each time its selection changes.
 */
package com.dalvinia.plugin.wpicore.editors.transaction;

import com.dalvinia.trainer.playback.datasource2.DataSource;

import java.util.Collection;

public interface DatasourceTreeViewerListener {

    public void selectionChanged(Collection<DataSource> sources);

}
