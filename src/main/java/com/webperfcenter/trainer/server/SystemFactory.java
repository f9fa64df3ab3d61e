package com.webperfcenter.trainer.server;

public class SystemFactory {
	private static final SystemFactory INSTANCE = new SystemFactory();

	public static SystemFactory getInstance() {
		return INSTANCE;
	}
}
