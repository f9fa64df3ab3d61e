package com.dalvinia.realbrowsers;

import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CopyOnWriteArrayList;

/** The link with the browser extension: the handlers of each kind of message it sends. */
public class RealBrowserIntegration {

	/** Handles the messages of one kind. */
	public interface MessageListener {
		void messageReceived(String message);
	}

	private static final RealBrowserIntegration INSTANCE = new RealBrowserIntegration();

	private final Map<RBIMessageType, List<MessageListener>> _listeners = new ConcurrentHashMap<RBIMessageType, List<MessageListener>>();

	private RealBrowserIntegration() {
	}

	public static RealBrowserIntegration getInstance() {
		return INSTANCE;
	}

	public void addListener(RBIMessageType type, MessageListener listener) {
		_listeners.computeIfAbsent(type, t -> new CopyOnWriteArrayList<MessageListener>()).add(listener);
	}
}
