package com.dalvinia.plugin.wpicore.content;

import com.webperfcenter.util.ArrayUtils;

/**
 * Tries a list of registered intercepts in order and returns the first match. Registration,
 * removal and reordering replace the array under the object's lock.
 */
public class SharedContentRequestIntercept implements ContentRequestIntercept{

	@Override
	public ContentRequestInterceptMatch findTransaction(UrlParser url, LazyContentIntercept intercept) {
		ContentRequestIntercept[] intercepts;
		// Takes the array reference under the lock, so the length checked next belongs to one
		// consistent array.
		synchronized(this){
			intercepts = _intercepts;
		}
		switch(intercepts.length){
		case 0:
			return null;
		case 1:
			// With a single intercept, the caller's lazy intercept is passed through without a
			// wrapper.
			return intercepts[0].findTransaction(url, intercept);
		default:
			SharedLazyContentIntercept shared_intercept = null;
			if(intercept != null)
				shared_intercept = new SharedLazyContentIntercept(intercept);
			for(ContentRequestIntercept cri : _intercepts){
				ContentRequestInterceptMatch match = cri.findTransaction(url, shared_intercept);
				if(match != null){
					if(shared_intercept != null)
						shared_intercept.dispose();
					return match;
				}
			}
		}
		return null;
	}
	
	public synchronized void addIntercept(ContentRequestIntercept intercept){
		if(intercept == null)
			throw new NullPointerException();
		_intercepts = ArrayUtils.addTo(_intercepts, intercept);
	}
	
	/**
	 * 
	 * @param intercept
	 * @return true if intercept was removed
	 */
	public synchronized boolean removeIntercept(ContentRequestIntercept intercept){
		ContentRequestIntercept[] removed = 
			ArrayUtils.removeFrom(_intercepts, intercept);
		// Reports a change only when removeFrom returns a different array from the current one.
		boolean changed = removed != _intercepts;
		_intercepts = removed;
		return changed;
	}
	
	/**
	 * findTransaction asks intercepts in array order, so the position set here decides which
	 * intercept is asked first.
	 */
	public synchronized void prioritizeIntercept(ContentRequestIntercept intercept){
		_intercepts = 
			ArrayUtils.rotateToIndex(_intercepts, intercept, 0);
	}
	
	public synchronized boolean isEmpty(){
		if(_intercepts.length == 0)
			return true;
		return false;
	}
	
	private ContentRequestIntercept[] _intercepts = new ContentRequestIntercept[0];
}
