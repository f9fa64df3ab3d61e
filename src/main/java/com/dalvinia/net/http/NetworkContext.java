package com.dalvinia.net.http;

public class NetworkContext {
	public interface ContentSaveDelegate {
	}
}
