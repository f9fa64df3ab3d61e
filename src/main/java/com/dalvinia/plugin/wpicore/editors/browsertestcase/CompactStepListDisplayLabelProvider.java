/*
 * Turns tree elements into one row of ColorfulTags and an icon. Labelling the testcase stores the
 * step being replayed in _current and advances the flags that mark the first labelling pass, and
 * each step row is then judged against that state. isNew keeps the time at which each StepID was
 * first labelled, so a step that appears after the first pass stays highlighted until the
 * configured delay runs out. The testcase row must be labelled before its step rows in each pass.
 */
package com.dalvinia.plugin.wpicore.editors.browsertestcase;

import com.webperfcenter.trainer.model.SystemProperties;
import com.webperfcenter.util.DateUtil;
import com.webperfcenter.util.TextFactory;
import com.dalvinia.plugin.wpicore.jface.ColorfulTag;
import com.dalvinia.plugin.wpicore.jface.ColorfulTag.TagColor;
import com.dalvinia.plugin.wpicore.jface.IColorfulTagLabelProvider;
import com.dalvinia.realbrowsers.model.actions.StepDescriptor;
import com.dalvinia.realbrowsers.model.steps.Step;
import com.dalvinia.realbrowsers.model.steps.StepID;
import com.dalvinia.realbrowsers.model.steps.ToStep;
import com.dalvinia.realbrowsers.model.testcase.replay.BrowserStepFacade;
import com.dalvinia.realbrowsers.model.testcase.replay.BrowserTestcaseFacade;
import com.dalvinia.swt.WPImageCache;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.eclipse.swt.graphics.Image;

/**
 * Tags of the compact step list: the testcase's name; for a step its description (yellow while
 * the step is new), then a mark for the step the replay is at, for a breakpoint and the time the
 * step took in the last replay.
 */
public class CompactStepListDisplayLabelProvider implements IColorfulTagLabelProvider
{
	@Override public List<List<ColorfulTag>> getColorfulTags(Object element)
	{
		List<ColorfulTag> row = new ArrayList<ColorfulTag>();
		if (element instanceof BrowserTestcaseFacade)
		{
			BrowserTestcaseFacade testcase = (BrowserTestcaseFacade)element;
			row.add(new ColorfulTag(testcase.toSteppedTestcase().getName(), ColorfulTag.filledStyle(TagColor.BLUE)));
			// Read once per pass and used by every step row that follows to place the replaying
			// mark.
			_current = testcase.getCurrentlyReplayingStep();
			// The testcase is labelled first on every refresh: from the second one on, steps not
			// seen before are new.
			_started = _testcase_labelled;
			// On the first call _started stays false and only _testcase_labelled turns true; from
			// the second testcase labelling on, _started is true.
			_testcase_labelled = true;
		}
		else if (element instanceof BrowserStepFacade)
		{
			Step step = ((BrowserStepFacade)element).toStep();
			if (step == null)
				return Collections.emptyList();
			// isNew runs for every step row, so the first-seen time is stored the first time a
			// step is labelled.
			boolean is_new = isNew(step.toStepID(), System.currentTimeMillis());
			row.add(new ColorfulTag(step.getDescription(), is_new ? ColorfulTag.filledStyle(TagColor.YELLOW) : ColorfulTag.plaintextStyle(TagColor.BLACK)));
			// Matched by StepID, so the mark follows the step even when the facade or the step
			// object is another instance.
			if (_current != null && _current.toStep() != null && _current.toStep().toStepID().equals(step.toStepID()))
				row.add(new ColorfulTag(TextFactory.getText("CompactStepListDisplay.replaying"), ColorfulTag.parallelogramStyle(TagColor.GREEN)));
			if (step.isBreakpoint())
				row.add(new ColorfulTag(TextFactory.getText("CompactStepListDisplay.breakpoint"), ColorfulTag.filledStyle(TagColor.RED)));
			if (step.getDuration() != null)
				row.add(new ColorfulTag(DateUtil.toDurationString(step.getDuration(), 1), ColorfulTag.outlineStyle(TagColor.GREY)));
		}
		else
			return Collections.emptyList();
		return Collections.singletonList(row);
	}

	/**
	 * A step first labelled after the first labelling of the tree is new until the highlight delay
	 * has passed; the steps there at the start are not.
	 */
	boolean isNew(StepID id, long now)
	{
		Long first_seen = _first_seen.get(id);
		if (first_seen == null)
		{
			first_seen = _started ? now : Long.MIN_VALUE;
			_first_seen.put(id, first_seen);
		}
		// Example with a delay of 2000 ms: steps first labelled in the first pass store
		// Long.MIN_VALUE and are never new; a step first labelled later at now = 10000 stores
		// 10000, is new at 11999 and is no longer new at 12000.
		if (first_seen == Long.MIN_VALUE)
			return false;
		// The delay is read from SystemProperties on every call, so a changed setting applies at
		// the next labelling.
		return now - first_seen < SystemProperties.getInstance().getNewItemHighlightDelay().toMilliSeconds();
	}

	@Override public Image getIcon(Object element)
	{
		if (element instanceof BrowserTestcaseFacade)
			return WPImageCache.getInstance().getImage("16x16/testcase.png");
		if (element instanceof BrowserStepFacade)
		{
			Step step = ((BrowserStepFacade)element).toStep();
			// A missing step, or a descriptor without an image key, gives no icon.
			String key = step == null ? null : StepDescriptor.getDescriptor(step).getImageKey();
			return key == null ? null : WPImageCache.getInstance().getImage(key);
		}
		return null;
	}

	/**
	 * Entries are never removed, so a step keeps its first-seen time for as long as the provider
	 * lives.
	 */
	private final Map<StepID, Long> _first_seen = new HashMap<StepID, Long>();
	private boolean _started = false;
	private boolean _testcase_labelled = false;
	private ToStep _current;
}
