package com.dalvinia.plugin.wpicore.editors.reports;

import com.webperfcenter.util.DateUtil;
import com.webperfcenter.util.TextFactory;
import com.dalvinia.datamodel.metrics.loadtest.LoadtestResult;
import com.dalvinia.datamodel.metrics.loadtest.analysis.LoadtestAnalysisFacade;
import com.dalvinia.datamodel.metrics.loadtest.analysis.usercapacity.UserLevel;

import java.util.List;

import org.eclipse.swt.SWT;
import org.eclipse.swt.layout.GridData;
import org.eclipse.swt.layout.GridLayout;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Label;
import org.eclipse.swt.widgets.Table;
import org.eclipse.swt.widgets.TableColumn;
import org.eclipse.swt.widgets.TableItem;

/**
 * "User Levels" tab of the load test report settings: the user levels the analysis by users
 * works on (each stretch of the test with a steady number of users), found from the result's
 * samples. The levels follow from the result and the ramp-down setting of the report settings
 * tab; the analysis settings hold no choice of levels, so there is nothing of this tab to save.
 */
public class UserLevelSelectorEditor extends Composite
{
	public UserLevelSelectorEditor(Composite parent, LoadtestResult result)
	{
		super(parent, SWT.NONE);
		_result = result;
		setLayout(new GridLayout(1, false));
		Label description = new Label(this, SWT.WRAP);
		description.setText(TextFactory.getText("UserLevelSelectorEditor.description"));
		description.setLayoutData(new GridData(SWT.FILL, SWT.CENTER, true, false));
		_table = new Table(this, SWT.BORDER | SWT.FULL_SELECTION);
		_table.setHeaderVisible(true);
		_table.setLayoutData(new GridData(SWT.FILL, SWT.FILL, true, true));
		for (String key : new String[] {"UserLevelSelectorEditor.users", "UserLevelSelectorEditor.start", "UserLevelSelectorEditor.end"})
		{
			TableColumn column = new TableColumn(_table, SWT.NONE);
			column.setText(TextFactory.getText(key));
			column.setWidth(120);
		}
		fillTable();
	}

	private void fillTable()
	{
		List<UserLevel> levels = new LoadtestAnalysisFacade(_result).getAnalysisUserLevels();
		for (UserLevel level : levels)
		{
			TableItem item = new TableItem(_table, SWT.NONE);
			item.setText(new String[] {Integer.toString(level.getUsers()), DateUtil.toElapsedTimeString(level.getStart(), 0),
				DateUtil.toElapsedTimeString(level.getEnd(), 0)});
		}
		if (levels.isEmpty())
			new TableItem(_table, SWT.NONE).setText(TextFactory.getText("UserLevelSelectorEditor.none"));
	}

	/**
	 * The tab never stops the settings from being saved, so its save state never changes and the
	 * listener is never called.
	 */
	public void addOkToSaveListener(OkToSaveListener listener)
	{
	}

	/** The levels are derived from the result, not chosen: nothing is written. */
	public void saveSettings()
	{
	}

	private final LoadtestResult _result;
	private final Table _table;
}
