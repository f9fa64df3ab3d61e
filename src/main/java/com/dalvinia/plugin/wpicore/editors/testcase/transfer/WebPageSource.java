/*
 * Hands out a fixed array of web pages as elements, either the same page objects or deep clones of
 * each, as chosen at construction.
 */
package com.dalvinia.plugin.wpicore.editors.testcase.transfer;

import com.webperfcenter.model.iComposite;
import com.webperfcenter.net.WebPage;

class WebPageSource implements ElementSource {
	public WebPageSource(WebPage[] pages, boolean copy) {
		_pages = pages;
		_copy = copy;
	}

	@Override
	public iComposite[] getElements(boolean firsttime) throws CloneNotSupportedException {
		// A new array is built on every call, so the stored array itself is never returned.
		WebPage result[] = new WebPage[_pages.length];
		for (int i = 0; i < result.length; i++) {
			WebPage page = _pages[i];
			if (_copy) {
				page = page.deepClone();
			}
			result[i] = page;
		}
		return result;
	}

	@Override
	public void restoreElements() {
	}

	@Override
	public Class<?> getElementType() {
		return WebPage.class;
	}


	private final WebPage _pages[];
	private final boolean _copy;
}
