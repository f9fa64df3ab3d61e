/*
 * Adds nothing to Script; because Script.equals compares classes, it never equals a datasource
 * script with the same text.
 */
package com.dalvinia.javascript;

/**
 * A script that extracts values from a response into variables of the virtual user.
 */
public class ExtractorScript extends Script {
	private static final long serialVersionUID = 1L;

	public ExtractorScript(String name, String text) {
		super(name, text);
	}
}
