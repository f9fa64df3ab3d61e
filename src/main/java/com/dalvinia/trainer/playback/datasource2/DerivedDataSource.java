/*
 * Lets callers reach the constant from which a source's value is derived.
 */
package com.dalvinia.trainer.playback.datasource2;

/**
 * A source whose value is derived from a constant base value.
 */
public interface DerivedDataSource<Implementation> extends DataSource<Implementation> {
	ConstantDataSource getBaseSource();
}
