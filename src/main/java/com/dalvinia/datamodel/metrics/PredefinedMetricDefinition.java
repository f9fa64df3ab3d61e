/*
 * Registers the built-in metrics under their ids as static instances. Each gets a numeric flag and
 * a renderer chosen from a private kind, and they are grouped into fixed column lists for
 * summaries, engines, profile entries and transactions. Every instance adds itself to a registry
 * as it is built. find uses that registry for lookup by id, and readResolve uses it to swap a
 * deserialized copy for the registered instance, so identity comparisons still work after a result
 * is loaded.
 */
package com.dalvinia.datamodel.metrics;

import com.dalvinia.datamodel.metrics.renderers.BandwidthRenderer;
import com.dalvinia.datamodel.metrics.renderers.DurationRenderer;
import com.dalvinia.datamodel.metrics.renderers.MetricRenderer;

import java.io.ObjectStreamException;
import java.util.LinkedHashMap;
import java.util.Map;

/**
 * The metrics that load tests and server monitors collect, and the column lists the result views
 * and reports show. A predefined definition read back from a file is the same instance.
 */
public class PredefinedMetricDefinition extends MetricDefinition
{
	private static final long serialVersionUID = 1L;

	/**
	 * Kind decides only two things: whether the metric is numeric (all but TEXT and LIST) and
	 * which renderer shows it.
	 */
	private enum Kind
	{
		COUNT, RATE, PCT, DURATION, BANDWIDTH, TEXT, LIST
	}

	/**
	 * Declared before the constants because static fields initialize in source order and each
	 * constructor writes into this map; placed below them, it would still be null. It is a linked
	 * map, so entries keep declaration order.
	 */
	private static final Map<String, PredefinedMetricDefinition> BY_ID = new LinkedHashMap<String, PredefinedMetricDefinition>();

	/**
	 * ELAPSED_TIME leads most column lists, and MetricSetDefinition.removeDefinitionsExcept always
	 * keeps it.
	 */
	public static final PredefinedMetricDefinition ELAPSED_TIME = new PredefinedMetricDefinition("ELAPSED_TIME", Kind.DURATION);
	public static final PredefinedMetricDefinition TOTAL_USERS = new PredefinedMetricDefinition("TOTAL_USERS", Kind.COUNT);
	public static final PredefinedMetricDefinition HITS = new PredefinedMetricDefinition("HITS", Kind.COUNT);
	public static final PredefinedMetricDefinition HITS_SEC = new PredefinedMetricDefinition("HITS_SEC", Kind.RATE);
	public static final PredefinedMetricDefinition PAGES_COMPLETED = new PredefinedMetricDefinition("PAGES_COMPLETED", Kind.COUNT);
	public static final PredefinedMetricDefinition PAGES_PER_SEC = new PredefinedMetricDefinition("PAGES_PER_SEC", Kind.RATE);
	public static final PredefinedMetricDefinition TOTAL_PAGES_FAILED = new PredefinedMetricDefinition("TOTAL_PAGES_FAILED", Kind.COUNT);
	public static final PredefinedMetricDefinition TOTAL_COMPLETIONS = new PredefinedMetricDefinition("TOTAL_COMPLETIONS", Kind.COUNT);
	public static final PredefinedMetricDefinition CASES_PER_MIN = new PredefinedMetricDefinition("CASES_PER_MIN", Kind.RATE);
	public static final PredefinedMetricDefinition AVG_PAGE_DUR = new PredefinedMetricDefinition("AVG_PAGE_DUR", Kind.DURATION);
	public static final PredefinedMetricDefinition MIN_PAGE_DUR = new PredefinedMetricDefinition("MIN_PAGE_DUR", Kind.DURATION);
	public static final PredefinedMetricDefinition MAX_PAGE_DUR = new PredefinedMetricDefinition("MAX_PAGE_DUR", Kind.DURATION);
	public static final PredefinedMetricDefinition PAGE_DURATION_DETAIL = new PredefinedMetricDefinition("PAGE_DURATION_DETAIL", Kind.TEXT);
	public static final PredefinedMetricDefinition BANDWIDTH_OUT = new PredefinedMetricDefinition("BANDWIDTH_OUT", Kind.BANDWIDTH);
	public static final PredefinedMetricDefinition ERROR_LIST = new PredefinedMetricDefinition("ERROR_LIST", Kind.LIST);
	public static final PredefinedMetricDefinition ENGINE_STATUS = new PredefinedMetricDefinition("ENGINE_STATUS", Kind.TEXT);
	public static final PredefinedMetricDefinition ENGINE_USERS = new PredefinedMetricDefinition("ENGINE_USERS", Kind.COUNT);
	public static final PredefinedMetricDefinition ENGINE_TOTAL_CAP = new PredefinedMetricDefinition("ENGINE_TOTAL_CAP", Kind.COUNT);
	/**
	 * The percentage metrics all use the default renderer; their kind only marks them numeric.
	 */
	public static final PredefinedMetricDefinition CPU_PCT = new PredefinedMetricDefinition("CPU_PCT", Kind.PCT);
	public static final PredefinedMetricDefinition MEMORY_PCT = new PredefinedMetricDefinition("MEMORY_PCT", Kind.PCT);
	public static final PredefinedMetricDefinition VM_MEMORY_PCT = new PredefinedMetricDefinition("VM_MEMORY_PCT", Kind.PCT);
	public static final PredefinedMetricDefinition DISK_USAGE_PCT = new PredefinedMetricDefinition("DISK_USAGE_PCT", Kind.PCT);
	public static final PredefinedMetricDefinition DISK_PCT_IOTIME = new PredefinedMetricDefinition("DISK_PCT_IOTIME", Kind.PCT);
	public static final PredefinedMetricDefinition DISK_QUEUE_LENGTH = new PredefinedMetricDefinition("DISK_QUEUE_LENGTH", Kind.RATE);
	public static final PredefinedMetricDefinition DISK_READS_PERSEC = new PredefinedMetricDefinition("DISK_READS_PERSEC", Kind.RATE);
	public static final PredefinedMetricDefinition DISK_WRITES_PERSEC = new PredefinedMetricDefinition("DISK_WRITES_PERSEC", Kind.RATE);
	public static final PredefinedMetricDefinition NETWORK_BYTES_RX_PERSEC = new PredefinedMetricDefinition("NETWORK_BYTES_RX_PERSEC", Kind.RATE);
	public static final PredefinedMetricDefinition NETWORK_BYTES_TX_PERSEC = new PredefinedMetricDefinition("NETWORK_BYTES_TX_PERSEC", Kind.RATE);
	public static final PredefinedMetricDefinition NETWORK_PACKETS_RX_PERSEC = new PredefinedMetricDefinition("NETWORK_PACKETS_RX_PERSEC", Kind.RATE);
	public static final PredefinedMetricDefinition NETWORK_PACKETS_TX_PERSEC = new PredefinedMetricDefinition("NETWORK_PACKETS_TX_PERSEC", Kind.RATE);
	public static final PredefinedMetricDefinition RDS_DATABASE_CONNECTIONS = new PredefinedMetricDefinition("RDS_DATABASE_CONNECTIONS", Kind.COUNT);
	public static final PredefinedMetricDefinition RDS_FREEABLE_MEMORY = new PredefinedMetricDefinition("RDS_FREEABLE_MEMORY", Kind.COUNT);
	public static final PredefinedMetricDefinition RDS_FREE_STORAGE_SPACE = new PredefinedMetricDefinition("RDS_FREE_STORAGE_SPACE", Kind.COUNT);
	public static final PredefinedMetricDefinition RDS_REPLICA_LAG = new PredefinedMetricDefinition("RDS_REPLICA_LAG", Kind.RATE);

