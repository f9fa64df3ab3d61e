/*
 * Root of the data-source types. It holds the metadata, which withMetaData alone changes, and only
 * on a fresh clone. By default a source is replaced as a whole through the context's map; compound
 * sources override this to walk their children.
 */
package com.dalvinia.trainer.playback.datasource2;

/**
 * What every data source holds: its metadata. A source without references is replaced as a
 * whole by the replacement context.
 */
public abstract class AbstractDataSource<Implementation> implements DataSource<Implementation>, Cloneable {
	protected AbstractDataSource(DataSourceInitializer init) {
		// A null initializer leaves the metadata null rather than failing.
		_meta = init == null ? null : init.createMetaData();
	}

	protected AbstractDataSource(DataSourceMetaData meta) {
		_meta = meta;
	}

	@Override
	public DataSourceMetaData getMetaData() {
		return _meta;
	}

	@Override
	public DataSource<Implementation> replaceReferences(DataSourceReplacementContext context) {
		return context.map(this);
	}

	/**
	 * The same source with other metadata.
	 */
	public AbstractDataSource<Implementation> withMetaData(DataSourceMetaData meta) {
		// The field is set on the clone, never on this, so any holder of the original still sees
		// the old metadata.
		AbstractDataSource<Implementation> copy = copy();
		copy._meta = meta;
		return copy;
	}

	/**
	 * A shallow copy: sources are immutable, so a copy shares the sources it references.
	 */
	@SuppressWarnings("unchecked")
	protected AbstractDataSource<Implementation> copy() {
		try {
			return (AbstractDataSource<Implementation>)super.clone();
		} catch (CloneNotSupportedException e) {
			// The class implements Cloneable, so clone does not throw for it or its subclasses;
			// the wrap only satisfies the checked exception.
			throw new IllegalStateException(e);
		}
	}

	private DataSourceMetaData _meta;
	private static final long serialVersionUID = 1L;
}
