/*
 * Enumerates the kinds of node in the navigator tree: root, repository, container folders,
 * individual items, load test results and trash.
 */
package com.peltanor.plugin.wpicore.navigator2;

public enum NavigatorTreeElementType
{
   ROOT,
   REPOSITORY,

   // Containers
   TESTCASES,
   DATASETS,
   LOAD_CONFIGURATIONS,
   REPORTS,

   TESTCASE_REPORTS,
   BASELINE_REPORTS,
   LOAD_TEST_REPORTS,
   LOAD_TEST_RESULT,

   // Generic elements
   TESTCASE,
   DATASET,
   LOAD_PROFILE,

   BROWSER_TESTCASES,
   BROWSER_TESTCASE,
   TRASH
}