	/**
	 * Column lists for tables; they share the instances above, so comparison by equals or by
	 * identity both match. DEFAULT_SUMMARY_METRICS shows the page duration columns in min,
	 * average, max order.
	 */
	public static final PredefinedMetricDefinition[] DEFAULT_SUMMARY_METRICS = { ELAPSED_TIME, TOTAL_USERS, HITS, HITS_SEC, PAGES_COMPLETED,
		PAGES_PER_SEC, TOTAL_PAGES_FAILED, MIN_PAGE_DUR, AVG_PAGE_DUR, MAX_PAGE_DUR, BANDWIDTH_OUT };
	/** The summary columns of results older than the average page duration metric. */
	public static final PredefinedMetricDefinition[] PRE34_SUMMARY_METRICS = { ELAPSED_TIME, TOTAL_USERS, HITS, HITS_SEC, PAGES_COMPLETED,
		PAGES_PER_SEC, TOTAL_PAGES_FAILED, BANDWIDTH_OUT };
	public static final PredefinedMetricDefinition[] BASE_ENGINE_METRICS = { ELAPSED_TIME, ENGINE_STATUS, ENGINE_USERS, ENGINE_TOTAL_CAP,
		CPU_PCT, MEMORY_PCT, VM_MEMORY_PCT };
	public static final PredefinedMetricDefinition[] DEFAULT_PROFILE_ENTRY_METRICS = { ELAPSED_TIME, TOTAL_USERS, TOTAL_COMPLETIONS,
		CASES_PER_MIN, PAGES_COMPLETED, TOTAL_PAGES_FAILED, MIN_PAGE_DUR, AVG_PAGE_DUR, MAX_PAGE_DUR };
	public static final PredefinedMetricDefinition[] DEFAULT_TXN_METRICS = { ELAPSED_TIME, HITS, HITS_SEC, MIN_PAGE_DUR, AVG_PAGE_DUR,
		MAX_PAGE_DUR, TOTAL_PAGES_FAILED };
	/**
	 * Unlike the other lists, the report transaction columns leave out ELAPSED_TIME.
	 */
	public static final PredefinedMetricDefinition[] REPORT_TXN_METRICS = { HITS, MIN_PAGE_DUR, AVG_PAGE_DUR, MAX_PAGE_DUR, TOTAL_PAGES_FAILED };

	private PredefinedMetricDefinition(String id, Kind kind)
	{
		// Every instance is registered by id, so a second definition with an id already in use
		// would replace the first in lookups.
		super(id, kind != Kind.TEXT && kind != Kind.LIST, rendererFor(kind));
		BY_ID.put(id, this);
	}

	private static MetricRenderer rendererFor(Kind kind)
	{
		// DURATION and BANDWIDTH each get a new renderer per metric; COUNT, RATE, PCT and LIST all
		// share MetricRenderer.DEFAULT.
		switch (kind)
		{
			case DURATION:
				return new DurationRenderer();
			case BANDWIDTH:
				return new BandwidthRenderer();
			case TEXT:
				return new MetricRenderer(16);
			default:
				return MetricRenderer.DEFAULT;
		}
	}

	/**
	 * The predefined definition with the id, or null.
	 */
	public static PredefinedMetricDefinition find(String id)
	{
		// Unknown ids give null.
		return BY_ID.get(id);
	}

	private Object readResolve() throws ObjectStreamException
	{
		// Serialization calls this after reading. A registered id returns the static instance, so
		// an ELAPSED_TIME read from a file is == to the constant, while an unregistered id keeps
		// the object as it was read.
		PredefinedMetricDefinition known = BY_ID.get(getId());
		return known != null ? known : this;
	}
}
