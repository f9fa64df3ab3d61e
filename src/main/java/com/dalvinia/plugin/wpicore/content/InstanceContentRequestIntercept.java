/*
 * Finds the recorded HTTP transaction that answers a parsed URL, starting from the current
 * selection. The selected request is tried first. Then the pages of the selection's testcase are
 * searched, backward from the selected page and then forward. When hidden resources are shown, the
 * root testcase is searched as well. If nothing matches and a lazy intercept is supplied, a
 * listener may be registered on the running TestcaseFactory and the selected page; it reports
 * found or not found at most once. Matching compares protocol, host, port and each decoded path
 * segment and query parameter.
 */
package com.dalvinia.plugin.wpicore.content;

import com.webperfcenter.model.CompositeEvent;
import com.webperfcenter.model.CompositeWrapper;
import com.webperfcenter.model.iCompositeListener;
import com.webperfcenter.net.WebPage;
import com.webperfcenter.trainer.model.HTTPTestCase;
import com.webperfcenter.trainer.model.TestcaseFactory;
import com.webperfcenter.trainer.model.TestcaseFactoryListener;
import com.webperfcenter.trainer.recorder.HttpTypeClassifier;
import com.webperfcenter.util.Debug;
import com.webperfcenter.util.URLDecoder;
import com.dalvinia.analyzer.replay.Replayer;
import com.dalvinia.net.http.HeaderID;
import com.dalvinia.net.http.HttpRequest;
import com.dalvinia.net.http.HttpResponse;
import com.dalvinia.net.http.HttpTransaction;
import com.dalvinia.net.http.HttpUrl;
import com.dalvinia.net.http.MessageBody;
import com.dalvinia.net.http.parsing.HostHeaderParser;
import com.dalvinia.plugin.wpicore.AppStateMonitor;
import com.dalvinia.plugin.wpicore.selections.iTransactionSelection;
import com.dalvinia.util.StringUtils;
import com.dalvinia.util.Utils;

import java.util.ConcurrentModificationException;
import java.util.List;
import java.util.ListIterator;
import java.util.concurrent.atomic.AtomicBoolean;

public class InstanceContentRequestIntercept implements ContentRequestIntercept{

	@Override
	public ContentRequestInterceptMatch findTransaction(UrlParser url, LazyContentIntercept intercept) {
		// Reads the two volatile fields once per call, so a concurrent setSelection cannot change
		// the selection partway through a search.
		return findResponse(url,_selection,_show_hidden_resources,intercept);
	}
	
	/**
	 * Returns null whenever there is no immediate match, including when a lazy listener was
	 * registered instead.
	 */
	private static ContentRequestInterceptMatch findResponse(UrlParser url, iTransactionSelection selection, boolean showhidden, 
			LazyContentIntercept intercept){
		if(selection == null)
			return null;
		HttpTransaction selected_txn = selection.getTransaction();
		if(selected_txn == null)
			return null;
		// The cheapest check comes first; a SelectionMatch delegates to the live selection rather
		// than to a fixed transaction.
		if(matchRequest(url,selection.getRequest(),selected_txn.isSecure()))
			return new SelectionMatch(selection);
		
		HTTPTestCase testcase = selection.getRootOrReplayTestcase();
		if(testcase == null)
			return null;
		WebPage startpage = selection.getWebPage();
		if(startpage == null)
			return null;
		
		// The constructor resolves the start page to its index in the testcase's page list; a page
		// not in the list gives -1, and search() then returns null.
		TransactionSearcher direct_search = new TransactionSearcher(testcase,startpage,url,showhidden);
		HttpTransaction txn = direct_search.search();
		if(txn != null)
			return new TransactionMatch(txn);	
		
		// The origin search runs only when hidden resources are shown, and its hit counts only if
		// getFilteredByHostname() is true.
		if(showhidden){
			TransactionSearcher origin_search = direct_search.createOriginSearcher(selection);
			if(origin_search != null){
				txn = origin_search.search();
				if(txn != null && txn.getFilteredByHostname())
					return new TransactionMatch(txn);
			}
		}
		// Passes the page index found by the direct search, so a replay can reject pages it has
		// already completed.
		if(intercept != null)
			registerLazyIntercept(url,testcase,startpage,direct_search.getPageIndex(),intercept);
		return null;
	}
	
