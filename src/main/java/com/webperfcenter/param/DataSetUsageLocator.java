/*
 * Finds which datasets testcases and load profiles refer to, and renames those references. It
 * serializes each testcase into a stream that discards its output and hands every ParamID met on
 * the way to a visitor. The lookups collect dataset names and resolve them in the repository. The
 * rewrite changes the ParamID objects in place, so afterwards the testcases themselves hold the
 * new names.
 */
package com.webperfcenter.param;

import java.io.IOException;
import java.io.ObjectOutputStream;
import java.io.OutputStream;
import java.util.Collection;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Set;

import com.dalvinia.repository.Repository;
import com.dalvinia.realbrowsers.model.testcase.SteppedTestcase;
import com.webperfcenter.trainer.model.HTTPTestCase;
import com.webperfcenter.trainer.model.LoadProfile;
import com.webperfcenter.trainer.model.LoadProfileEntry;
import com.webperfcenter.util.Debug;

/**
 * Finds the datasets a testcase uses and rewrites the references when a dataset is renamed. A
 * reference is a ParamID anywhere in the testcase (data sources, identities, extractors); the
 * whole saved form of the testcase is walked to find them.
 */
public class DataSetUsageLocator {

	/** Changes a reference; returns true when it changed it. */
	public interface ParamIDRewriter {
		boolean rewrite(ParamID id);
	}

	public static ParamIDRewriter rewriteDatasetName(final String old_name, final String new_name) {
		return new ParamIDRewriter() {
			@Override
			public boolean rewrite(ParamID id) {
				// Only ids whose dataset equals the old name change; the field name is kept.
				if (!old_name.equals(id.getDataset()))
					return false;
				id.rename(new_name, id.getField());
				return true;
			}
		};
	}

	public static boolean isInUse(DataSet dataset, List<HTTPTestCase> testcases, List<SteppedTestcase> browser_testcases) {
		// Stops at the first testcase that uses the dataset, checking the HTTP testcases first.
		for (Object testcase : testcases)
			if (usesDataSet(testcase, dataset))
				return true;
		for (Object testcase : browser_testcases)
			if (usesDataSet(testcase, dataset))
				return true;
		return false;
	}

	public static Set<DataSet> findReferencedDatasets(Repository repository, HTTPTestCase testcase) {
		return findDatasets(repository, testcase);
	}

	public static Set<DataSet> findReferencedDataset(Repository repository, SteppedTestcase testcase) {
		return findDatasets(repository, testcase);
	}

	/** The datasets of all testcases of the profile. */
	public static Set<DataSet> findReferencedDatasets(Repository repository, LoadProfile profile) {
		Set<DataSet> datasets = new LinkedHashSet<DataSet>();
		// Goes through the profile's testcases in entry order; the linked set drops a dataset met
		// again and keeps the order in which datasets were first seen.
		for (LoadProfileEntry entry : profile.getEntries())
			datasets.addAll(findDatasets(repository, entry.getTestcase()));
		return datasets;
	}

	public static void rewriteReferencesToDataSet(DataSet dataset, Collection<HTTPTestCase> testcases, Collection<SteppedTestcase> browser_testcases, ParamIDRewriter rewriter) {
		for (Object testcase : testcases)
			walk(testcase, id -> rewriter.rewrite(id));
		for (Object testcase : browser_testcases)
			walk(testcase, id -> rewriter.rewrite(id));
	}

	private static boolean usesDataSet(Object testcase, DataSet dataset) {
		// A one-element array holds the flag because the lambda cannot assign a local variable; |=
		// keeps it true once any id matches.
		final boolean[] found = { false };
		walk(testcase, id -> found[0] |= id.usesDataSet(dataset));
		return found[0];
	}

	private static Set<DataSet> findDatasets(Repository repository, Object testcase) {
		Set<String> names = new LinkedHashSet<String>();
		walk(testcase, id -> names.add(id.getDataset()));
		Set<DataSet> datasets = new LinkedHashSet<DataSet>();
		for (String name : names) {
			// Names with no dataset in the repository are left out.
			DataSet dataset = repository.getDataset(name);
			if (dataset != null)
				datasets.add(dataset);
		}
		return datasets;
	}

	private interface Visitor {
		void visit(ParamID id);
	}

	/** Visits every ParamID reachable from the object through its saved form. */
	private static void walk(Object root, final Visitor visitor) {
		if (root == null)
			return;
		// The stream writes to nothing; only the traversal matters. replaceObject is called for
		// the objects being written, so each ParamID is seen, and returning the object unchanged
		// leaves the traversal as it would be otherwise.
		try (ObjectOutputStream out = new ObjectOutputStream(OutputStream.nullOutputStream()) {
			{
				// Without this call the stream does not call replaceObject.
				enableReplaceObject(true);
			}

			@Override
			protected Object replaceObject(Object obj) {
				if (obj instanceof ParamID)
					visitor.visit((ParamID) obj);
				return obj;
			}
		}) {
			out.writeObject(root);
		} catch (IOException e) {
			// A part of the graph that cannot be serialized ends the walk. The error is logged,
			// not thrown, and the ids visited so far stand.
			Debug.log.out("DataSetUsageLocator - unable to walk " + root, e);
		}
	}
}
