package standin.engine;

import java.rmi.Remote;

import com.webperfcenter.trainer.server.iPlaybackEngine;

/**
 * STAND-IN support: the playback engine as the remote engine stand-in exports it over RMI (every
 * method of {@link iPlaybackEngine} throws IOException, as RMI requires).
 */
public interface RemotePlaybackEngine extends iPlaybackEngine, Remote {
}
