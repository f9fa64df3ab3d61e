package com.dalvinia.plugin.wpicore.editors.reports;

import com.webperfcenter.util.Debug;
import com.webperfcenter.util.TextFactory;
import com.dalvinia.report.builder.CompoundReport;
import com.dalvinia.report.builder.ReportSection;

import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStreamWriter;
import java.io.Writer;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

import org.eclipse.jface.dialogs.MessageDialog;
import org.eclipse.swt.SWT;
import org.eclipse.swt.browser.Browser;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Control;
import org.eclipse.swt.widgets.FileDialog;

/**
 * The report viewer of the reportViewer extension point: shows a report section (its HTML and
 * the visible sections below it) in a browser widget, keeps the sections gone to for back and
 * forward, prints the shown page and saves the whole report as an HTML file.
 */
public class BrowserReportViewer implements ReportViewer2
{
	@Override public Control createControl(Composite parent)
	{
		_browser = new Browser(parent, SWT.NONE);
		return _browser;
	}

	@Override public void addNavigationListener(ReportNavigationListener listener)
	{
		_listeners.add(listener);
	}

	/** Shows the section; the sections after the current one in the history are dropped. */
	@Override public void navigateTo(CompoundReport report, ReportSection section)
	{
		if (report == null || section == null)
			return;
		_report = report;
		while (_history.size() > _position + 1)
			_history.remove(_history.size() - 1);
		_history.add(section);
		_position = _history.size() - 1;
		show();
	}

	@Override public void goBack()
	{
		if (!isBackEnabled())
			return;
		_position--;
		show();
	}

	@Override public void goForward()
	{
		if (!isForwardEnabled())
			return;
		_position++;
		show();
	}

	@Override public boolean isBackEnabled()
	{
		return _position > 0;
	}

	@Override public boolean isForwardEnabled()
	{
		return _position >= 0 && _position < _history.size() - 1;
	}

	@Override public void stopNavigation()
	{
		if (_browser != null && !_browser.isDisposed())
			_browser.stop();
	}

	private void show()
	{
		ReportSection section = _history.get(_position);
		if (_browser != null && !_browser.isDisposed())
			_browser.setText(toHtml(section));
		for (ReportNavigationListener listener : _listeners)
			listener.navigationChanged(section);
	}

	/** The page of a section: its title and content, then its visible subsections. */
	static String toHtml(ReportSection section)
	{
		StringBuilder html = new StringBuilder("<html><head><meta charset=\"UTF-8\"><title>");
		html.append(CompoundReport.escape(section.getTitle())).append("</title></head><body>\n");
		appendSection(html, section, 1);
		return html.append("</body></html>\n").toString();
	}

	private static void appendSection(StringBuilder html, ReportSection section, int level)
	{
		int heading = Math.min(level, 6);
		html.append("<h").append(heading).append(" id=\"").append(CompoundReport.escape(section.getId())).append("\">")
			.append(CompoundReport.escape(section.getTitle())).append("</h").append(heading).append(">\n");
		html.append(section.getHtml()).append('\n');
		for (ReportSection subsection : section.getSubsections())
			if (subsection.isVisible())
				appendSection(html, subsection, level + 1);
	}

	@Override public void printReport()
	{
		if (_browser != null && !_browser.isDisposed() && !_browser.execute("window.print();"))
			Debug.log.out("BrowserReportViewer.printReport() - the browser did not print");
	}

	/** Saves the visible sections of the whole report as one HTML file chosen by the user. */
	@Override public void saveReport()
	{
		if (_report == null || _browser == null)
			return;
		FileDialog dialog = new FileDialog(_browser.getShell(), SWT.SAVE);
		dialog.setFilterExtensions(new String[] {"*.html", "*.*"});
		dialog.setOverwrite(true);
		String path = dialog.open();
		if (path == null)
			return;
		try (Writer out = new OutputStreamWriter(new FileOutputStream(path), StandardCharsets.UTF_8))
		{
			_report.writeHtml(out);
		}
		catch (IOException e)
		{
			Debug.log.out("BrowserReportViewer.saveReport() - " + path, e);
			MessageDialog.openError(_browser.getShell(), TextFactory.getText("ReportEditorPanel.button.save"),
				TextFactory.getText("BrowserReportViewer.save_failed", path, e.getMessage()));
		}
	}

	private final List<ReportNavigationListener> _listeners = new CopyOnWriteArrayList<ReportNavigationListener>();
	private final List<ReportSection> _history = new ArrayList<ReportSection>();
	private int _position = -1;
	private CompoundReport _report;
	private Browser _browser;
}
