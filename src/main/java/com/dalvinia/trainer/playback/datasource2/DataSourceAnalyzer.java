/*
 * Static helpers that read a source's metadata and walk a tree of sources. The walk descends only
 * through CompoundDataSource references, recursively, and collects every node into a list, which
 * the type search then filters.
 */
package com.dalvinia.trainer.playback.datasource2;

import java.util.ArrayList;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Set;

/**
 * Answers questions about a tree of data sources: who made it, what it references.
 */
public class DataSourceAnalyzer {
	private DataSourceAnalyzer() {
	}

	/**
	 * The author of the last change of the source, or null when unknown.
	 */
	public static DataSourceAuthor getAuthor(DataSource source) {
		// A null source and a source without metadata both yield null rather than throwing.
		DataSourceMetaData meta = source == null ? null : source.getMetaData();
		return meta == null ? null : meta.getAuthor();
	}

	/**
	 * The author who made the source, or null when unknown.
	 */
	public static DataSourceAuthor getInitialAuthor(DataSource source) {
		DataSourceMetaData meta = source == null ? null : source.getMetaData();
		return meta == null ? null : meta.getInitialAuthor();
	}

	/**
	 * Whether the source itself (not the sources it references) was made by the author.
	 */
	public static boolean isSpecificallyAuthoredBy(DataSource source, DataSourceAuthor author) {
		// The author must not be null, as equals is called on it; a null source or one without
		// metadata gives false.
		return author.equals(getInitialAuthor(source));
	}

	/**
	 * The source and every source it references, depth first, parents before children.
	 */
	public static Iterable<DataSource> dataSourceIterator(DataSource root) {
		// The whole tree is collected eagerly into a list, so the result does not follow later
		// changes to the tree.
		List<DataSource> result = new ArrayList<DataSource>();
		collect(root, result);
		return result;
	}

	/**
	 * The sources of the given type in the tree of root; empty when root is null.
	 */
	public static <T> Set<T> findReferencedDataSourcesOfType(DataSource root, Class<T> type) {
		// A LinkedHashSet keeps the walk order and drops duplicates by equals, so two equal
		// sources of the type in the tree yield one entry.
		Set<T> result = new LinkedHashSet<T>();
		if (root == null)
			return result;
		for (DataSource source : dataSourceIterator(root)) {
			if (type.isInstance(source))
				result.add(type.cast(source));
		}
		return result;
	}

	private static void collect(DataSource source, List<DataSource> result) {
		// Null references are skipped, so a compound holding a null child adds nothing for it.
		if (source == null)
			return;
		result.add(source);
		if (source instanceof CompoundDataSource) {
			for (DataSource child : ((CompoundDataSource)source).getReferences())
				collect(child, result);
		}
	}
}
