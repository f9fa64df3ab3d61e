/*
 * An empty serializable type with only a version id, so it can be named in declarations and in
 * serialized data.
 */
package com.webperfcenter.trainer.model;

import java.io.Serializable;

/**
 * The results of a load profile kept in the older format. Selections declare them, but no
 * selection of this program carries any (they always give null).
 */
public class ProfileTest implements Serializable {

	private static final long serialVersionUID = 1L;
}
