/*
 * Looks up a resource in the wpicore bundle by trying, in order, the locale-specific filenames
 * that TranslationHelper derives from the given name. It returns the resolved URL of the first one
 * found, or logs a failure and returns null when none resolves.
 */
package com.dalvinia.plugin.wpicore;

import com.webperfcenter.util.Debug;
import com.dalvinia.util.TranslationHelper;

import java.io.IOException;
import java.net.URL;
import java.util.List;

import org.eclipse.core.runtime.IPath;
import org.eclipse.core.runtime.Path;
import org.eclipse.core.runtime.Platform;
import org.osgi.framework.Bundle;

/**
 * Eclipse-specific version of {@link TranslationHelper}
 */
public class EclipseTranslationHelper {
    /**
     * Finds the first locale-specific variant of the given resource in the wpicore bundle
     * and returns its resolved URL, or null if none could be resolved.
     */
    public static URL getLocaleSpecificResourceURL(String resource_name) {
        // The order of this list decides which variant wins.
        List<String> file_names = TranslationHelper.calculateLocaleSpecificFilenames(resource_name);

        Bundle bundle = Platform.getBundle("com.dalvinia.wpicore");
        System.out.println("EclipseTranslationHelper: Looking for resource: " + resource_name);
        System.out.println("EclipseTranslationHelper: Bundle: " + bundle);
        
        for (String filename : file_names) {
            System.out.println("EclipseTranslationHelper: Trying: " + filename);
            try {
                final IPath file_path = new Path(filename);
                final URL url = Platform.find(bundle, file_path);
                // A candidate missing from the bundle is skipped without error.
                if (url == null) {
                    continue;
                }
                // An IOException here is caught below, and the loop moves on to the next candidate
                // instead of failing.
                URL resolved = Platform.resolve(url);
                System.out.println("EclipseTranslationHelper: Found and resolved to: " + resolved);
                return resolved;
            }
            catch (IOException e) {
                System.out.println("EclipseTranslationHelper: IOException for " + filename + ": " + e.getMessage());
            }
        }
        
        // Reached only when every candidate was missing or failed to resolve, including when the
        // list is empty.
        Debug.log.out("EclipseTranslationHelper.getLocaleSpecificResourceURL() - "
                + "unable to resolve resource: " + resource_name);

        return null;
    }
}
