package com.webperfcenter.trainer.controller.engines;

import com.webperfcenter.util.Debug;

/**
 * The cloud account activity log.
 */
public class CloudAccounts {

	private CloudAccounts() {
	}

	/**
	 * Static alias to the shared Debug log, used for cloud account activity; the class is never
	 * instantiated.
	 */
	public static final Debug log = Debug.log;
}
