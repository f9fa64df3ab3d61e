/*
 * The common view of a request or response: start line, headers and body.
 */
package com.dalvinia.net.http;

public interface HttpMessage {

	StartLine getStartLine();

	HeaderSet getHeaders();

	MessageBody getBody();
}
