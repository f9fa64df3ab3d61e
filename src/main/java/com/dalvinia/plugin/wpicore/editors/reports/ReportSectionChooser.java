/*
 * Keeps a read-only combo of the report's visible sections, in depth-first order, plus the _shown
 * list at the same indexes, so a combo index maps back to its section. Picking an entry tells the
 * listeners the section and every visible section. The button's check menu toggles one section: it
 * works out the visible set as it will be, keeps or replaces the chosen section, tells the
 * listeners and rebuilds the combo. addSections may run off the display thread and rebuilds
 * through syncExec, while the viewer's navigation only moves the selection, without telling
 * anyone.
 */
package com.dalvinia.plugin.wpicore.editors.reports;

import com.webperfcenter.util.TextFactory;
import com.dalvinia.report.builder.CompoundReport;
import com.dalvinia.report.builder.ReportSection;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

import org.eclipse.swt.SWT;
import org.eclipse.swt.events.SelectionAdapter;
import org.eclipse.swt.events.SelectionEvent;
import org.eclipse.swt.graphics.Point;
import org.eclipse.swt.graphics.Rectangle;
import org.eclipse.swt.layout.GridData;
import org.eclipse.swt.layout.GridLayout;
import org.eclipse.swt.widgets.Button;
import org.eclipse.swt.widgets.Combo;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Menu;
import org.eclipse.swt.widgets.MenuItem;
import org.eclipse.swt.widgets.ToolTip;

/**
 * Toolbar widget of the report editor: a list of the report's visible sections (subsections
 * indented) to go to, and a menu that shows or hides sections. It follows the viewer's navigation
 * and tells its listeners which section was chosen and which sections are visible.
 */
public class ReportSectionChooser extends Composite implements ReportNavigationListener
{
	public ReportSectionChooser(Composite parent)
	{
		super(parent, SWT.NONE);
		// Two columns: the combo takes the spare width and the button sits at its right.
		GridLayout layout = new GridLayout(2, false);
		layout.marginHeight = 0;
		layout.marginWidth = 0;
		setLayout(layout);
		_combo = new Combo(this, SWT.READ_ONLY);
		_combo.setLayoutData(new GridData(SWT.FILL, SWT.CENTER, true, false));
		_combo.setToolTipText(TextFactory.getText("ReportSectionChooser.tooltip"));
		_combo.addSelectionListener(new SelectionAdapter() {
			// A null section is ignored by fireSectionChosen.
			@Override public void widgetSelected(SelectionEvent e) { fireSectionChosen(getSelectedSection()); }
		});
		_visibility = new Button(this, SWT.PUSH);
		_visibility.setText(TextFactory.getText("ReportSectionChooser.sections"));
		_visibility.setToolTipText(TextFactory.getText("ReportSectionChooser.sections_tooltip"));
		_visibility.addSelectionListener(new SelectionAdapter() {
			@Override public void widgetSelected(SelectionEvent e) { showVisibilityMenu(); }
		});
	}

	public void addReportSectionChooserListener(ReportSectionChooserListener listener)
	{
		_listeners.add(listener);
	}

	/**
	 * Lists the visible sections of the report, replacing those of any earlier report; from any thread
	 * (the report is made off the display thread).
	 */
	public void addSections(CompoundReport report)
	{
		_report = report;
		if (!isDisposed())
			getDisplay().syncExec(() -> {
				// Checked again because the widget can be disposed before the display runs this
				// block.
				if (!isDisposed())
					fillCombo();
			});
	}

	private void fillCombo()
	{
		// Read before clearing, so the same section is selected again if it is still listed, or
		// the combo is left with no selection.
		ReportSection selected = getSelectedSection();
		_shown.clear();
		_combo.removeAll();
		if (_report != null)
			addVisible(_report.getRootSection(), 0);
		select(selected);
	}

	private void addVisible(ReportSection parent, int depth)
	{
		for (ReportSection section : parent.getSubsections())
		{
			if (!section.isVisible())
				continue;
			_shown.add(section);
			_combo.add(indent(depth) + section.getTitle());
			// Recursion happens only below visible sections, so a hidden section hides its whole
			// subtree from the list.
			addVisible(section, depth + 1);
		}
	}

	private static String indent(int depth)
	{
		StringBuilder indent = new StringBuilder();
		for (int i = 0; i < depth; i++)
			indent.append("    ");
		return indent.toString();
	}

