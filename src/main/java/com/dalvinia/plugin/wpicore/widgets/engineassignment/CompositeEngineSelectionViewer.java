/*
 * Stacks several engine selection sections in one column and presents them to callers as a single
 * viewer. Each section's viewer reports changes to the inherited dispatcher, so listeners of the
 * composite hear about a change in any section. A requested total is spread across the sections by
 * preference, with expanded sections first. Counting and builder rules skip NOT_AVAILABLE
 * sections, while read-only state and the hint query reach every section that has a viewer.
 */
package com.dalvinia.plugin.wpicore.widgets.engineassignment;

import com.webperfcenter.trainer.model.engines.EngineAssignmentConfigurationBuilder;

import java.util.EnumSet;

import org.eclipse.jface.layout.GridDataFactory;
import org.eclipse.swt.SWT;
import org.eclipse.swt.layout.GridLayout;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Control;

public class CompositeEngineSelectionViewer extends EngineSelectionViewer {

	public CompositeEngineSelectionViewer(final Composite parent, EngineSelectionSection... sections) {
		_control = new Composite(parent, SWT.NONE);
		_control.setLayout(new GridLayout());
		_sections = sections;
		GridDataFactory gdf = GridDataFactory.fillDefaults();
		gdf.grab(true, false);
		// Each section fills horizontally and grabs extra width but not height. A section whose
		// viewer is null is laid out but not wired to the dispatcher.
		for(EngineSelectionSection ess : sections) {
			{
				ess.createControl(_control, gdf.create());
			}
			{
				EngineSelectionViewer viewer = ess.getViewer();
				if (viewer != null) {
					viewer.addAssignmentListener(getEngineCountDispatcher());
				}
			}
		}
	}
	
	@Override
	public int setSelectionCount(int count) {
		// Works on the difference from the current total, so a negative delta asks for removals.
		// For example, with 4 selected and 10 requested the delta is 6. The passes go through
		// expanded PREFERRED, expanded AVAILABLE, then PREFERRED and AVAILABLE including collapsed
		// sections. Whatever no section absorbs is returned.
		int delta = count - countSelectedEngines();
		delta = addEngines(delta, EngineSectionPreference.PREFERRED, true);
		delta = addEngines(delta, EngineSectionPreference.AVAILABLE, true);
		delta = addEngines(delta, EngineSectionPreference.PREFERRED, false);
		delta = addEngines(delta, EngineSectionPreference.AVAILABLE, false);
		return delta;
	}

	/**
	 * Each matching viewer is asked for its own current count plus the outstanding amount, and its
	 * return value becomes the new outstanding amount. The loop stops as soon as that reaches 0,
	 * so later sections keep their selection.
	 */
	private int addEngines(int more, EngineSectionPreference pref, boolean ignore_if_collapsed) {
		for(EngineSelectionSection ess : _sections) {
			if (more == 0) {
				break;
			} else if (ess.getPreference() != pref) {
				continue;
			} else if (ignore_if_collapsed && !ess.isCurrentlyExpanded()) {
				continue;
			} else {
				EngineSelectionViewer viewer = ess.getViewer();
				if (viewer != null) {
					more = viewer.setSelectionCount(more + viewer.countSelectedEngines());
				}
			}
		}
		return more;
	}
	
	@Override
	public int countSelectedEngines() {
		int count = 0;
		for(EngineSelectionSection section : _sections) {
			if (section.getPreference() == EngineSectionPreference.NOT_AVAILABLE) {
				// Make sure that NOT_AVAILABLE always displays 0, no matter what.
				continue;
			}
			EngineSelectionViewer viewer = section.getViewer();
			if (viewer != null) {
				count += viewer.countSelectedEngines();
			}
		}
		return count;
	}

	@Override
	public Control getControl() {
		return _control;
	}

	@Override
	public void setReadOnly(boolean readonly) {
		for(EngineSelectionSection ess : _sections) {
			EngineSelectionViewer viewer = ess.getViewer();
			if (viewer != null) {
				viewer.setReadOnly(readonly);
			}
		}
	}

	@Override
	public ValidationResult validate() {
		EnumSet<ValidationResult> results = EnumSet.noneOf(ValidationResult.class);
		for(EngineSelectionSection ess : _sections) {
			results.add(ess.getViewer().validate());
		}
		// The composite is VALID when at least one section is VALID; any other mix yields
		// NO_ENGINES.
		if (results.remove(ValidationResult.VALID)) {
			return ValidationResult.VALID;
		} else {
			return ValidationResult.NO_ENGINES;
		}
	}

	@Override
	public void configure(EngineAssignmentConfigurationBuilder builder) {
		for(EngineSelectionSection ess : _sections) {
			if (ess.getPreference() == EngineSectionPreference.NOT_AVAILABLE) {
				continue;
			}
			EngineSelectionViewer viewer = ess.getViewer();
			if (viewer != null) {
				viewer.configure(builder);
			}
		}
	}
	
	@Override
	public boolean showGetMoreEnginesHint() {
		boolean showing_hint = false;
		for(EngineSelectionSection ess : _sections) {
			EngineSelectionViewer viewer = ess.getViewer();
			if (viewer != null) {
				// The hint shows if any section wants it, and |= keeps asking every remaining
				// viewer instead of stopping at the first true.
				showing_hint |= viewer.showGetMoreEnginesHint();
			}
		}
		return showing_hint;
	}
	
	private final Composite _control;
	private final EngineSelectionSection[] _sections;
	
}
