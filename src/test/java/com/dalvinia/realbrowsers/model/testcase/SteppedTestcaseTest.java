/*
 * Tests the stepped testcase model. Its steps form a tree under a root step, and changes go
 * through a modification builder that commit applies, replacing the root. The login fixture builds
 * three top-level steps, one of them a group. The tests serialize it and read it back, undo a
 * deletion by committing the earlier root, move a step by inserting a copy and deleting the
 * original, and change a step's kind while keeping its ID and element locator.
 */
package com.dalvinia.realbrowsers.model.testcase;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNotEquals;
import static org.junit.jupiter.api.Assertions.assertSame;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.dalvinia.realbrowsers.model.actions.ClickElementAction;
import com.dalvinia.realbrowsers.model.actions.ElementAction;
import com.dalvinia.realbrowsers.model.actions.GotoUrlAction;
import com.dalvinia.realbrowsers.model.actions.StepDescriptor;
import com.dalvinia.realbrowsers.model.actions.ThinkAction;
import com.dalvinia.realbrowsers.model.actions.VerifyAction;
import com.dalvinia.realbrowsers.model.steps.CompoundStep;
import com.dalvinia.realbrowsers.model.steps.SingleActionStep;
import com.dalvinia.realbrowsers.model.steps.Step;
import com.dalvinia.util.Duration;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;

import org.junit.jupiter.api.Test;

class SteppedTestcaseTest {

	/**
	 * Returns the top-level steps under the testcase's root step.
	 */
	private static List<Step> children(SteppedTestcase testcase) {
		return testcase.toStep().getChildSteps();
	}

	/** goto, [click, think 3 s], verify */
	private static SteppedTestcase login() {
		SteppedTestcase testcase = new SteppedTestcase();
		testcase.setName("Login");
		ThinkAction think = new ThinkAction();
		think.setDuration(new Duration(3, Duration.Unit.SECONDS));
		// The group's two children sit one level down, reached as
		// children(...).get(1).getChildSteps().
		final Step group = new CompoundStep(Arrays.<Step>asList(new SingleActionStep(new ClickElementAction()), new SingleActionStep(think)));
		final List<Step> steps = Arrays.<Step>asList(new SingleActionStep(new GotoUrlAction()), group, new SingleActionStep(new VerifyAction()));
		SteppedTestcaseModificationBuilder builder = testcase.newModificationBuilder();
		// The function ignores the old list and returns the fixture's steps as the new structure.
		builder.modifyStructure(old -> steps);
		testcase.commit(builder);
		return testcase;
	}

	@Test
	void testcaseSavedAndReadBack() throws Exception {
		SteppedTestcase testcase = login();
		// Set to true so that reading back shows the flag survives serialization.
		testcase.setUseNewBrowserForEachRepeat(true);

		ByteArrayOutputStream saved = new ByteArrayOutputStream();
		try (ObjectOutputStream out = new ObjectOutputStream(saved)) {
			out.writeObject(testcase);
		}
		SteppedTestcase read;
		try (ObjectInputStream in = new ObjectInputStream(new ByteArrayInputStream(saved.toByteArray()))) {
			read = (SteppedTestcase) in.readObject();
		}

		assertEquals("Login", read.getName());
		assertTrue(read.isUseNewBrowserForEachRepeat());
		// Five shows the nested steps are counted too, not just the three top-level ones.
		assertEquals(5, read.getNumberPages());
		// IDs survive serialization, so both trees list the same IDs.
		assertEquals(testcase.toStep().getAllIds(), read.toStep().getAllIds());
		Step think = children(read).get(1).getChildSteps().get(1);
		// The 3 s set in the fixture reads back as 3000 ms.
		assertEquals(3000L, ((ThinkAction) think.getAction()).getDuration().toMilliSeconds());
		assertEquals(StepDescriptor.VERIFY, StepDescriptor.getDescriptor(children(read).get(2)));
	}

	@Test
	void commitLeavesTheEarlierRootForUndo() {
		SteppedTestcase testcase = login();
		// Keeps the root from before the commit; commit installs a new root instead of changing
		// this one, as the next asserts show.
		Step before = testcase.toStep();
		Step verify = children(testcase).get(2);

		SteppedTestcaseModificationBuilder delete = testcase.newModificationBuilder();
		delete.delete(Collections.singleton(verify.toStepID()));
		testcase.commit(delete);

		assertEquals(2, children(testcase).size());
		assertEquals(3, before.getChildSteps().size());
		// commit also takes a function from the old root to the new one; returning the saved root
		// undoes the deletion, with verify back at index 2.
		testcase.commit(old -> before);
		assertEquals(verify.toStepID(), children(testcase).get(2).toStepID());
	}

	@Test
	void moveInsertsCopiesAndDeletesTheOriginals() {
		SteppedTestcase testcase = login();
		Step go = children(testcase).get(0);
		Step verify = children(testcase).get(2);
		// copy gets a new ID, so copy and original can coexist in the tree until the delete.
		Step copy = go.copy();
		assertNotEquals(go.toStepID(), copy.toStepID());

		SteppedTestcaseModificationBuilder move = testcase.newModificationBuilder();
		// find locates verify in the current tree and insertAfter places the copy after it; the
		// insert and the delete take effect together at commit.
		move.find(verify).insertAfter(Collections.singletonList(copy));
		move.delete(Collections.singleton(go.toStepID()));
		testcase.commit(move);

		// The result is group, verify, copy; go is gone, so getStep finds nothing for its ID.
		assertEquals(3, children(testcase).size());
		assertEquals(verify.toStepID(), children(testcase).get(1).toStepID());
		assertEquals(copy.toStepID(), children(testcase).get(2).toStepID());
		assertTrue(testcase.getStep(go.toStepID()) == null);
	}

	@Test
	void changingTheKindOfAStepKeepsItsIdAndElement() {
		SteppedTestcase testcase = login();
		Step click = children(testcase).get(1).getChildSteps().get(0);

		// HOVER.create builds a new step from the click step, keeping its ID and sharing its
		// locator object, while the click step itself stays a click.
		Step hover = StepDescriptor.HOVER.create(click);

		assertEquals(click.toStepID(), hover.toStepID());
		assertEquals(StepDescriptor.HOVER, StepDescriptor.getDescriptor(hover));
		assertSame(((ElementAction) click.getAction()).getLocator(), ElementAction.LOCATOR.get(hover));
		assertEquals(StepDescriptor.CLICK, StepDescriptor.getDescriptor(click));
	}
}
