/*
 * Builds an image registry for one control, holding the pass and fail report icons loaded from the
 * utility bundle's config/reports folder. The registry's local resource manager is owned by the
 * control, so its images are released when the control is disposed.
 */
package com.dalvinia.jface;

import com.dalvinia.WpiUtils;

import java.net.URL;

import org.eclipse.jface.resource.ImageDescriptor;
import org.eclipse.jface.resource.ImageRegistry;
import org.eclipse.jface.resource.JFaceResources;
import org.eclipse.jface.resource.LocalResourceManager;
import org.eclipse.swt.widgets.Control;
import org.osgi.framework.Bundle;

public class ReportImageRegistry
{
    public static final String PASS = "pass.gif";
    public static final String FAIL = "fail.gif";

    public static ImageRegistry createRegistry( Control ctrl )
    {
        LocalResourceManager images = new LocalResourceManager( JFaceResources.getResources( ctrl.getDisplay() ), ctrl );

        ImageRegistry   registry = new ImageRegistry( images );
        populateRegistry( registry );
        return registry;
    }

    private static void populateRegistry( ImageRegistry images )
    {
        Bundle  utils_bundle = WpiUtils.getDefault().getBundle();
        addImage( images, utils_bundle, PASS );
        addImage( images, utils_bundle, FAIL );
    }

    private static void addImage( ImageRegistry registry, Bundle bundle, String image )
    {
        URL imgurl = bundle.getEntry( "/config/reports/" + image );
        // An icon missing from the bundle is skipped, so a registry lookup under that key returns
        // null.
        if ( imgurl != null )
        {
            registry.put( image, ImageDescriptor.createFromURL(imgurl) );
        }
    }
}
