/*
 * Hosts a BaselineReportEditorPanel inside a load-test editor for one load profile. fillUserPanel
 * creates the panel and registers this editor as its busy listener. Later, loadtestAvailable hands
 * the panel the profile and the input's stored properties, shows the content and publishes a
 * LoadProfileSelection. Busy notifications switch the panel between the wait cursor and the
 * default cursor. saveState and dispose are forwarded to the panel.
 */
package com.dalvinia.plugin.wpicore.editors.reports;

import com.webperfcenter.trainer.model.LoadProfile;
import com.dalvinia.plugin.wpicore.editors.BaseLoadtestEditor;
import com.dalvinia.plugin.wpicore.selections.LoadProfileSelection;
import com.dalvinia.repository.Repository;
import com.dalvinia.repository.RepositoryManager;
import com.dalvinia.swt.WPImageCache;
import com.dalvinia.util.BusyListener;
import com.dalvinia.util.usage.SessionLog;
import com.dalvinia.util.usage.UsageLoggingManager;

import org.eclipse.jface.viewers.ISelection;
import org.eclipse.swt.SWT;
import org.eclipse.swt.layout.FillLayout;
import org.eclipse.swt.widgets.Composite;

public class BaselineReportEditor extends BaseLoadtestEditor implements BusyListener
{
	public static final String ID = "com.dalvinia.plugin.wpicore.editors.reports.BaselineReportEditor";

	private BaselineReportEditorPanel _editor;

	@Override
	protected void fillUserPanel(Composite user_panel)
	{
		user_panel.setLayout(new FillLayout());

		_editor = new BaselineReportEditorPanel(user_panel);
		_editor.addBusyListener(this);
	}

	@Override
	public String getHelpContextId()
	{
		return "com.dalvinia.analyzer.help.baseline_report";
	}

	public void loadtestAvailable(LoadProfile loadtest, Repository repository)
	{
		setLoadtest(loadtest);

		// Counts one report use each time a profile arrives.
		UsageLoggingManager.getInstance().getSessionLog().incrementFeatureCount(SessionLog.FEATURE_LTREPORT);

		_editor.setLoadProfile(loadtest, getInput().getProperties());
		showContentPanel();

		// The repository is looked up by the name held in the editor input, so the input must be a
		// BaselineReportEditorInput or the cast fails.
		setSelection(new LoadProfileSelection(loadtest, RepositoryManager.getInstance().getRepository(((BaselineReportEditorInput) this.getEditorInput()).getRepositoryName()), ID));
	}

	public void dispose()
	{
		_editor.removeBusyListener(this);
		super.dispose();
	}

	public ISelection getSelection()
	{
		// No selection exists until loadtestAvailable has set a load profile.
		if (getLoadtest() == null)
			return null;

		return new LoadProfileSelection(getLoadtest(), RepositoryManager.getInstance().getRepository(((BaselineReportEditorInput) this.getEditorInput()).getRepositoryName()), ID);
	}

	public void saveState()
	{
		_editor.saveState(getInput().getProperties());
	}

	public void busyStatusChanged(Object target, boolean busy)
	{
		if (busy)
			_editor.setCursor(getSite().getShell().getDisplay().getSystemCursor(SWT.CURSOR_WAIT));
		else
			_editor.setCursor(null);
	}

	public void updateModifyItems()
	{
		// The title icon shows whether the report can be modified.
		if (_isModifiable)
		{
			this.setTitleImage(WPImageCache.getInstance().getImage("16x16/report.png"));
		}
		else
		{
			this.setTitleImage(WPImageCache.getInstance().getImage("report-readonly.gif"));
		}
	}
}
