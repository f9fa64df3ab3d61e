/*
 * STAND-IN for the maker's server monitoring agent, a program that runs on a monitored server and
 * can't be had here. It measures the machine it runs on from /proc (Linux): processor, memory, disk
 * usage of /, network bytes and packets, disk reads, writes, busy time and queue. It keeps the last
 * measurement for the controller, and during a load test writes each sample to a log of the test in
 * the format AgentLogParser reads, kept in its home folder until the controller deletes it.
 * It binds IServerMonitorAgent.BINDING and IAgentApplication.BINDING in an RMI registry.
 * Start: java -cp ... standin.agent.ServerAgentStandIn [port [home folder [address]]]
 * (defaults 1099, target/standin-agent, all addresses).
 */
package standin.agent;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileReader;
import java.io.FileWriter;
import java.io.IOException;
import java.io.PrintWriter;
import java.net.InetAddress;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.UUID;

import com.dalvinia.agent.IAgentApplication;
import com.dalvinia.agent.server.AgentLogParser;
import com.dalvinia.agent.server.IServerMonitorAgent;
import com.dalvinia.agent.server.LogFileDescription;
import com.dalvinia.filing.SimpleFilePath;

public class ServerAgentStandIn implements IServerMonitorAgent, AutoCloseable {

	public static void main(String[] args) throws Exception {
		int port = args.length > 0 ? Integer.parseInt(args[0]) : 1099;
		File home = new File(args.length > 1 ? args[1] : "target/standin-agent");
		InetAddress address = InetAddress.getByName(args.length > 2 ? args[2] : "0.0.0.0");
		start(address, port, home);
		System.out.println("Server monitoring agent stand-in listening on " + address.getHostAddress() + ":" + port + ", home " + home);
	}

	/** Serves a new agent at the address and port; closing it stops it. */
	public static ServerAgentStandIn start(InetAddress address, int port, File home) throws Exception {
		ServerAgentStandIn agent = new ServerAgentStandIn(home);
		agent._host = new RmiHost(address, port);
		agent._host.bind(IServerMonitorAgent.BINDING, agent);
		agent._host.bind(IAgentApplication.BINDING, new AgentApplicationStandIn(home, () -> agent.isIdle()));
		return agent;
	}

	ServerAgentStandIn(File home) {
		_logs = new File(home, "logs");
		_logs.mkdirs();
		_last = measure();
		_thread = new Thread(this::run, "Server agent stand-in sampler");
		_thread.setDaemon(true);
		_thread.start();
	}

	public Collection<LogFileDescription> getAvailableLogs() throws IOException {
		List<LogFileDescription> logs = new ArrayList<LogFileDescription>();
		File[] files = _logs.listFiles((folder, name) -> name.endsWith(".log"));
		if (files == null)
			return logs;
		for (File file : files) {
			Map<String, String> header = new HashMap<String, String>();
			try (BufferedReader in = new BufferedReader(new FileReader(file))) {
				for (String line; (line = in.readLine()) != null && line.indexOf('=') > 0;)
					header.put(line.substring(0, line.indexOf('=')), line.substring(line.indexOf('=') + 1));
			}
			logs.add(new LogFileDescription(UUID.fromString(header.get(AgentLogParser.TEST_ID)), header.get(AgentLogParser.TEST_NAME),
				Integer.parseInt(header.get(AgentLogParser.SET_ID)), new SimpleFilePath(file.getAbsoluteFile())));
		}
		return logs;
	}

	public Map<String, Number> getLastSample() {
		return new HashMap<String, Number>(_last);
	}

	public synchronized void startTestLog(UUID test_id, String test_name, int controller_metric_set_id, long sample_period) throws IOException {
		File file = new File(_logs, test_id + "-" + controller_metric_set_id + ".part");
		PrintWriter writer = new PrintWriter(new FileWriter(file));
		writer.println(AgentLogParser.TEST_ID + "=" + test_id);
		writer.println(AgentLogParser.TEST_NAME + "=" + test_name.replace('\n', ' '));
		writer.println(AgentLogParser.SET_ID + "=" + controller_metric_set_id);
		writer.println("ELAPSED_TIME\t" + String.join("\t", METRICS));
		writer.flush();
		_open.add(new OpenLog(test_id, file, writer));
		_log_start = System.currentTimeMillis();
		_period = sample_period > 0 ? sample_period : DEFAULT_PERIOD;
		_thread.interrupt();
	}

	public synchronized void stopTestLog(UUID test_id) throws IOException {
		for (Iterator<OpenLog> it = _open.iterator(); it.hasNext();) {
			OpenLog log = it.next();
			if (!log._test_id.equals(test_id))
				continue;
			log._writer.close();
			String name = log._file.getName();
			if (!log._file.renameTo(new File(_logs, name.substring(0, name.length() - ".part".length()) + ".log")))
				throw new IOException("Unable to close the log " + log._file);
			it.remove();
		}
		if (_open.isEmpty())
			_period = DEFAULT_PERIOD;
	}

	synchronized boolean isIdle() {
		return _open.isEmpty();
	}

	public void close() {
		_closed = true;
		_thread.interrupt();
		if (_host != null)
			_host.close();
	}

	private void run() {
		while (!_closed) {
			try {
				Thread.sleep(_period);
			} catch (InterruptedException e) {
				continue;
			}
			Map<String, Number> sample = measure();
			_last = sample;
			synchronized (this) {
				long period = _period;
				long elapsed = Math.round((double) (System.currentTimeMillis() - _log_start) / period) * period;
				for (OpenLog log : _open) {
					StringBuilder line = new StringBuilder(Long.toString(elapsed));
					for (String metric : METRICS)
						line.append('\t').append(sample.containsKey(metric) ? String.valueOf(sample.get(metric)) : "");
					log._writer.println(line);
					log._writer.flush();
				}
			}
		}
	}

