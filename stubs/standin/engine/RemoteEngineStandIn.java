/*
 * STAND-IN for the maker's remote load engine, a program that runs on another machine and can't be
 * had here. It serves this program's own playback engine (LocalPlaybackEngine) over Java RMI, bound
 * as RemoteEngineConfiguration.ENGINE_BINDING, with the engine's application control (files, log,
 * upgrade) bound as IAgentApplication.BINDING.
 * Start: java -cp ... standin.engine.RemoteEngineStandIn [port [home folder [address]]]
 * (defaults 1100, target/standin-engine, all addresses).
 */
package standin.engine;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.net.InetAddress;
import java.rmi.NotBoundException;

import com.dalvinia.agent.IAgentApplication;
import com.dalvinia.filing.IFilePath;
import com.dalvinia.filing.SerializableFile;
import com.webperfcenter.io.InputStreamProvider;
import com.webperfcenter.trainer.controller.engines.RemoteEngineConfiguration;
import com.webperfcenter.trainer.server.LocalPlaybackEngine;
import com.webperfcenter.trainer.server.iPlaybackEngine;
import com.webperfcenter.util.TextFactory;

import standin.agent.AgentApplicationStandIn;
import standin.agent.RmiHost;

public class RemoteEngineStandIn implements iPlaybackEngine, AutoCloseable {

	public static void main(String[] args) throws Exception {
		int port = args.length > 0 ? Integer.parseInt(args[0]) : 1100;
		File home = new File(args.length > 1 ? args[1] : "target/standin-engine");
		InetAddress address = InetAddress.getByName(args.length > 2 ? args[2] : "0.0.0.0");
		start(address, port, home);
		System.out.println("Remote engine stand-in listening on " + address.getHostAddress() + ":" + port + ", home " + home);
	}

	/** Serves the engine at the address and port; closing it stops serving. */
	public static RemoteEngineStandIn start(InetAddress address, int port, File home) throws Exception {
		RemoteEngineStandIn engine = new RemoteEngineStandIn();
		engine._host = new RmiHost(address, port);
		engine._host.bind(RemoteEngineConfiguration.ENGINE_BINDING, engine);
		engine._host.bind(IAgentApplication.BINDING, new AgentApplicationStandIn(home, () -> engine.isIdle()));
		return engine;
	}

	public SerializableFile downloadFile(IFilePath file) throws IOException {
		return _engine.downloadFile(file);
	}

	/** The engine writes the file that arrived to its destination. */
	public void sendFile(SerializableFile file) throws IOException {
		_engine.sendFile(file);
		file.cleanupTemporaryFiles();
	}

	/** The engine's log, as content that travels with the answer. */
	public InputStreamProvider collectDiagnosticLog(long size_limit) throws IOException, NotBoundException {
		try (InputStream in = _engine.collectDiagnosticLog(size_limit).getInputStream()) {
			return new AgentApplicationStandIn.Bytes(in.readAllBytes());
		}
	}

	public Object receiveCommand(Object[] command) throws IOException {
		return _engine.receiveCommand(command);
	}

	/** Whether the engine runs no load test. */
	boolean isIdle() {
		try {
			return TextFactory.getText("LocalPlaybackEngine.idle").equals(_engine.receiveCommand(new Object[] { "ping" }));
		} catch (IOException e) {
			return false;
		}
	}

	public void close() {
		if (_host != null)
			_host.close();
	}

	private final LocalPlaybackEngine _engine = LocalPlaybackEngine.getInstance();
	private RmiHost _host;
}
