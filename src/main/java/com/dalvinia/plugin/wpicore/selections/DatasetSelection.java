/*
 * Selects one data set within a repository as a JFace selection, which is empty only when the data
 * set is null. Equality pairs repository equality with identity of the data set object, and
 * hashCode mixes the same two values.
 */
package com.dalvinia.plugin.wpicore.selections;

import com.webperfcenter.param.DataSet;
import com.webperfcenter.util.Debug;
import com.webperfcenter.util.DebugProperties;
import com.dalvinia.repository.Repository;
import com.dalvinia.util.Utils;

import org.eclipse.jface.viewers.ISelection;

public class DatasetSelection implements Cloneable, ISelection, IRepositoryElementSelection {

	public DataSet _dataset;
	public Repository _repository;
	public String _source;

	public DatasetSelection(DataSet dataset, Repository repository) {
		_dataset = dataset;
		_repository = repository;

		// Logs the new selection when the DatasetSelection.progress debug flag is set; toString
		// then dereferences both fields, so both must be non-null in that case.
		if (_debug_progress)
			Debug.log.out("DatasetSelection() -" + toString());
	}

	public boolean isEmpty() {
		if (_dataset == null)
			return true;
		return false;
	}

	public Object clone() {
		try {
			// Object.clone makes a shallow copy, so the clone shares the same data set and
			// repository objects.
			return super.clone();
		} catch (CloneNotSupportedException cnse) {
			throw new RuntimeException(cnse);
		}
	}

	public DataSet getDataset() {
		return _dataset;
	}

	public Repository getRepository() {
		return _repository;
	}

	public String toString() {
		return "dataset=" + _dataset.getName() + ", repository=" + _repository.getFilePath();
	}

	public boolean equals(Object obj) {
		if (!(obj instanceof DatasetSelection))
			return false;
		DatasetSelection other = (DatasetSelection) obj;
		return Utils.equal(_repository, other._repository) && _dataset == other._dataset;
		// TODO object identity combined with across run identity is not exactly
		// the same thing.
	}

	public int hashCode() {
		return Utils.lookupHash(_repository) ^ Integer.rotateLeft(Utils.lookupHash(_dataset), 2);
	}

	public static boolean _debug_progress = DebugProperties.getDebugState("DatasetSelection.progress");
}
