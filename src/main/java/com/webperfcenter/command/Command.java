/*
 * One executable change to the model; execute may throw any exception to report failure.
 */
package com.webperfcenter.command;

/**
 * A change to the model, made by executing it.
 */
public interface Command {
	void execute() throws Exception;
}
