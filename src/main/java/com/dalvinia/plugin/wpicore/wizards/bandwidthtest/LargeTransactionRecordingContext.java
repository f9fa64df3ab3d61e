/*
 * Decides whether a recorded transaction's response content is saved, through one shared instance
 * used as the network context's save callback. Any response whose Content-Type header has a base
 * value is saved. Otherwise the decision falls to the request URL's last path segment, which is
 * checked against known web page endings.
 */
package com.dalvinia.plugin.wpicore.wizards.bandwidthtest;

import com.webperfcenter.net.WebPageGrouper;
import com.dalvinia.net.http.HeaderID;
import com.dalvinia.net.http.HttpResponse;
import com.dalvinia.net.http.HttpTransaction;
import com.dalvinia.net.http.NetworkContext;
import com.dalvinia.net.http.parsing.HeaderValueAttributesMap;

class LargeTransactionRecordingContext implements NetworkContext.ContentSaveDelegate {

	@Override
	public boolean checkSaveContentFor(final HttpTransaction txn, final HttpResponse parsed_response) {
		final HeaderValueAttributesMap map = parsed_response.getHeaders().getHeaderValueMap(HeaderID.CONTENT_TYPE);
		if (map != null) {
			String base = map.getBaseValue();
			if (base != null) {
				base = base.toLowerCase();
				if (!base.contains("html")) {
					if (base.contains("xml"))
						;	// XML
				}
				/*
				 * Any response with a content type is saved, HTML as well as raw application streams.
				 */
				return true;
			}
		}

		// Reached only when there is no Content-Type header or it has no base value; a null last
		// segment means the content is not saved.
		final String pathseg = txn.getRequest().getRequestLine().getUrl().getLastPathSegment();
		if (pathseg != null && WebPageGrouper.checkKnownWebPagePathEndings(pathseg))
			return true;

		return false;
	}

	public static final LargeTransactionRecordingContext INSTANCE = new LargeTransactionRecordingContext();
}
