/*
 * Identifies a testcase editor's input by repository file path and testcase name, joined as
 * "path,name" in the id. The HTTPTestCase and Repository themselves are resolved through
 * RepositoryManager on each request rather than held. Besides the main testcase, it remembers by
 * name a showing testcase and a comparison testcase, each the main testcase itself or one of its
 * replays. saveState writes the id, those names and the show-intercepts flag to an IMemento, and
 * the memento constructor splits the id back into names; setData on a memento-built input re-reads
 * the memento after assigning new names.
 */
package com.dalvinia.plugin.wpicore.editor;

import com.webperfcenter.trainer.model.HTTPTestCase;
import com.webperfcenter.trainer.model.SystemProperties;
import com.webperfcenter.util.Debug;
import com.webperfcenter.util.DebugProperties;
import com.webperfcenter.util.TextFactory;
import com.dalvinia.analyzer.test.TestManager;
import com.dalvinia.plugin.wpicore.editors.INamedRepositoryElementEditorInput;
import com.dalvinia.plugin.wpicore.editors.IRepositoryElementEditorInput;
import com.dalvinia.plugin.wpicore.editors.WPInput;
import com.dalvinia.plugin.wpicore.editors.testcase.TestcaseEditorInput;
import com.dalvinia.repository.Repository;
import com.dalvinia.repository.RepositoryManager;

import java.util.Iterator;

import org.apache.commons.collections.ObservableList;
import org.eclipse.ui.IMemento;

/**
 * Implementation for the input of the TestcaseEditor
 */
@Deprecated
public class WPEditorInput extends WPInput implements IRepositoryElementEditorInput, INamedRepositoryElementEditorInput, TestcaseEditorInput {

	public static final String MEMENTO_KEY = "WPEditorInput.MEMENTO";
	public static final String MEMENTO_COMPARISON = "WPEditorInput.COMPARISON";
	public static final String MEMENTO_SHOWING = "WPEditorInput.SHOWING";
	public static final String MEMENTO_PERCENTAGE = "WPEditorInput.PERCENTAGE";
	public static final String MEMENTO_SHOW_INTERCEPTS = "WPEditorInput.SHOWTXNINTERCEPTS";

	/**
	 * Read once at class load; gates every progress log line in this class.
	 */
	public static boolean _debug_progress = DebugProperties.getDebugState("WPEditorInput.progress"); //$NON-NLS-1$

	/* Testcase name */
	private String _tcname;
	
	/* Repository name */
	private String _reponame;
	
	/* Name of the testcase to show in the table */
	private String _showingTCName;
	
	/* Name of the testcase to compare against */
	private String _compTCName;

	/**
	 * System-property default, overridden by a value stored in the memento.
	 */
	private boolean _show_intercepts = SystemProperties.getInstance().getShowInterceptsInEditor();
	
	public WPEditorInput(Object testcase, Object repo){
		super(testcase, repo);
		
		// The arguments must be an HTTPTestCase and a Repository, or the casts throw.
		_tcname = ((HTTPTestCase)testcase).getName();
		_reponame = ((Repository)repo).getFilePath();
		id = _reponame + "," + _tcname;
		_compTCName = null; 
		// A new input shows the main testcase and has no comparison.
		_showingTCName = _tcname;
	}
	
	public WPEditorInput(IMemento memento){
		super(memento);
		try {
			id = _memento.getString(MEMENTO_KEY);
			
			// Already initialized; leave without reading the memento
			if(_tcname!=null && _reponame!=null){
				return;
			}
			readMemento();
			
			if(_tcname!=null){
				// The showing testcase is resolved only when the id yielded a testcase name.
				initializeFromMemento();
			}
		} catch (Exception ex) {
			// Failures are logged and swallowed, so the input is still built, possibly with null
			// names, and exists() then reports false.
			Debug.log.out("WPEditorInput(IMemento memento) - ", ex);
		}
		
		// Read outside the try, so the flag is restored even when the id could not be parsed.
		Boolean showintercepts = memento.getBoolean(MEMENTO_SHOW_INTERCEPTS);
		if( showintercepts != null)
		{
			_show_intercepts = showintercepts;
		}
	}
	
	private void readMemento(){
		_tcname = null;
		_reponame = null;
		
		// For example "/work/shop.rep,Checkout" gives repository "/work/shop.rep" and testcase
		// "Checkout"; an id without a comma leaves both names null.
		Object[] strs = id.split(",");
		if(strs.length >1 ){
			_reponame = strs[0].toString();
			_tcname = strs[1].toString();
			// IMemento returns null for keys never saved, so an absent showing or comparison name
			// becomes null.
			_showingTCName = _memento.getString(MEMENTO_SHOWING);
			_compTCName = _memento.getString(MEMENTO_COMPARISON);
			
			if(RepositoryManager.getInstance()!=null){
				ObservableList tmpList = RepositoryManager.getInstance().getRepositoryList();
				if(!tmpList.isEmpty()){
					Iterator repoIter = tmpList.iterator();
					boolean found = false;
		
					// The scan changes no field; it only logs when the named testcase is present
					// and debug output is on.
					while(repoIter.hasNext() && !found){
						Repository tmprepo = (Repository)repoIter.next();
						if(tmprepo.getFilePath().equals(_reponame)){
							found = true;
							HTTPTestCase tc;
			
							for(Iterator i = tmprepo.getTestcaseList().iterator(); i.hasNext(); ){
								tc = (HTTPTestCase) i.next();
								if(tc.getName().equals(_tcname)){
									if (_debug_progress) {
										Debug.log.out("WPEditorInput(Memento) - Testcase set to "+tc.getName());
									}
								}						
							}
						}
					}	
				}
			}
		}
	}
	
