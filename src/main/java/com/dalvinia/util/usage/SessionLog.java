/*
 * Collects usage data for one session: per-feature counters, an ordered list of name and value
 * items, and start and end times. All mutators and readers synchronize on the instance, so threads
 * can record while another builds a report. getReport renders localized text through TextFactory,
 * while toString gives the plain key=value form that UsageLoggingManager saves. Until finish is
 * called, the end is taken as the current time.
 */
package com.dalvinia.util.usage;

import java.text.DateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.Map;
import java.util.TreeMap;

import com.webperfcenter.util.DateUtil;
import com.webperfcenter.util.TextFactory;

/**
 * What was used in one session of the program: how often each feature was used, and the items
 * (a name and a value) noted along the way. The session ends at {@link #finish()}.
 */
public class SessionLog {
	public static final String FEATURE_ADD_EXTRACTOR = "add_extractor";
	public static final String FEATURE_ADD_VALIDATOR = "add_validator";
	public static final String FEATURE_BANDWIZ = "bandwiz";
	public static final String FEATURE_CONFIGURE_FIELD = "configure_field";
	public static final String FEATURE_CREATE_DATASET = "create_dataset";
	public static final String FEATURE_DISABLE_LOGGING = "disable_logging";
	public static final String FEATURE_EDIT_GOALS = "edit_goals";
	public static final String FEATURE_GET_RB_BROWSER = "get_rb_browser";
	public static final String FEATURE_LOADTEST = "loadtest";
	public static final String FEATURE_LOADTEST_RB = "loadtest_rb";
	public static final String FEATURE_LTREPORT = "ltreport";
	public static final String FEATURE_REPORTHELP = "reporthelp";
	public static final String FEATURE_USER_IDENTITY = "user_identity";
	public static final String FEATURE_WELCOME_SUPPORT_LINK = "welcome_support_link";
	public static final String FEATURE_WELCOME_VIDEO_LINK = "welcome_video_link";

	/**
	 * The start is fixed when the log is built, which is when the UsageLoggingManager singleton is
	 * created.
	 */
	private final long _start = System.currentTimeMillis();
	/**
	 * Zero means finish has not been called yet; getEnd treats it as now.
	 */
	private long _end = 0;
	/**
	 * A TreeMap keeps the features sorted by name, so both outputs list them alphabetically.
	 */
	private final Map<String, Integer> _feature_counts = new TreeMap<String, Integer>();
	/**
	 * Items keep their insertion order, and duplicate names are kept as separate entries.
	 */
	private final List<String[]> _list_items = new ArrayList<String[]>();

	public synchronized void incrementFeatureCount(String feature) {
		Integer count = _feature_counts.get(feature);
		// The first use stores 1 and each later use adds one, so three calls to
		// incrementFeatureCount("loadtest") leave 3.
		_feature_counts.put(feature, Integer.valueOf(count == null ? 1 : count.intValue() + 1));
	}

	/**
	 * Notes an item of the session, such as the outcome of a recording and the browser used.
	 */
	public synchronized void addListItem(String name, String value) {
		_list_items.add(new String[] { name, value });
	}

	/**
	 * Notes an item under a numbered list of the session.
	 */
	public void addListItem(int list, String value) {
		// The list number becomes the item name, so list 2 is stored under "2". Locking comes from
		// the synchronized overload it calls.
		addListItem(Integer.toString(list), value);
	}

	/**
	 * Marks the end of the session at this time; a later call moves the end.
	 */
	public synchronized void finish() {
		_end = System.currentTimeMillis();
	}

	private long getEnd() {
		// Before finish, every call returns the current time, so the end and the length grow with
		// each report.
		return _end == 0 ? System.currentTimeMillis() : _end;
	}

	/**
	 * @return the session as a text for the user: start, end, length, the features used and the
	 *         noted items.
	 */
	public synchronized String getReport() {
		// Uses the default locale's date and time style, so the report differs from one machine to
		// another.
		DateFormat format = DateFormat.getDateTimeInstance();
		String nl = System.lineSeparator();
		StringBuilder report = new StringBuilder();
		report.append(TextFactory.getText("SessionLog.start", format.format(new Date(_start)))).append(nl);
		report.append(TextFactory.getText("SessionLog.end", format.format(new Date(getEnd())))).append(nl);
		// The length is end minus start in milliseconds, passed to DateUtil for display.
		report.append(TextFactory.getText("SessionLog.duration", DateUtil.toDurationString(getEnd() - _start, 0))).append(nl);
		for (Map.Entry<String, Integer> feature : _feature_counts.entrySet())
			report.append(TextFactory.getText("SessionLog.feature", feature.getKey(), feature.getValue())).append(nl);
		for (String[] item : _list_items)
			report.append(TextFactory.getText("SessionLog.item", item[0], item[1])).append(nl);
		return report.toString();
	}

	/**
	 * @return the session in its stored form: one "key=value" line for the start, the end, each
	 *         feature count and each item.
	 */
	@Override
	public synchronized String toString() {
		String nl = System.lineSeparator();
		StringBuilder raw = new StringBuilder();
		raw.append("start=").append(_start).append(nl);
		raw.append("end=").append(getEnd()).append(nl);
		for (Map.Entry<String, Integer> feature : _feature_counts.entrySet())
			raw.append("feature.").append(feature.getKey()).append('=').append(feature.getValue()).append(nl);
		for (String[] item : _list_items)
			raw.append("item.").append(item[0]).append('=').append(item[1]).append(nl);
		return raw.toString();
	}
}
