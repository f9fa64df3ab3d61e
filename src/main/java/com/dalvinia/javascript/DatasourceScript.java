/*
 * Adds nothing to Script; because Script.equals compares classes, it is never equal to another
 * kind of script.
 */
package com.dalvinia.javascript;

/**
 * A script that computes the value of a datasource.
 */
public class DatasourceScript extends Script {
	private static final long serialVersionUID = 1L;

	public DatasourceScript(String name, String text) {
		super(name, text);
	}
}
