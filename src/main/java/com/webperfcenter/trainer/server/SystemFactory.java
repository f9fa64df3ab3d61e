/*
 * Holds, in one shared instance, the OperatingSystem description built from os.name when the class
 * loads.
 */
package com.webperfcenter.trainer.server;

/**
 * Gives the description of the operating system the workbench runs on.
 */
public class SystemFactory {

	private static final SystemFactory INSTANCE = new SystemFactory();

	public static SystemFactory getInstance() {
		return INSTANCE;
	}

	private SystemFactory() {
	}

	public OperatingSystem getSystem() {
		return _system;
	}

	/**
	 * A missing os.name yields "", a system that is neither Windows nor OS X.
	 */
	private final OperatingSystem _system = new OperatingSystem(System.getProperty("os.name", ""));
}
