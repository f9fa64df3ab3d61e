/*
 * Action bar contributor that adds nothing to the inherited behaviour.
 */
package com.dalvinia.plugin.wpicore.editors.browsertestcase;

import org.eclipse.ui.part.EditorActionBarContributor;

public class SteppedTestcaseEditorActionBarContributor extends EditorActionBarContributor
{
}
