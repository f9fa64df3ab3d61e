/*
 * Single-method interface taking hints as a String-keyed map.
 */
package com.dalvinia.plugin.wpicore.editors.abstracted;

import java.util.Map;

public interface Hintable
{
	public void hint(Map<String, Object> hints);
}
