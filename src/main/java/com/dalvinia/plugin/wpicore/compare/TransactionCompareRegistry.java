/*
 * Gathers compare factories from two sources: four built-in factories and any "compareFactory"
 * elements contributed to the "transactionCompareViewer" extension point. getSelectableFactories
 * returns all of them for the menus. createEmbeddedComparison searches only the extensions for one
 * that matches an error's content type, and builds a shrunken, read-only compare input for it.
 * removeEmbeddedRestrictions later clears those size settings.
 */
package com.dalvinia.plugin.wpicore.compare;

import com.webperfcenter.trainer.model.SystemProperties;
import com.webperfcenter.util.ArrayUtils;
import com.webperfcenter.util.Debug;
import com.webperfcenter.util.TextFactory;
import com.dalvinia.net.http.HeaderID;
import com.dalvinia.net.http.HttpResponse;
import com.dalvinia.net.http.parsing.HeaderValueAttributesMap;
import com.dalvinia.plugin.wpicore.WpiCore;
import com.dalvinia.plugin.wpicore.compare.diff.ContentCompare;
import com.dalvinia.plugin.wpicore.compare.diff.HeadersCompare;
import com.dalvinia.plugin.wpicore.selections.ErrorSelection;
import com.dalvinia.plugin.wpicore.selections.PlaybackErrorSelection;
import com.dalvinia.plugin.wpicore.selections.ReplayErrorSelection;
import com.dalvinia.plugin.wpicore.selections.iTransactionSelection;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import org.eclipse.compare.CompareConfiguration;
import org.eclipse.compare.CompareEditorInput;
import org.eclipse.core.runtime.CoreException;
import org.eclipse.core.runtime.IConfigurationElement;
import org.eclipse.core.runtime.Platform;

public class TransactionCompareRegistry {

    /**
     * This is read from the extension registry on every call, so newly loaded contributions are
     * seen.
     */
    private static IConfigurationElement[] getCustomCompareViewers() {
        return Platform.getExtensionRegistry()
                .getExtensionPoint("com.dalvinia.wpicore", "transactionCompareViewer") //$NON-NLS-1$
                .getConfigurationElements();
    }

    /**
     * This returns null when the selection has no response or no Content-Type header.
     */
    private static String getBaseContentType (iTransactionSelection selection) {
        HttpResponse response = selection.getResponse();
        if (response == null) {
            return null;
        }
        HeaderValueAttributesMap attribmap = response.getHeaders().getHeaderValueMap(HeaderID.CONTENT_TYPE);
        if (attribmap == null) {
            return null;
        } else {
            return attribmap.getBaseValue();
        }
    }

    /**
     * This pairs the input with the factory that made it, so the caller knows which factory
     * produced the comparison.
     */
    public static class CompareInputWrapper {
        CompareInputWrapper (CompareInputFactory factory, CompareEditorInput input) {
            _factory = factory;
            _input = input;
        }
        public CompareEditorInput getEditorInput () { return _input; }
        public CompareInputFactory getFactory () { return _factory; }
        private final CompareInputFactory _factory;
        private final CompareEditorInput _input;
    }

    /**
     * This undoes the zoom and hide-structure properties set by createEmbeddedComparison by
     * setting both to null.
     */
    public static void removeEmbeddedRestrictions (CompareEditorInput input) {
        CompareConfiguration config = input.getCompareConfiguration();
        config.setProperty(CompareInputFactory.PROPERTY_ZOOM, null);
        config.setProperty(CompareInputFactory.PROPERTY_HIDE_STRUCTURE, null);
    }

