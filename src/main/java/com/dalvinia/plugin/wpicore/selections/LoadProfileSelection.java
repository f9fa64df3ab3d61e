/*
 * Selects one load profile in a repository as a single-item structured selection with a source id.
 * Its size, array and iterator views all come from toList, which builds a fresh one-item list on
 * each call. It carries no old results and no result. Equality treats a null profile on this side
 * as a wildcard, so the hash uses only the repository.
 */
package com.dalvinia.plugin.wpicore.selections;

import com.webperfcenter.trainer.model.LoadProfile;
import com.webperfcenter.trainer.model.ProfileTest;
import com.webperfcenter.util.Debug;
import com.webperfcenter.util.DebugProperties;
import com.dalvinia.datamodel.metrics.loadtest.LoadtestResult;
import com.dalvinia.repository.Repository;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

import org.eclipse.jface.viewers.IStructuredSelection;

public class LoadProfileSelection implements Cloneable, IStructuredSelection, iLoadtestSelection {

	private LoadProfile _profile;
	private Repository _repository;
	private String _source;
	
	public LoadProfileSelection(LoadProfile profile, Repository repository, String sourceId) {
		_profile = profile;
		_repository = repository;
		_source = sourceId;
		
		// With the LoadProfileSelection.progress debug flag set, toString runs here and needs a
		// non-null profile and repository.
		if (_debug_progress) Debug.log.out("LoadProfileSelection() -"+toString());
	}

	
	public boolean isEmpty() {
		if (_profile==null) {
			return true;
		}
		return false;
	}
	
	public Object clone() {
		try {
			return super.clone();
		} catch (CloneNotSupportedException cnse) {
			throw new RuntimeException(cnse);
		}
	}

	@Override
	public LoadProfile getLoadProfile() {
		return _profile;
	}

	@Override
	public String toString() {
		return "profile=" + _profile.getName() + ", repository=" + _repository.getFilePath() + ",\n      "+
				"source= "+_source;
	}

	@Override
	public boolean equals(Object obj) {
		if(obj == null) return false;
		if(!(obj instanceof LoadProfileSelection)) return false;

		LoadProfileSelection other = (LoadProfileSelection) obj;

		// Requires this selection's repository to be non-null.
		if (!_repository.equals(other._repository)) return false;
		
		// a null profile matches any other profile
		if (_profile!=null) {
			// Example: with a null profile here and profile P in the other selection, the result
			// is true; with the two swapped, P.equals(null) decides.
			if(!_profile.equals(other._profile)) return false;		
		}
		
		return true;
	}

	@Override
	public int hashCode() {
		// Based on the repository only, since a null profile matches any other profile in equals().
		return _repository == null ? 0 : _repository.hashCode();
	}


	@Override
	public Repository getRepository() {
		return _repository;
	}


	@Override
	public ProfileTest getOldResults() {
		return null;
	}


	@Override
	public LoadtestResult getResult() {
		return null;
	}


	@Override
	public String getSource() {
		return _source;
	}


	@Override
	public Object getFirstElement() {
		return _profile;
	}


	@Override
	public Iterator iterator() {
		return toList().iterator();
	}


	@Override
	public int size() {
		return toList().size();
	}


	@Override
	public Object[] toArray() {
		return toList().toArray();
	}


	@Override
	public List toList() {
		ArrayList<LoadProfile> result = new ArrayList<LoadProfile>();
		// A null profile still yields a one-item list holding null, so size is 1 even when isEmpty
		// is true.
		result.add(_profile); 
		return result;
	}



	public static boolean _debug_progress = DebugProperties.getDebugState("LoadProfileSelection.progress");
	
	
}