	public String getId(){
		// Rebuilt from the current names, so it reads "null,null" after dispose.
		return _reponame + "," + _tcname;
	}
	
	public String getRepoName(){
		return _reponame;
	}
	
	public String getTcName(){
		return _tcname;
	}
	
	public HTTPTestCase getTestCase() {
		// Resolved on every call; null when the repository or testcase is not found.
		return  lookupTestcase( _tcname);
	}
	
	public Repository getRepository(){
		return RepositoryManager.getInstance().getRepository(_reponame);
	}
	
	public boolean getShowIntercepts()
	{
		return _show_intercepts;
	}
	
	public void setShowIntercepts( boolean showintercepts)
	{
		_show_intercepts = showintercepts;
	}
	
	@Deprecated
	public void setComparisonTestcase(HTTPTestCase tc){
		// A null testcase clears the comparison.
		if(tc!=null){
			_compTCName = tc.getName();
		}else{
			_compTCName = null;
		}
	}
	
	public void setShowingTestcase(HTTPTestCase tc){
		// A null testcase or one without a name is logged and leaves the showing name unchanged.
		if (tc == null){
			Debug.log.out("WPEditorInput.setShowingTestcase - null TC");
			return;
		}
		if (_debug_progress) {
			Debug.log.out("WPEditorInput.setShowingTestcase - set to "+tc.getName());
		}
		if(tc.getName()!=null){
			_showingTCName = tc.getName();
		} else {
			Debug.log.out("WPEditorInput.setShowingTestcase - null TC name" + tc.toString());
		}
	}
	
	/**
	 * Set the EditorInput Testcase & Repository
	 * 
	 * @param tc - Testcase in editor
	 * @param repo - Repository with Testcase
	 */
	public void setData(HTTPTestCase tc, Repository repo){
		if(_debug_progress){
			Debug.log.out("WPEditorInput.setData() - tc: " + tc.getName() + " repo: " + repo.getFilePath());
		}
		_reponame = repo.getFilePath();
		_tcname = tc.getName();
		id = _reponame + "," + _tcname;
		
		// Only inputs built from a memento re-read it. readMemento resets both names from the
		// id, which now holds the values just assigned.
		if(_memento!=null){
			// readMemento also overwrites the showing and comparison names with the values saved
			// in the memento.
			readMemento();
			initializeFromMemento();
		}
	}
	
	public boolean exists(){
		// False after dispose or when the memento id could not be split.
		if(_tcname!=null && _reponame!=null){
			return true;
		}else{
			return false;
		}
	}
	
	public String getName(){
		if(_tcname==null){
			// An empty string rather than null while no testcase name is set.
			return "";
		}else{
			return _tcname;
		}
	}
	
	public String getTestcaseName()
	{
		return getTcName();
	}
	
	public void setName( String name)
	{
		setTestcaseName( name);
	}
	
	public String getToolTipText(){
		Repository repo = getRepository();
		// A missing repository counts as writable, so the read-only line is added only for a
		// loaded repository that disallows writes.
		if(repo!=null && !repo.isWriteEnabled()){
			return TextFactory.getText("Testcase:")+ " " + getTcName()+"\n"+TextFactory.getText("Repository:")+ " " + getShortRepoName()+"\n" + TextFactory.getText("ReadOnly1"); //$NON-NLS-1$
		}
		
		return TextFactory.getText("Testcase:")+ " " + getTcName()+"\n"+TextFactory.getText("Repository:")+ " " + getShortRepoName();
	}
	
	public String getFactoryId(){
		return WPEditorInputFactory.ID;
	}
	
	public void saveState(IMemento memento){
		try{
			// Written first, so the id is kept even when a later step throws.
			memento.putString(MEMENTO_KEY, getId());
			if(_compTCName!=null){
				memento.putString(MEMENTO_COMPARISON, _compTCName);
				if (_debug_progress) {
					Debug.log.out("WPEditorInput.saveState() - comparison testcase saved: " + _compTCName);
				}
			}
			
			// Deliberately fail the save when the test manager requests a save exception
			if(TestManager.getInstance().getSaveException()){
				// Thrown before the showing name and intercept flag are written; the catch below
				// logs it, leaving only the id and any comparison name in the memento.
				throw new IllegalArgumentException();
			}
			
			if(_showingTCName!=null){
				memento.putString(MEMENTO_SHOWING, _showingTCName);
				if (_debug_progress) {
					Debug.log.out("WPEditorInput.saveState() - showing testcase saved: " + _showingTCName);
				}
			}
			
			memento.putBoolean(MEMENTO_SHOW_INTERCEPTS, _show_intercepts);
			
		}catch(Exception ex){
			Debug.log.out("WPEditorInput.saveState() -", ex);
		}
	}
	