	/**
	 * Holds a fixed start-page index and loads the page list lazily, at most once per searcher.
	 */
	static class TransactionSearcher{
		TransactionSearcher(HTTPTestCase testcase, WebPage startpage, UrlParser parser, boolean search_hidden){
			_testcase = testcase;
			_url = parser;
			_search_hidden_txns = search_hidden;
			initPages();
			if(_pages != null){
				_selected_page = _pages.indexOf(startpage);
			}else{
				_selected_page = -1;
			}
		}
		/**
		 * Copies the URL, hidden flag and page index but leaves _pages null, so search() loads the
		 * other testcase's pages; the index from the first testcase is applied to the second
		 * testcase's list.
		 */
		private TransactionSearcher(TransactionSearcher searcher, HTTPTestCase testcase){
			_testcase = testcase;
			_url = searcher._url;
			_search_hidden_txns = searcher._search_hidden_txns;
			_selected_page = searcher._selected_page;
		}
		public int getPageIndex(){
			return _selected_page;
		}
		TransactionSearcher createOriginSearcher(iTransactionSelection selection){
			HTTPTestCase origin = selection.getRootTestcase();
			if(origin == null || origin == _testcase)
				return null;
			return new TransactionSearcher(this, origin);
		}
		private void initPages(){
			if(_pages == null && _testcase != null){
				_pages = _testcase.getWebPages(_search_hidden_txns);
			}
		}
		public HttpTransaction search(){
			initPages();
			if(_pages == null)
				return null;
			// Rejects -1 and any index past the end, for example index 5 when there are 3 pages.
			if(!Utils.checkBoundries(0, _selected_page, _pages.size() - 1)){
				return null;
			}
			HttpTransaction found = null;
			// Starting the iterator one past the selected page makes the first previous() return
			// the selected page itself. With page 2 selected out of pages 0 to 4, the backward
			// pass visits 2, 1, 0 and the forward pass visits 3 and 4.
			ListIterator<WebPage> li = _pages.listIterator(_selected_page+1);
			while(li.hasPrevious()){
				try{
					HttpTransaction txn = findUrlInPage(_url, li.previous(), _search_hidden_txns);
					if(txn != null){
						// Each hit replaces the previous one, so without a preferred hit the one
						// from the earliest page visited wins; the first preferred hit ends the
						// scan.
						found = txn;
						if(isPreferredContent(found))
							break;
					}
		        }catch(ConcurrentModificationException cme){
		        	return found;
		        }        
			}
			if(found != null)
				return found;
			
			// nothing on the selected page or before it, look at the pages after it
			li = _pages.listIterator(_selected_page+1);
			while(li.hasNext()){
				try{
					found = findUrlInPage(_url, li.next(), _search_hidden_txns);
		        	if(found != null)
		        		break;
				}catch(ConcurrentModificationException cme){
		        	return found;
		        }
			}
			return found;
		}
		private final HTTPTestCase _testcase;
		private final int _selected_page;
		private List<WebPage> _pages;
		private final UrlParser _url;
		private final boolean _search_hidden_txns;
	}
	
	/**
	 * Registers only when the current process is a TestcaseFactory whose current testcase is the
	 * one searched. For a Replayer, the page must still be pending: if the last completed page is
	 * 3, index 3 is refused and index 4 registers. Returns true only after activation.
	 */
	private static boolean registerLazyIntercept(UrlParser url, HTTPTestCase testcase, WebPage page,
			int pageindex, LazyContentIntercept intercept){
		Object proc = AppStateMonitor.getInstance().getState().getProcess();
		if(!(proc instanceof TestcaseFactory))
			return false;
		TestcaseFactory factory = (TestcaseFactory)proc;
		if(testcase != factory.getCurrentTestcase())
			return false;
		if(factory instanceof Replayer){
			int last_completed_page = (Integer)((Replayer)factory).getLastCompletedPage();
			if(last_completed_page >= pageindex)
				return false;
		}
		LazyContentInstanceInterceptor interceptor = 
		new LazyContentInstanceInterceptor(url,page,factory,intercept);		
		// createCallback may return null, and in that case nothing starts listening.
		if(interceptor._callback != null){
			interceptor.activate();
			return true;
		}
		return false;		
	}
	
