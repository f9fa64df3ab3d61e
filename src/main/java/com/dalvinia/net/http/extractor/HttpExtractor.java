/*
 * Base of the extractors: a subclass implements extractData to write variables into the UserState
 * and reports those names in getUserVariableNames, which HttpExtractorList uses to judge whether
 * an extractor is overwritten by later ones.
 */
package com.dalvinia.net.http.extractor;

import java.util.Collection;

import com.dalvinia.net.http.HttpRequest;
import com.dalvinia.net.http.HttpResponse;
import com.dalvinia.net.http.HttpTransaction;
import com.dalvinia.net.http.UserState;
import com.dalvinia.net.http.actors.Actor;

/**
 * Takes values out of a transaction's response (or request) and stores them in user variables,
 * for later requests to send.
 */
public abstract class HttpExtractor extends Actor {

	private static final long serialVersionUID = 1L;

	/**
	 * Extracts the values from the messages into the state's variables.
	 * @param txn the transaction the messages belong to, or null when they are extracted alone
	 * @throws ExtractorSourceNotFoundException when what the extractor looks for isn't there
	 */
	public abstract void extractData(HttpRequest request, HttpResponse response, UserState state, HttpTransaction txn)
		throws ExtractorSourceNotFoundException;

	/** The names of the variables this extractor sets. */
	public abstract Collection<String> getUserVariableNames();

	/** The first (often the only) variable this extractor sets, or null. */
	public String getVariableName() {
		Collection<String> names = getUserVariableNames();
		// Follows the iteration order of the returned collection, so for RegExExtractor it is the
		// first captured variable and for JsonArrayCollectorExtractor the count variable.
		return names.isEmpty() ? null : names.iterator().next();
	}
}
