package com.dalvinia.plugin.wpicore.portal;

/**
 * Identifies each premium feature shown behind a feature gate.
 * Each value carries:
 * <ul>
 *   <li>{@link #getHtmlResource()} - HTML resource bundled with the plugin
 *       that the {@link FeatureGateDialog} loads into its Browser widget.</li>
 *   <li>{@link #getTitleKey()} - {@link com.webperfcenter.util.TextFactory} key used
 *       for the dialog shell's title bar.</li>
 * </ul>
 *
 * <p>Buttons inside the HTML call back into Java via
 * {@link org.eclipse.swt.browser.BrowserFunction} bindings set up in
 * {@link FeatureGateDialog}.</p>
 */
public enum FeatureGate {

    /**
     * The HTML path is relative to the plugin. FeatureGateDialog tries a locale-specific copy
     * first and then the bundle entry, and it resolves the title key through TextFactory when the
     * shell is configured.
     */
    CLOUD_LOAD_GENERATION (
        "html/gate-cloud-load-generation.html",
        "FeatureGateDialog.title.cloud"
    ),
    AI_PERFORMANCE_REPORT (
        "html/gate-ai-performance-report.html",
        "FeatureGateDialog.title.report"
    ),
    MONITORING (
        "html/gate-monitoring.html",
        "FeatureGateDialog.title.monitoring"
    );

    private final String _htmlResource;
    private final String _titleKey;

    private FeatureGate(String htmlResource, String titleKey) {
        _htmlResource = htmlResource;
        _titleKey = titleKey;
    }

    public String getHtmlResource() {
        return _htmlResource;
    }

    public String getTitleKey() {
        return _titleKey;
    }
}