    public static CompareInputWrapper createEmbeddedComparison (ErrorSelection error) {
        // When the system property disallows embedded comparison, this returns null without
        // looking at the extensions.
        if (!SystemProperties.getInstance().willAllowEmbeddedBrowserCompare()) {
            return null;
        }
        String error_content_type = getBaseContentType(error);
        // Only contributed factories are considered here, never DEFAULT_FACTORIES, and the first
        // usable one wins.
        for (IConfigurationElement option : getCustomCompareViewers()) {
            String name = option.getName();
            if (!"compareFactory".equals(name)) { //$NON-NLS-1$
                Debug.log.out("TransactionCompareRegistry.createEmbeddedComparison() - " +
                              "unexpected configuration element \"" + name + "\" in "   +
                              "transactionCompareViewer extension point");
                continue;
            }
            String contentType = option.getAttribute("contentType");
            // An element without a contentType matches any response. Otherwise the value must
            // equal the error's content type exactly, which also rules out a null type.
            if (contentType == null || contentType.equals(error_content_type)) {
                try {
                    // This instantiates a new factory for each matching element on every call.
                    CompareInputFactory factory = (CompareInputFactory)option.createExecutableExtension("class");
                    // The factory must handle both the error's side on its own and a comparison
                    // against the root recording.
                    if (!factory.canCompare(error) || !factory.canCompare(error, error.getRootTestcase())) {
                        continue;
                    }
                    CompareConfiguration config = factory.createCompareConfiguration();
                    config.setRightEditable(false);
                    config.setRightLabel(TextFactory.getText("Recorded"));
                    config.setLeftEditable(false);
                    config.setLeftLabel(getErrorLabel(error));
                    // This half zoom and hidden structure are the embedded restrictions that
                    // removeEmbeddedRestrictions clears.
                    config.setProperty(CompareInputFactory.PROPERTY_ZOOM, 0.5f);
                    config.setProperty(CompareInputFactory.PROPERTY_HIDE_STRUCTURE, true);
                    CompareEditorInput input = factory.createEmbeddedEditorInput(config, error);
                    // A factory that returns no input is skipped, and the next element is tried.
                    if (input == null) {
                        continue;
                    }
                    return new CompareInputWrapper(factory, input);
                } catch (RuntimeException re) {
                    Debug.log.out("TransactionCompareRegistry.getSelectableFactories() - " +
                                    "error creating compare input",
                            re);
                } catch (CoreException ce) {
                    // Factory creation failures are also written to the plug-in log using the
                    // exception's status.
                    Debug.log.out("TransactionCompareRegistry.getSelectableFactories() - " +
                                    "unable to initialize factory",
                            ce);
                    WpiCore.getDefault().getLog().log(ce.getStatus());
                }
            }
        }
        // This returns null when no element produced an input.
        return null;
    }

    /**
     * The label is the error description for playback errors, the title for replay errors, and
     * otherwise the testcase name.
     */
    private static String getErrorLabel (ErrorSelection selection) {
        if (selection instanceof PlaybackErrorSelection) {
            return ((PlaybackErrorSelection)selection)._error.getDescription();
        } else if (selection instanceof ReplayErrorSelection) {
            return ((ReplayErrorSelection)selection).getTitle();
        } else {
            return selection.getRootOrReplayTestcase().getName();
        }
    }

    public static List<CompareInputFactory> getSelectableFactories () {
        IConfigurationElement[] options = getCustomCompareViewers();
        List<CompareInputFactory> results = new ArrayList<CompareInputFactory>(DEFAULT_FACTORIES.length + options.length);
        // The defaults are the same shared instances on every call, while extension factories are
        // newly created each time.
        Collections.addAll(results, DEFAULT_FACTORIES);
        for (IConfigurationElement option : options) {
            String name = option.getName();
            if (!"compareFactory".equals(name)) { //$NON-NLS-1$
                Debug.log.out("TransactionCompareRegistry.getSelectableFactories() - " +
                              "unexpected configuration element \"" + name + "\" in "   +
                              "transactionCompareViewer extension point");
                continue;
            }
            try {
                // Elements that cannot be instantiated are logged and left out, and the defaults
                // always remain.
                CompareInputFactory factory = (CompareInputFactory)option.createExecutableExtension("class");
                results.add(factory);
            } catch (CoreException ce) {
                Debug.log.out("TransactionCompareRegistry.getSelectableFactories() - " +
                              "unable to initialize factory",
                              ce);
                WpiCore.getDefault().getLog().log(ce.getStatus());
            }
        }
        return results;
    }

    /**
     * Because true selects the request, the order here is request headers, request content,
     * response headers, then response content. TransactionCompareOptions relies on this order when
     * it places a separator at index 2.
     */
    static final CompareInputFactory[] DEFAULT_FACTORIES = {
        new HeadersCompare(true),
        new ContentCompare(true),
        new HeadersCompare(false),
        new ContentCompare(false)
    };

    /**
     * This is the last element, ContentCompare(false), which compares response content.
     */
    static final CompareInputFactory DEFAULT_COMPARE_TYPE = ArrayUtils.last(DEFAULT_FACTORIES);

}
