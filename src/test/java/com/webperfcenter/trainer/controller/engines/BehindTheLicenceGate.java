/*
 * Forwards to connectAndEnable on the given engine, so callers go around enable() and its licence
 * check.
 */
package com.webperfcenter.trainer.controller.engines;

/** Enables an engine for the tests of other packages that run a remote or cloud engine past the licence check of enable(). */
public class BehindTheLicenceGate
{
	public static void enable(EngineConfiguration engine) throws Exception
	{
		engine.connectAndEnable();
	}
}
