/*
 * Common base of the actions that report content asks for; it holds no state.
 */
package com.dalvinia.report.builder;

/**
 * An action that a report's content asks for, such as opening a help topic.
 */
public abstract class ReportAction
{
	protected ReportAction()
	{
	}
}
