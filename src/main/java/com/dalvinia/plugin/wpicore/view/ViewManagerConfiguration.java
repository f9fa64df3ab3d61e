/*
 * Holds the rules ViewManager follows, in a PropertyMap with three kinds of keys: "enabled"
 * (boolean), "ignored" (string array of view ids), and each editor id mapped to the view ids it
 * should show. loadConfiguration reads ViewManager.properties from the preferences location. On
 * any exception it falls back to the built-in defaults in the no-argument constructor. Both lookup
 * methods use Arrays.binarySearch, so every stored array must be sorted. The defaults sort each
 * list before storing it, and arrays read from a file must already be sorted or matches can be
 * missed.
 */
package com.dalvinia.plugin.wpicore.view;

import com.webperfcenter.trainer.model.SystemProperties;
import com.peltanor.plugin.wpicore.navigator2.Navigator2;
import com.dalvinia.util.PropertyMap;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;

public class ViewManagerConfiguration {

	private PropertyMap _properties = new PropertyMap();

	/**
	 * Any failure, including a missing file, gives the defaults; because save does nothing,
	 * nothing is written back and the next load falls back again.
	 */
	public static ViewManagerConfiguration loadConfiguration() {

		File file = getFile();
		ViewManagerConfiguration config;
		try {
			config = new ViewManagerConfiguration(file);
		} catch (Exception e) {
			config = new ViewManagerConfiguration();
			config.save();
		}
		return config;
	}

	private static File getFile() {
		return new File(SystemProperties.getPreferencesFile("ViewManager.properties"));
	}

	/**
	 * Throws when the file does not exist, since FileNotFoundException is an IOException; that
	 * sends loadConfiguration to the defaults.
	 */
	private ViewManagerConfiguration(File location) throws IOException {
		_properties.load(new FileInputStream(location));
	}

	private void save() {
		// nothing is persisted; the built-in configuration is used
	}

	/**
	 * Builds the default rules: switching enabled, a sorted ignore list, and a sorted view list
	 * per known editor id.
	 */
	private ViewManagerConfiguration() {
		_properties.setBoolean("enabled", true);

		{
			List<String> ignored = new ArrayList();
			ignored.add(Navigator2.ID);
			ignored.add("com.dalvinia.plugin.wpicore.status.StatusView");
			ignored.add("com.dalvinia.plugin.wpicore.view.remote_control.RemoteControlView");
			ignored.add("com.dalvinia.plugin.wpicore.playback.ReplayView");
			ignored.add("com.dalvinia.plugin.wpicore.view.nettools.NetworkToolsView");
			ignored.add("com.dalvinia.plugin.wpicore.errors.ErrorView");
			ignored.add("com.dalvinia.plugin.wpicore.content.ContentView");
			ignored.add("org.eclipse.help.ui.HelpView");
			ignored.add("com.dalvinia.trainer.asm.assistant.ui.AsmAssistantView");
			// Sorted because isIgnoreView looks entries up with binary search.
			Collections.sort(ignored);
			_properties.setStringArray("ignored", ignored.toArray(new String[ignored.size()]));
		}

		{ // the views to show by default when this editor is in focus
			List<String> visible_views = new ArrayList();
			visible_views.add("com.dalvinia.plugin.wpicore.view.search.SearchView");
			visible_views.add("com.dalvinia.plugin.wpicore.actors.ActorsView");
			visible_views.add("com.dalvinia.plugin.wpicore.headers.HeadersView");
			visible_views.add("com.dalvinia.plugin.wpicore.view.fields.FieldsView");
			Collections.sort(visible_views);
			// The same four views are stored under both WPEditor and CompareEditor; each toArray
			// call builds its own array.
			_properties.setStringArray("com.dalvinia.plugin.wpicore.editor.WPEditor", visible_views
					.toArray(new String[visible_views.size()]));
			_properties.setStringArray("org.eclipse.compare.CompareEditor", visible_views
					.toArray(new String[visible_views.size()]));
		}

		{
			// An empty list means every non-ignored view is hidden for this editor and none is
			// shown.
			List<String> visible_views = new ArrayList();
			Collections.sort(visible_views);
			_properties.setStringArray("com.dalvinia.plugin.wpicore.editors.browsertestcase.SteppedTestcaseEditor",
					visible_views.toArray(new String[visible_views.size()]));
		}

		{
			List<String> visible_views = new ArrayList();
			Collections.sort(visible_views);
			_properties.setStringArray("com.dalvinia.plugin.wpicore.editors.dataset.DatasetEditor",
					visible_views.toArray(new String[visible_views.size()]));
		}

		{
			List<String> visible_views = new ArrayList();
			visible_views.add("com.dalvinia.plugin.wpicore.view.engines.EnginesView");
			visible_views.add("com.dalvinia.plugin.wpicore.view.servers.ServersView");
			Collections.sort(visible_views);
			_properties.setStringArray("com.dalvinia.plugin.wpicore.editors.loadtest.LoadtestConfigEditor",
					visible_views.toArray(new String[visible_views.size()]));
		}

		{
			List<String> visible_views = new ArrayList();
			visible_views.add("com.dalvinia.plugin.wpicore.view.statistics.StatisticsView");
			visible_views.add("com.dalvinia.plugin.wpicore.view.engines.EnginesView");
			visible_views.add("com.dalvinia.plugin.wpicore.view.servers.ServersView");
			// ErrorView is also in the ignore list. It is therefore never hidden, and since it is
			// never recorded as visible, a show is scheduled for it on each activation of this
			// editor that gets past the same-class check.
			visible_views.add("com.dalvinia.plugin.wpicore.errors.ErrorView");
			Collections.sort(visible_views);
			_properties.setStringArray("com.dalvinia.plugin.wpicore.editors.reports.LoadTestReportEditor",
					visible_views.toArray(new String[visible_views.size()]));
		}

		{
			List<String> visible_views = new ArrayList();
			visible_views.add("com.dalvinia.plugin.wpicore.view.statistics.StatisticsView");
			visible_views.add("com.dalvinia.plugin.wpicore.view.engines.EnginesView");
			visible_views.add("com.dalvinia.plugin.wpicore.view.servers.ServersView");
			Collections.sort(visible_views);
			_properties.setStringArray("com.dalvinia.plugin.wpicore.editors.loadtestresults.LoadtestResultEditor",
					visible_views.toArray(new String[visible_views.size()]));
		}

	}

	public boolean isAutomaticViewSwitchingEnabled() {
		return _properties.getBoolean("enabled");
	}

	/**
	 * A missing "ignored" key means no view is ignored; the lookup needs the array to be sorted.
	 */
	public boolean isIgnoreView(String view_id) {
		String[] ignored_views = _properties.getStringArray("ignored");
		if (ignored_views == null) {
			return false;
		}
		if (Arrays.binarySearch(ignored_views, view_id) >= 0) {
			return true;
		}
		return false;
	}

	/**
	 * Returns false for an editor with no entry, which makes partActivated hide every non-ignored
	 * view for it.
	 */
	public boolean isShowView(String editor_id, String view_id) {
		String[] visible_views = _properties.getStringArray(editor_id);
		if (visible_views == null) {
			return false;
		}
		if (Arrays.binarySearch(visible_views, view_id) >= 0) {
			return true;
		}
		return false;
	}

	/**
	 * Returns null for editors with no entry; ViewManager treats that as nothing to show.
	 */
	public String[] getViewsToShow(String editor_id) {
		return _properties.getStringArray(editor_id);
	}

}