	/**
	 * Waits on the factory and the page until a matching transaction arrives or a testcase starts
	 * or completes. The atomic flag lets only one outcome reach the callback, followed by dispose
	 * and cancel.
	 */
	static class LazyContentInstanceInterceptor implements LazyContentInterceptor,
	TestcaseFactoryListener, iCompositeListener{
		
		public LazyContentInstanceInterceptor(UrlParser url, WebPage page, TestcaseFactory factory,
				LazyContentIntercept intercept){
			_url = url;
			_page = page;
			_factory = factory;
			// The callback is made before any listener is added; listening begins only when
			// activate() is called.
			_callback = intercept.createCallback(this);
		}
		
		@Override
		public void cancel() {
			_is_listening.set(false);
			_factory.removeFactoryListener(this);
			_page.removeCompositeListener(this);
		}
		
		void activate(){
			_is_listening.set(true);
			_factory.addFactoryListener(this);
			_page.addCompositeListener(this);
		}
		
		/**
		 * A new testcase starting also ends the wait and reports not found.
		 */
		@Override
		public void testcaseStarted(TestcaseFactory factory,
				HTTPTestCase testcase) {
			testcaseCompleted(factory,null);
		}
		@Override
		public void testcaseCompleted(TestcaseFactory factory,
				HTTPTestCase testcase) {
			if(_factory != factory)
				return;
			// compareAndSet lets the first of two competing events, found or completed, deliver
			// its result; any later call returns without effect.
			if(!_is_listening.compareAndSet(true,false))
				return;
			_callback.contentNotFound();
			_callback.dispose();
			cancel();	
		}
		@Override
		public void compositeEventOccurred(CompositeEvent event) {
			if(event.getSource() != _page)
				return;
			final HttpTransaction txn;
			switch(event.getEventType()){
			// For these event types the target wraps a single transaction, so only that
			// transaction is checked.
			case 0:
			case 1:
				txn = (HttpTransaction)((CompositeWrapper)event.getTarget()).getWrappedObject();
				if(matchTransaction(_url,txn))
					fireTransactionFound(txn);
				break;
			// Rescans the whole page, including hidden transactions.
			case 4:
				txn = findUrlInPage(_url,_page,true);
				if(txn != null)
					fireTransactionFound(txn);
				break;
			}
			
		}
		
		private void fireTransactionFound(HttpTransaction txn){
			if(!_is_listening.compareAndSet(true,false))
				return;
			_callback.contentFound(txn);
			_callback.dispose();
			cancel();
		}
		
		private final UrlParser _url;
		private final WebPage _page;
		final LazyContentInterceptCallback _callback;
		private final TestcaseFactory _factory;
		private final AtomicBoolean _is_listening = new AtomicBoolean(false);
	}
	
	static boolean matchTransaction(UrlParser parser, HttpTransaction txn){
		return matchRequest(parser, txn.getRequest(), txn.isSecure());
	}
	
	/**
	 * The host and port come from the request URL, or from the Host header when the URL has none.
	 * The protocol comes from the secure flag, so a secure transaction matches only an "https"
	 * parser. Any RuntimeException from parsing or comparing is logged and counts as no match.
	 */
	static boolean matchRequest(UrlParser parser, HttpRequest request, boolean secure){
		HttpUrl url = request.getRequestLine().getUrl();
		String hostport = url.getHostPort();
		if(hostport == null){
			hostport = request.getHeaders().getHeaderValueByID(HeaderID.HOST);
		}
		try{		
			return ((secure?"https":"http").equals(parser.getProtocol()) &&
					HostHeaderParser.getHost(hostport).equals(parser.getHost()) &&
					HostHeaderParser.getPort(hostport,secure) == parser.getPort() &&
					matchUrl(parser,url));
		}catch(RuntimeException re){
			Debug.log.out("InstanceContentRequestIntercept.matchRequest() unable to compare "+url+" and "+parser);
			return false;
		}	
	}
		
