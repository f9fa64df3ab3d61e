package com.dalvinia.net.hostname;

public class LocalHostnameResolverFactory {
	public static final LocalHostnameResolverFactory INSTANCE = new LocalHostnameResolverFactory();
}
