package com.dalvinia.plugin.wpicore.dashboard;

import com.dalvinia.datamodel.metrics.loadtest.LoadtestResult;
import com.dalvinia.repository.Repository;

import org.eclipse.jface.resource.ImageDescriptor;
import org.eclipse.ui.IEditorInput;
import org.eclipse.ui.IPersistableElement;

public class DashboardEditorInput implements IEditorInput {

	private final String _repoPath;
	private final String _resultName;
	
	public DashboardEditorInput(Repository repo, LoadtestResult result) {
		// A null repository or result becomes "", so the other methods never see null.
		_repoPath = repo != null ? repo.getFilePath() : "";
		_resultName = result != null ? result.getName() : "";
	}

	/**
	 * @return an identifier for this dashboard session which can be used to correlate the dashboard GUI with
	 *         previously obtained data from the data source. (Has the form "tHHHHHHHH", where each H
	 *         is a hexadecimal digit).
	 */
	public String getTestId() {
		// the repo path is the file path of the repository
		// the result name is the name of the load test result
		int h = (_repoPath + '\0' + _resultName).hashCode();
		// %08x prints the int as unsigned hex padded to 8 digits, so negative hashes still fit: -1
		// gives "tffffffff" and 26 gives "t0000001a". The '\0' separator keeps ("ab", "c") and
		// ("a", "bc") from hashing the same text.
		return String.format("t%08x", h);
	}
	
	public String getRepoPath() {
		return _repoPath;
	}
	
	public String getResultName() {
		return _resultName;
	}

	@Override
	public boolean exists() {
		return true;
	}

	@Override
	public ImageDescriptor getImageDescriptor() {
		return null;
	}

	@Override
	public String getName() {
		// An empty result name falls back to a generic title.
		return _resultName.isEmpty() ? "Metrics Dashboard" : _resultName;
	}

	@Override
	public IPersistableElement getPersistable() {
		return null;
	}

	@Override
	public String getToolTipText() {
		return _resultName.isEmpty()
			? "Load Test Metrics Dashboard"
			: "Metrics Dashboard: " + _resultName;
	}

	@Override
	public <T> T getAdapter(Class<T> adapter) {
		return null;
	}
	
    @Override
	public boolean equals(Object obj) {
		// Equal only when both the repository path and the result name match, which agrees with
		// hashCode.
		if (!(obj instanceof DashboardEditorInput)) return false;
		DashboardEditorInput other = (DashboardEditorInput) obj;
		if (!(_repoPath.equals(other._repoPath) && _resultName.equals(other._resultName))) return false;
		return true;
	}

	@Override
	public int hashCode() {
		return DashboardEditorInput.class.hashCode() ^ _repoPath.hashCode() ^ _resultName.hashCode();
	}
	
}
