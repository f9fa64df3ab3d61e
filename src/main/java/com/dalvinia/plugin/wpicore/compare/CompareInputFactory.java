/*
 * Base class for comparison content providers. Each instance is bound at construction to either
 * the request or the response side of a transaction, and selectMessage picks that side for
 * subclasses. Subclasses supply the menu text and image, the compare editor inputs, and a
 * target-specific canCompare check. The registry and the manager then call these to build menus
 * and open editors.
 */
package com.dalvinia.plugin.wpicore.compare;

import com.webperfcenter.trainer.model.HTTPTestCase;
import com.dalvinia.net.http.BaseMessage;
import com.dalvinia.net.http.HttpRequest;
import com.dalvinia.net.http.HttpResponse;
import com.dalvinia.plugin.wpicore.selections.ErrorSelection;
import com.dalvinia.plugin.wpicore.selections.iTransactionSelection;

import org.eclipse.compare.CompareConfiguration;
import org.eclipse.compare.CompareEditorInput;
import org.eclipse.swt.graphics.Image;

public abstract class CompareInputFactory {

    public CompareInputFactory (boolean use_request) {
        _use_request = use_request;
    }

    /**
     * This returns the request when the factory was built with true, and the response otherwise.
     */
    protected final BaseMessage selectMessage (HttpRequest request, HttpResponse response) {
        return _use_request ? request : response;
    }

    protected final BaseMessage selectMessage (iTransactionSelection selection) {
        return _use_request ? selection.getRequest() : selection.getResponse();
    }

    public abstract Image getImage ();

    public abstract String getItemText ();

    /**
     * Subclasses can override this to preconfigure settings. Callers then set labels and
     * editability on whatever this returns.
     */
    public CompareConfiguration createCompareConfiguration () {
        return new CompareConfiguration();
    }

    public abstract CompareEditorInput createEmbeddedEditorInput (CompareConfiguration config, ErrorSelection error);

    public abstract CompareEditorInput createEditorInput (CompareConfiguration config,
            HTTPTestCase ancestor, iTransactionSelection source, HTTPTestCase target);

    public abstract boolean canCompare (iTransactionSelection source, HTTPTestCase target);

    /**
     * By default, a source is comparable whenever the side this factory uses is present.
     */
    public boolean canCompare (iTransactionSelection source) {
        return selectMessage(source) != null;
    }

    /**
     * These are configuration property keys: the registry sets them to shrink an embedded compare
     * view and clears them again in removeEmbeddedRestrictions.
     */
    public static final String PROPERTY_ZOOM = "com.dalvinia.wpicore.ContentZoom",
            PROPERTY_HIDE_STRUCTURE = "com.dalvinia.wpicore.HideStructure";

    protected final boolean _use_request;

}
