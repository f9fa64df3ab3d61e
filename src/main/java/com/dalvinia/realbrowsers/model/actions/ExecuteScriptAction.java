/*
 * A subclass of ScriptedAction with no added state; StepDescriptor INJECT_SCRIPT creates it.
 */
package com.dalvinia.realbrowsers.model.actions;

/** Run the script the datasource gives in the page (injected JavaScript). */
public class ExecuteScriptAction extends ScriptedAction {

	private static final long serialVersionUID = 1L;
}
