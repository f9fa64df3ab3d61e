/*
 * Base for sources built from child sources. replaceReferences walks the children depth first and
 * rebuilds the parent only when some child comes back as a different object. Every outcome is
 * recorded in the replacement context. Subclasses list their children through getReferences and
 * rebuild from a same-ordered list through withReferences. concatenate joins the children's bytes
 * for subclasses that just append.
 */
package com.dalvinia.trainer.playback.datasource2;

import java.util.List;

/**
 * A source made of other sources. Replacing references rebuilds it only when one of its
 * references changed.
 */
public abstract class AbstractCompoundDataSource<Implementation> extends AbstractDataSource<Implementation> implements CompoundDataSource<Implementation> {
	protected AbstractCompoundDataSource(DataSourceInitializer init) {
		super(init);
	}

	protected AbstractCompoundDataSource(DataSourceMetaData meta) {
		super(meta);
	}

	/**
	 * The same source made of the given references, in the order of {@link #getReferences()}. An
	 * entry is null where the replacement removed the reference.
	 */
	protected abstract AbstractCompoundDataSource<Implementation> withReferences(List<DataSource> references);

	@Override
	public DataSource<Implementation> replaceReferences(DataSourceReplacementContext context) {
		// A parent substituted as a whole returns its mapping directly; its children are not
		// visited at all.
		if (context.isSubstituted(this))
			return context.map(this);
		DataSourceList references = getReferences();
		DataSourceList replaced = new DataSourceList();
		boolean changed = false;
		for (DataSource reference : references) {
			// Null stays null, so index i of replaced still lines up with index i of
			// getReferences, which withReferences depends on.
			DataSource result = reference == null ? null : reference.replaceReferences(context);
			// The check is by identity: a child is treated as changed only when a different object
			// comes back, even if that object is equal.
			changed |= result != reference;
			replaced.add(result);
		}
		DataSource<Implementation> self = this;
		if (changed) {
			// A rebuild can itself return null, for instance when the subclass decides nothing is
			// left. The null is recorded before returning, so the context knows this parent was
			// removed.
			self = withReferences(replaced);
			context.record(this, self);
			if (self == null)
				return null;
		}
		// Even an unchanged parent goes through map, so the context can still swap it. The final
		// result is recorded after any interim one.
		DataSource<Implementation> result = context.map(self);
		context.record(this, result);
		return result;
	}

	/**
	 * Concatenates the values of the given sources.
	 */
	protected static java.nio.ByteBuffer concatenate(DataSourceAssembler assembler, List<? extends DataSource> sources) {
		java.io.ByteArrayOutputStream out = new java.io.ByteArrayOutputStream();
		for (DataSource source : sources) {
			// Null sources are skipped, contributing no bytes.
			if (source == null)
				continue;
			java.nio.ByteBuffer value = source.assemble(assembler);
			// Only the bytes from the buffer's position to its limit are copied, so a child
			// returning a partly read buffer contributes just its remainder.
			byte[] bytes = new byte[value.remaining()];
			value.get(bytes);
			out.write(bytes, 0, bytes.length);
		}
		return java.nio.ByteBuffer.wrap(out.toByteArray()).asReadOnlyBuffer();
	}

	private static final long serialVersionUID = 1L;
}
