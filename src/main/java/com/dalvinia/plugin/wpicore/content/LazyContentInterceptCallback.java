/*
 * Callback for a lazy content wait: it receives either the found transaction or a not-found
 * signal, and then disposal.
 */
package com.dalvinia.plugin.wpicore.content;

import com.dalvinia.net.http.HttpTransaction;

public interface LazyContentInterceptCallback {
	void contentFound(HttpTransaction txn);
	void contentNotFound();
	void dispose();
}
