/*
 * Tests compound reports built from named sections. Section visibility can be changed, saved into
 * a property map and restored on a new report. A section whose content throws shows the failure in
 * its HTML and reports it to the GUI listener. TwoSectionReport gives both tests a working section
 * a and a section b that always throws.
 */
package com.dalvinia.report.builder;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertSame;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.dalvinia.report.Report2;
import com.dalvinia.report.ReportDispatchResult;
import com.dalvinia.report.ReportGuiEventListener;
import com.dalvinia.util.PropertyMap;

import java.util.ArrayList;
import java.util.List;

import org.junit.jupiter.api.Test;

class CompoundReportTest
{
	private static class TwoSectionReport extends CompoundReport
	{
		TwoSectionReport()
		{
			super("test", "Test");
			addSection(getRootSection(), "a", "A", () -> "<p>a</p>");
			addSection(getRootSection(), "b", "B", () -> {
				// Section b's content always throws, which drives the failure path in the second
				// test.
				throw new IllegalStateException("no data");
			});
		}
	}

	@Test
	void hiddenSectionsAreSavedAndRestored()
	{
		CompoundReport report = new TwoSectionReport();
		ArrayList<Object> visible = new ArrayList<Object>();
		visible.add(report.getRootSection().getSection("b"));
		// Showing only b returns true for a change, and false when the same set is applied again;
		// b then becomes the default section, as a is hidden.
		assertTrue(report.setSectionsVisible(visible));
		assertFalse(report.setSectionsVisible(visible));
		assertSame(report.getRootSection().getSection("b"), report.getDefaultSection());

		// The visibility state goes into a property map that a fresh report of the same sections
		// can restore.
		PropertyMap state = new PropertyMap();
		report.saveState(state);
		CompoundReport restored = new TwoSectionReport();
		restored.restoreState(state);
		assertFalse(restored.getRootSection().getSection("a").isVisible());
		assertTrue(restored.getRootSection().getSection("b").isVisible());
	}

	@Test
	void aFailingSectionShowsTheFailureAndReachesTheListener()
	{
		CompoundReport report = new TwoSectionReport();
		final List<Throwable> errors = new ArrayList<Throwable>();
		report.setGuiEventListener(new ReportGuiEventListener()
		{
			public ReportDispatchResult handleGuiAction(GuiPassthroughAction action)
			{
				return null;
			}

			public void helpRequested(String help_id)
			{
			}

			public boolean reportGenerationError(Report2 failed, Throwable error)
			{
				errors.add(error);
				return true;
			}
		});
		// Only the listener was set, yet one error has arrived, so b's failure reaches the
		// listener without any further call.
		assertEquals(1, errors.size());
		// The exception's message appears in b's HTML.
		assertTrue(report.getRootSection().getSection("b").getHtml().contains("no data"));
	}
}
