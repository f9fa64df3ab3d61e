package com.dalvinia.plugin.wpicore.widgets.urlviewer;

public class UrlGroupingParameters
{
	/**
	 * Read by UrlPathGroup at the moment each transaction is added. Changing it does not refile
	 * transactions already grouped; only a rebuilt tree reflects the new value.
	 */
	public boolean getPathsMatchQueries() {
		return _paths_match_queries;
	}
	
	/**
	 * Specifies whether a transaction whose URL has a query string is matched by its
	 * UrlPathGroup as well as by the query child group.  The default is <b>true</b>.
	 *  
	 * @param pathsMatchQueries <b>true</b> if the path group should also match transactions
	 * with a query string, or <b>false</b> if only the query child group should match them.
	 */
	public void setPathsMatchQueries(boolean pathsMatchQueries) {
		_paths_match_queries = pathsMatchQueries;
	}
	
	private boolean _paths_match_queries = true;
}