	@Override
	public void setTestcaseName( String name)
	{
		// The showing name follows a rename only when it pointed at the main testcase; a selected
		// replay name is kept.
		if(_showingTCName!=null && _showingTCName.equals(_tcname)){
			_showingTCName = name;
		}
		_tcname = name;
		id = _reponame + "," + _tcname;
	}
	
	@Override
	public void setRepositoryName( String name)
	{
		_reponame = name;
		id = _reponame + "," + _tcname;
	}
	
	@Deprecated
	public HTTPTestCase getComparisonTestcase(){
		return findCompTestcase();
	}
	
	public HTTPTestCase getShowingTestcase(){
		// Falls back to the main testcase when no showing name is set or it names the main
		// testcase.
		if(_showingTCName==null || _showingTCName.equals(_tcname)){
			return lookupTestcase( _tcname);
		}
		
		HTTPTestCase tc = lookupTestcase( _tcname);
		if(tc==null){
			return null;
		}

		String replayName;
		int numReplays = tc.getNumberReplays();
		// Otherwise the first replay with that name is returned; null when none matches or the
		// main testcase is missing.
		for(int i=0; i<numReplays; i++){
			replayName = tc.getReplayTestcase(i).getName();
			if(replayName.equals(_showingTCName)){
				return tc.getReplayTestcase(i);
			}
		}
		
		return null;
	}

	private void findShowingTestcase(){
		
		if(_showingTCName!=null && _showingTCName.equals(_tcname)){
			HTTPTestCase tmptc = lookupTestcase( _tcname);
			if(tmptc!=null){
				// Re-applies the name through setShowingTestcase; if nothing resolves, the name
				// read from the memento is kept.
				setShowingTestcase(tmptc);
			}
			
		} else if(_showingTCName!=null){
			// Find the showing testcase among the main testcase's replays
			HTTPTestCase tc = lookupTestcase( _tcname);
			if(tc==null){
				return;
			}

			String replayName;
			int numReplays = tc.getNumberReplays();
			// This loop does not stop at a match, so the last replay with that name is applied.
			for(int i=0; i<numReplays; i++){
				replayName = tc.getReplayTestcase(i).getName();
				if(replayName.equals(_showingTCName)){
					setShowingTestcase(tc.getReplayTestcase(i));
				}
			}
		} 
	}
	
	private HTTPTestCase lookupTestcase( String tcname)
	{
		Repository repo = getRepository();
		if( repo == null)
		{
			return null;
		}
		// Null when the repository path is not registered or no name is given.
		return tcname != null ? repo.getTestCase( tcname) : null;
	}
	
	private HTTPTestCase findCompTestcase(){
		HTTPTestCase mainTC = lookupTestcase( _tcname);

		HTTPTestCase compTC = null;
		// Resolves like the showing testcase: the main testcase itself, otherwise a replay with
		// the comparison name, the last match winning; null when nothing matches.
		if(_compTCName!=null && _compTCName.equals(_tcname)){
			compTC = lookupTestcase( _tcname);
			if (_debug_progress) {
				Debug.log.out("WPEditorInput.findCompTestcase() - Comparison Testcase set to "+_compTCName);
			}
		}else if(_compTCName!=null && mainTC!=null){
			String replayName;
			int numReplays = mainTC.getNumberReplays();
			for(int i=0; i<numReplays; i++){
				replayName = mainTC.getReplayTestcase(i).getName();
				if(replayName.equals(_compTCName)){
					compTC = mainTC.getReplayTestcase(i);
					if (_debug_progress) {
						Debug.log.out("WPEditorInput.findCompTestcase() - Comparison Testcase set to "+_compTCName);
					}
				}
			}
		}
		return compTC;
	}
	
	private void initializeFromMemento(){

		findShowingTestcase();
	}
	
	
	public void dispose() {
		_compTCName = null;
		_reponame = null;
		_showingTCName = null;
		_tcname = null;
	}
		
	/**
	 * Get the short form of repository name for display purpose
	 * 
	 * @return - The short form of repository name
	 */
	public String getShortRepoName(){
		// Keeps the text after the last platform separator: with "/" as separator,
		// "/work/shop.rep" gives start index 6 and "shop.rep"; with no separator the index is 0,
		// and a trailing separator puts it at the length, both returning the whole path.
		int startIndex = _reponame.lastIndexOf(System.getProperty("file.separator"))+1;
		if(startIndex<_reponame.length()){
			return _reponame.substring(startIndex,_reponame.length());
		}else{
			return _reponame;
		}
	}
	
	@Override
	public String getRepositoryName()
	{
		return getRepoName();
	}
}
