/*
 * Receives the selector and the type whose button became selected.
 */
package com.dalvinia.plugin.wpicore.testcase;

import com.dalvinia.trainer.model.TestcaseType;

public interface TestcaseTypeSelectorListener
{
    void selectionChanged(TestcaseTypeSelector selector, TestcaseType selected_type);
}
