/*
 * Holds one load test result, with its load profile, repository and source id, as an Eclipse
 * selection that counts as empty when it has no result. equals always compares repositories, but
 * compares profile and result only when this object's value is non-null. hashCode mixes the
 * repository and the result but not the profile.
 */
package com.dalvinia.plugin.wpicore.selections;

import com.webperfcenter.trainer.model.LoadProfile;
import com.webperfcenter.trainer.model.ProfileTest;
import com.webperfcenter.util.Debug;
import com.webperfcenter.util.DebugProperties;
import com.dalvinia.datamodel.metrics.loadtest.LoadtestResult;
import com.dalvinia.repository.Repository;
import com.dalvinia.util.Utils;

import org.eclipse.jface.viewers.ISelection;

/** 
 * A selection of test results.
 */

public class ResultsSelection implements Cloneable, ISelection, iLoadtestSelection {

	private LoadtestResult _result;
	
	public LoadProfile _profile;
	public Repository _repository;
	public String _source;
	
	public ResultsSelection(LoadtestResult result, Repository repo, String source_id) {
		_result = result;
		// result is dereferenced here, so the constructor needs a non-null result.
		_profile = result.getLoadProfile();
		_repository = repo;
		_source = source_id;
		if(_debug_progress)
			Debug.log.out("LoadProfileSelection() -" + toString());
	}

	public boolean isEmpty() {
		if(_result == null)
			return true;
		else
			return false;
	}
	
	@Override
	public Object clone() {
		try {
			// Object.clone gives a shallow copy, so the clone shares the result, profile and
			// repository objects.
			return super.clone();
		} catch (CloneNotSupportedException cnse) {
			throw new RuntimeException(cnse);
		}
	}
	
	@Override
	public LoadProfile getLoadProfile() { return _profile; }
	@Override
	public ProfileTest getOldResults() { return null; }
	
	@Override
	public LoadtestResult getResult() { return _result; }
	
	@Override
	public String toString() {
		return "results= " + (_result == null ? "null test" : _result.getName()) + " profile=" + (_profile == null ? null : _profile.getName()) + ", repository=" + (_repository == null ? "null repository" : _repository.getFilePath()) + ",\n"
			+ "      source= " + _source; 
	}

	@Override
	public boolean equals(Object obj) {
		if(obj == null)
			return false;
		else if(! (obj instanceof ResultsSelection))
			return false;
		ResultsSelection other = (ResultsSelection) obj;
		// This selection's repository must be non-null, or this throws NullPointerException.
		if(! _repository.equals(other._repository))
			return false;
		// A null profile is not compared; otherwise compare profiles.
		if(_profile != null && ! _profile.equals(other._profile))
			return false;
		// A null result on this side matches any other result. For example, a.equals(b) is true
		// when a has no result and b has result R, but b.equals(a) is false.
		if(_result != null && ! (_result.equals(other._result)))
			return false;
		return true;
	}
	
	@Override
	public int hashCode() { return ResultsSelection.class.hashCode()
											^ Utils.lookupHash(_repository) ^ Utils.lookupHash(_result); }

	public Repository getRepository() { return _repository; }
	
	public String getSource() { return _source; }

	public static boolean _debug_progress = DebugProperties.getDebugState("ResultsSelection.progress");
}
