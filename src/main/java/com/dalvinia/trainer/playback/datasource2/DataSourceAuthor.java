/*
 * Identifies who configured a source; implementations are serialized along with the source's
 * metadata.
 */
package com.dalvinia.trainer.playback.datasource2;

import java.io.Serializable;

/**
 * Who configured a data source: a person or a part of the program.
 */
public interface DataSourceAuthor extends Serializable {
	String getName();
}
