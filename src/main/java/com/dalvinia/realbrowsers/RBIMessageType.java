/*
 * The constant names are used verbatim, case included, as the last path segment of the extension's
 * posts.
 */
package com.dalvinia.realbrowsers;

/** The kinds of message the browser extension sends. */
public enum RBIMessageType {
	RecordingStatus,
	HttpTransaction;
}
