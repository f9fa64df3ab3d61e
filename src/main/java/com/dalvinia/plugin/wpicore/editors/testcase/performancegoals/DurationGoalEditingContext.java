/*
 * Opens a goal dialog for some targets; true means a goal was applied.
 */
package com.dalvinia.plugin.wpicore.editors.testcase.performancegoals;

import com.dalvinia.plugin.wpicore.editors.testcase.TestcaseEditorPane;

interface DurationGoalEditingContext
{
   public boolean openGoalEditor(TestcaseEditorPane editor);
}