	/** This machine's values now; the rates are over the time since the last measurement. */
	private Map<String, Number> measure() {
		Map<String, Number> values = new HashMap<String, Number>();
		long now = System.nanoTime();
		double seconds = _last_time == 0 ? 0 : (now - _last_time) / 1e9;
		_last_time = now;
		File root = new File("/");
		if (root.getTotalSpace() > 0)
			values.put("DISK_USAGE_PCT", 100.0 * (root.getTotalSpace() - root.getFreeSpace()) / root.getTotalSpace());
		try {
			String[] cpu = readLines("/proc/stat").get(0).trim().split("\\s+");
			long total = 0;
			for (int i = 1; i < cpu.length && i <= 8; i++)
				total += Long.parseLong(cpu[i]);
			long idle = Long.parseLong(cpu[4]) + (cpu.length > 5 ? Long.parseLong(cpu[5]) : 0);
			long busy_delta = (total - idle) - (_cpu[0] - _cpu[1]);
			long total_delta = total - _cpu[0];
			_cpu = new long[] { total, idle };
			if (total_delta > 0)
				values.put("CPU_PCT", 100.0 * busy_delta / total_delta);
			long mem_total = 0, mem_available = 0;
			for (String line : readLines("/proc/meminfo")) {
				String[] fields = line.split("\\s+");
				if (fields[0].equals("MemTotal:"))
					mem_total = Long.parseLong(fields[1]);
				else if (fields[0].equals("MemAvailable:"))
					mem_available = Long.parseLong(fields[1]);
			}
			if (mem_total > 0)
				values.put("MEMORY_PCT", 100.0 * (mem_total - mem_available) / mem_total);
			long[] net = new long[4];
			for (String line : readLines("/proc/net/dev")) {
				int colon = line.indexOf(':');
				if (colon < 0 || line.substring(0, colon).trim().equals("lo"))
					continue;
				String[] fields = line.substring(colon + 1).trim().split("\\s+");
				net[0] += Long.parseLong(fields[0]);
				net[1] += Long.parseLong(fields[1]);
				net[2] += Long.parseLong(fields[8]);
				net[3] += Long.parseLong(fields[9]);
			}
			long[] disk = new long[4];
			int disks = 0;
			for (String line : readLines("/proc/diskstats")) {
				String[] fields = line.trim().split("\\s+");
				if (fields.length < 13 || fields[2].startsWith("loop") || fields[2].startsWith("ram") || !new File("/sys/block/" + fields[2]).isDirectory())
					continue;
				disks++;
				disk[0] += Long.parseLong(fields[3]);
				disk[1] += Long.parseLong(fields[7]);
				disk[2] += Long.parseLong(fields[11]);
				disk[3] += Long.parseLong(fields[12]);
			}
			values.put("DISK_QUEUE_LENGTH", disk[2]);
			if (seconds > 0) {
				values.put("NETWORK_BYTES_RX_PERSEC", (net[0] - _net[0]) / seconds);
				values.put("NETWORK_PACKETS_RX_PERSEC", (net[1] - _net[1]) / seconds);
				values.put("NETWORK_BYTES_TX_PERSEC", (net[2] - _net[2]) / seconds);
				values.put("NETWORK_PACKETS_TX_PERSEC", (net[3] - _net[3]) / seconds);
				values.put("DISK_READS_PERSEC", (disk[0] - _disk[0]) / seconds);
				values.put("DISK_WRITES_PERSEC", (disk[1] - _disk[1]) / seconds);
				if (disks > 0)
					values.put("DISK_PCT_IOTIME", Math.min(100.0, (disk[3] - _disk[3]) / (seconds * 10.0 * disks)));
			}
			_net = net;
			_disk = disk;
		} catch (IOException | RuntimeException e) {
			// not Linux, or an unexpected /proc layout: the values read so far
		}
		return values;
	}

	private static List<String> readLines(String path) throws IOException {
		return java.nio.file.Files.readAllLines(new File(path).toPath());
	}

	private static class OpenLog {
		OpenLog(UUID test_id, File file, PrintWriter writer) {
			_test_id = test_id;
			_file = file;
			_writer = writer;
		}

		final UUID _test_id;
		final File _file;
		final PrintWriter _writer;
	}

	private static final List<String> METRICS = Arrays.asList("CPU_PCT", "MEMORY_PCT", "DISK_USAGE_PCT", "NETWORK_BYTES_RX_PERSEC",
		"NETWORK_BYTES_TX_PERSEC", "DISK_PCT_IOTIME", "DISK_QUEUE_LENGTH", "DISK_READS_PERSEC", "DISK_WRITES_PERSEC",
		"NETWORK_PACKETS_RX_PERSEC", "NETWORK_PACKETS_TX_PERSEC");
	private static final long DEFAULT_PERIOD = 5000L;

	private final File _logs;
	private final Thread _thread;
	private final List<OpenLog> _open = new ArrayList<OpenLog>();
	private RmiHost _host;
	private volatile Map<String, Number> _last;
	private volatile long _period = DEFAULT_PERIOD;
	private volatile boolean _closed;
	private long _log_start;
	private long _last_time;
	private long[] _cpu = new long[2];
	private long[] _net = new long[4];
	private long[] _disk = new long[4];
}
