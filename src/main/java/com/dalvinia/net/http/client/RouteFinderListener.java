/*
 * Callbacks of a RouteFinder run, called in the order started, then a starting and finished pair
 * for each route, then finished.
 */
package com.dalvinia.net.http.client;

/** Told how a {@link RouteFinder} check goes. */
public interface RouteFinderListener {

	void started(int num_to_check);

	void startingRouteCheck(HttpRoute route);

	void finishedRouteCheck(HttpRoute route);

	void finished();
}
