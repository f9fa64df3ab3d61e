/*
 * Serializable base for virtual-user profiles; it holds no state, so subclasses carry all the
 * settings.
 */
package com.webperfcenter.trainer.model;

import java.io.Serializable;

/** How the number of virtual users changes over a load test (the older form of the test plan). */
public abstract class VUProfile implements Serializable {

	private static final long serialVersionUID = 1L;
}
