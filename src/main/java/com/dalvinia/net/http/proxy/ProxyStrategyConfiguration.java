/*
 * A strategy choice with its proxify flag, implemented both by the stored default and by the
 * per-test choice that inherits from it.
 */
package com.dalvinia.net.http.proxy;

import java.io.IOException;

/**
 * A chosen proxy selection strategy, and whether replays also send the testcase's traffic
 * through the recording proxy ("proxify").
 */
public interface ProxyStrategyConfiguration {

	ProxySelectionStrategy getStrategy();

	boolean willProxifyTestcase();

	/** Sets and saves the choice. */
	void setStrategy(ProxySelectionStrategy strategy, boolean proxify_testcase) throws IOException;

	/** Goes back to the default choice. */
	void resetDefault();
}
