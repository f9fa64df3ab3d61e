/*
 * On startup, when neither the default repository file nor its extended-name counterpart exists,
 * copies the bundled MyRecordings.wpt from the plugin's config folder onto the default repository
 * path. It then opens that copy and records it as recently used. A missing bundled file or a
 * failed copy is only logged.
 */
package com.peltanor.plugin.wpicore.navigator2;

import com.webperfcenter.util.Debug;
import com.dalvinia.plugin.wpicore.WpiCore;
import com.dalvinia.repository.RepositoryManager;
import com.peltanor.plugin.wpicore.navigator2.actions.RecentlyUsedSupport;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.URL;

/**
 * Potentially copies and opens the MyRecordings repository
 */
public class MyRecordingsAutoOpener {
	public static final String DEMO_REPO = "MyRecordings.wpt";
	
	/**
	 * Open the MyRecordings.wpt repo if the default one doesn't exist.
	 */
	public static void startAutoOpener() {
		File f = new File(RepositoryManager.getInstance().getDefaultRepositoryName());
		File f2 = new File(RepositoryManager.getInstance().getDefaultExtendedRepositoryName());
		// An existing repository under either name skips the copy, but the demo is always written
		// to the plain default name held in f.
		if (!f.exists() && !f2.exists()) {
			URL url = WpiCore.getDefault().getBundle().getEntry("config/" + DEMO_REPO);
			if (url == null) {
				Debug.log.out("MyRecordingsAutoOpener.startAutoOpener() - demo repository is missing!");
			} else {
				try {
					try (
						InputStream is = url.openStream();
						FileOutputStream os = new FileOutputStream(f);
					) {
						byte[] data = new byte[8192];
						int l;
						while ((l = is.read(data)) != -1) {
							os.write(data, 0, l);
						}
					}
					
					// Opening happens only after the try-with-resources block has closed both
					// streams, so the copied file is complete on disk.
					RepositoryManager.getInstance().openRepository(f.toString());
					RecentlyUsedSupport.justOpened(f.toString());
				} catch (IOException e) {
					Debug.log.out("Couldn't copy the " + DEMO_REPO + " template - ", e);
				}
			}
		}
	}
}
