package com.dalvinia.trainer.playback.datasource2;

/**
 * A compound source that names the role of each source it references.
 */
public interface LabeledDataSource<Implementation> extends CompoundDataSource<Implementation> {
	/**
	 * The label of the given referenced source, or null when it is not referenced.
	 */
	String getLabelForChild(DataSource child);
}
