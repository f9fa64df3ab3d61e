/*
 * Helpers that walk the field tree. One climbs parents to the owning request; the other rebuilds
 * that request's fields from its transaction and searches them for a field by its local identity.
 */
package com.dalvinia.trainer.playback.fields;

import java.util.List;

/**
 * Questions about where a field stands.
 */
public class FieldFacades {
	private FieldFacades() {
	}

	/**
	 * The request the field belongs to, or null when it belongs to none (a response field).
	 */
	public static HttpRequestFieldFacade getRequest(FieldFacade field) {
		// Starts at the field itself, so a request facade passed in is returned as is.
		for (FieldFacade f = field; f != null; f = f.getParent()) {
			if (f instanceof HttpRequestFieldFacade)
				return (HttpRequestFieldFacade)f;
		}
		return null;
	}

	/**
	 * Whether the field is still found when its request is parsed again, as the user's parser
	 * choices now split it.
	 */
	public static boolean isReachable(FieldFacade field) {
		HttpRequestFieldFacade request = getRequest(field);
		// A field outside any request is never reachable; a field that is not a BaseFieldFacade
		// has no identity and counts as reachable whenever it has a request.
		if (request == null || !(field instanceof BaseFieldFacade))
			return request != null;
		// A new facade over the same transaction is built on every call, so the search sees the
		// current parse, not the fields the caller holds.
		return find(new HttpRequestFieldFacade(request.getTransaction()), ((BaseFieldFacade)field).getLocalIdentity());
	}

	private static boolean find(FieldFacade field, String identity) {
		if (field instanceof BaseFieldFacade && ((BaseFieldFacade)field).getLocalIdentity().equals(identity))
			return true;
		// Prunes every subtree whose identity is not a prefix of the wanted one, so only branches
		// toward the target are parsed.
		if (field instanceof BaseFieldFacade && !identity.startsWith(((BaseFieldFacade)field).getLocalIdentity()))
			return false;
		// Name-value fields are searched through getNaturalChildren instead of getChildren.
		List<? extends FieldFacade> children = field instanceof NameValueFieldFacade ? ((NameValueFieldFacade)field).getNaturalChildren() : field.getChildren();
		// Null children mean the value could not be parsed, so the target is not in this branch.
		if (children == null)
			return false;
		for (FieldFacade child : children) {
			if (find(child, identity))
				return true;
		}
		return false;
	}
}