	/** Shows the section as the chosen one, without telling the listeners. */
	public void select(ReportSection section)
	{
		int index = _shown.indexOf(section);
		if (index >= 0)
			_combo.select(index);
		else
			_combo.deselectAll();
	}

	public ReportSection getSelectedSection()
	{
		int index = _combo.getSelectionIndex();
		// The bounds check also covers an index outside _shown.
		return index < 0 || index >= _shown.size() ? null : _shown.get(index);
	}

	/** The viewer moved to another section (back, forward or a link): show it as chosen. */
	@Override public void navigationChanged(ReportSection section)
	{
		if (!isDisposed())
			select(section);
	}

	/** Points at the section list with a help balloon. */
	public void showHelpBubble()
	{
		ToolTip bubble = new ToolTip(getShell(), SWT.BALLOON | SWT.ICON_INFORMATION);
		bubble.setText(TextFactory.getText("ReportSectionChooser.help_title"));
		bubble.setMessage(TextFactory.getText("ReportSectionChooser.help"));
		Rectangle bounds = _combo.getBounds();
		// Aims at the middle of the combo's bottom edge, in display coordinates.
		bubble.setLocation(toDisplay(bounds.x + bounds.width / 2, bounds.y + bounds.height));
		bubble.setAutoHide(true);
		bubble.setVisible(true);
	}

	private void showVisibilityMenu()
	{
		if (_report == null)
			return;
		// A new menu on each click, with every section except the root, checked as it is now.
		Menu menu = new Menu(_visibility);
		for (final ReportSection section : _report.getRootSection().getAllSections())
		{
			if (section == _report.getRootSection())
				continue;
			final MenuItem item = new MenuItem(menu, SWT.CHECK);
			item.setText(section.getTitle());
			item.setSelection(section.isVisible());
			item.addSelectionListener(new SelectionAdapter() {
				@Override public void widgetSelected(SelectionEvent e) { setSectionVisible(section, item.getSelection()); }
			});
		}
		Rectangle bounds = _visibility.getBounds();
		Point location = toDisplay(bounds.x, bounds.y + bounds.height);
		menu.setLocation(location);
		menu.setVisible(true);
	}

	/**
	 * Shows or hides one section. The chosen section stays chosen while visible; hiding it chooses
	 * the first visible section.
	 */
	private void setSectionVisible(ReportSection changed, boolean visible)
	{
		ArrayList<Object> visible_sections = new ArrayList<Object>();
		// Counts the changed section as it will be without changing it here; the root is included
		// when it is visible. With A and B visible and B chosen, hiding B leaves A, and the choice
		// moves to A.
		for (ReportSection section : _report.getRootSection().getAllSections())
			if (section != changed && section.isVisible() || section == changed && visible)
				visible_sections.add(section);
		ReportSection chosen = getSelectedSection();
		if (chosen == null || !visible_sections.contains(chosen))
			chosen = firstVisible(visible_sections);
		for (ReportSectionChooserListener listener : _listeners)
			listener.reportSectionChosen(chosen, visible_sections);
		// Rebuilt from isVisible after the listeners ran, then set to the chosen section without
		// telling the listeners again.
		fillCombo();
		select(chosen);
	}

	private ReportSection firstVisible(List<Object> visible_sections)
	{
		for (ReportSection section : _report.getRootSection().getAllSections())
			if (section != _report.getRootSection() && visible_sections.contains(section))
				return section;
		// With no visible section other than the root, the root is chosen.
		return _report.getRootSection();
	}

	private void fireSectionChosen(ReportSection section)
	{
		if (section == null || _report == null)
			return;
		// Built the same way as in setSectionVisible, so listeners get every visible section, the
		// root too if it is visible.
		ArrayList<Object> visible_sections = new ArrayList<Object>();
		for (ReportSection visible : _report.getRootSection().getAllSections())
			if (visible.isVisible())
				visible_sections.add(visible);
		for (ReportSectionChooserListener listener : _listeners)
			listener.reportSectionChosen(section, visible_sections);
	}

	private final Combo _combo;
	private final Button _visibility;
	private final List<ReportSection> _shown = new ArrayList<ReportSection>();
	private final List<ReportSectionChooserListener> _listeners = new CopyOnWriteArrayList<ReportSectionChooserListener>();
	private CompoundReport _report;
}