	/**
	 * Counts must agree before the position-by-position comparison, so parameter order matters:
	 * ?a=1&b=2 does not match ?b=2&a=1.
	 */
	static boolean matchUrl(UrlParser parser, HttpUrl url){
		HttpUrl parser_url = parser.asHttpUrl();
		
		int path_segments = parser_url.getNumberPathSegments();
		if(path_segments != url.getNumberPathSegments())
			return false;
		
		int query_parameters = parser_url.getNumberQueryParameters();
		if(query_parameters != url.getNumberQueryParameters())
			return false;
		
		for(int segment=0; segment < path_segments; segment++ ){
			if(!compareEncodedRegions(parser_url.getPathSegment(segment),
					url.getPathSegment(segment)))
				return false;
		}
		
		for(int query=0; query < query_parameters; query++){
			// A name=value parameter never matches a bare parameter in the same position.
			boolean namevalue = parser_url.isQueryParameterNameValuePair(query);
			if(namevalue != url.isQueryParameterNameValuePair(query))
				return false;
			if(namevalue){
				if(!compareEncodedRegions(parser_url.getQueryParameterName(query),
						url.getQueryParameterName(query)) || !
					compareEncodedRegions(parser_url.getQueryParameterValue(query),
							url.getQueryParameterValue(query)))
					return false;
			}else{
				if(!compareEncodedRegions(parser_url.getQueryParameter(query),
						url.getQueryParameter(query)))
					return false;	
			}
		}
		return true;
	}
	
	/**
	 * Compares decoded text, so %41 and A are equal. If decoding throws IllegalArgumentException,
	 * the raw strings are compared instead.
	 */
	private static boolean compareEncodedRegions(String a, String b){
		try{
			return StringUtils.sequenceEquals(URLDecoder.decodeSequence(a), 
					URLDecoder.decodeSequence(b));
		}catch(IllegalArgumentException iae){
			return a.equals(b);
		}
	}
	
	/**
	 * Uses the same rule as the page search: the last match is kept unless a preferred one
	 * appears, which ends the loop.
	 */
	static HttpTransaction findUrlInPage(UrlParser parser, WebPage page, boolean showhidden){
		HttpTransaction found = null;
        for(HttpTransaction txn : page.getTransactions(!showhidden)){
        	try{       		
	        	if(matchTransaction(parser, txn)){
	        		found = txn;
	    			if(isPreferredContent(found))
	    				break;
	        	}
	        }catch(ConcurrentModificationException cme){
	        	break;
	        }	        	
		}
        return found;
	}
	
	/**
	 * Rejects responses with no body bytes, redirects that carry a Location header, 401 and 407
	 * authentication challenges, and responses the classifier types as 300.
	 */
	static boolean isPreferredContent(HttpTransaction txn){
		HttpResponse response = txn.getResponse();
    	MessageBody body = response.getBody();
    	if(body == null || body.peekBytes() == null)
    		return false;
    	//is redirect
		if(response.getHeaders().findHeaderByID(HeaderID.LOCATION) >= 0)
			return false;
		switch(response.getStatusLine().getStatusCode()){
		case 401:
		case 407:
			return false;
		}
			
		if(HttpTypeClassifier.getResponseType(response) == 300)
			return false;
		return true;
	}
	
	/**
	 * Stored in a volatile field so that findTransaction on another thread sees the latest value.
	 */
	public void setSelection(iTransactionSelection selection){
		_selection = selection;
	}
	
	public iTransactionSelection getSelection(){
		return _selection;
	}
	
	public void setShowHiddenResources(boolean showhidden){
		_show_hidden_resources = showhidden;
	}
	
	private volatile iTransactionSelection _selection = null;
	private volatile boolean _show_hidden_resources = true;
}
