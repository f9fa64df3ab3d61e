package com.dalvinia.swt;

import java.net.URL;
import java.util.HashMap;
import java.util.Map;

import org.eclipse.core.runtime.Path;
import org.eclipse.core.runtime.Platform;
import org.eclipse.jface.resource.ImageDescriptor;
import org.eclipse.swt.graphics.Image;
import org.eclipse.swt.graphics.Point;
import org.eclipse.ui.internal.OverlayIcon;

/**
 * An image/icon cache for display icons. Images are cached when they are first loaded from disk the
 * first time to avoid the overhead of recreating them whenever they are loaded.
 */
public class WPImageCache {
    /**
     * Created on the first call to getInstance(). The check there is not synchronized.
     */
    private static WPImageCache _instance = null;
    /**
     * Static, but set only by the constructor. Every lookup that finds no file returns this
     * descriptor.
     */
    private static ImageDescriptor _missingDesc = null;
    /**
     * One shared image returned for every missing file, so callers must never dispose it.
     */
    private static Image _missing = null;
    /**
     * Keyed by the resolved URL, not by the name. Different path and name strings that resolve to
     * the same file share one Image. The cache owns these images.
     */
    private Map<URL, Image> _images = new HashMap<>();  // Map of URL to Image object 
    /**
     * Keys are the two icon names joined with '|', e.g. "testcase.png|error-icon-overlay.png".
     * Entries here are built once and reused.
     */
    private Map<String, Image> _overlayed_images = new HashMap<>(); // Map of string combination containing the base and overlayed images to already combined images
    
    //------- local icons -----------
    public static final String ICON_PATH = "icons";
    
    /**
     * Edge lengths in pixels, passed to the size-based methods. They select the folder
     * "icons/16x16", "icons/24x24" or "icons/48x48".
     */
    public static final int TINY = 16;
    public static final int SMALL = 24;
    public static final int MEDIUM = 48;

    public static final String ARROW_GOLD_LEFT = "arrow-gold-left.gif";
    public static final String ARROW_GOLD_RIGHT = "arrow-gold-right.gif";
    public static final String ARROW_LEFT_RIGHT = "arrows-left-right.png";
    public static final String BANDWIDTH_WIZARD = "BandwidthWizard.png";
    public static final String BASE_PAGE = "base_page.gif";
    public static final String BEAUTIFY = "beautify.png";
    public static final String BINARY = "binary.png";
    public static final String BLANK = "blank.gif";
    public static final String BREAKPOINT = "action-breakpoint.png";
    /**
     * Names with a size prefix are relative to ICON_PATH. getImage(BROWSER) therefore resolves to
     * "icons/16x16/browser.png".
     */
    public static final String BROWSER = "16x16/browser.png";
    public static final String BUTTON_ADD = "add_button.gif";
    public static final String BUTTON_ADD_DISABLED = "add_button-disabled.gif";
    public static final String BUTTON_DELETE = "delete_button.gif";
    public static final String BUTTON_DELETE_DISABLED = "delete_button-disabled.gif";
    public static final String CHANGED = "changed.gif";
    public static final String CHART = "chart.png";
    public static final String CHART_READONLY = "chart-readonly.png";
    public static final String CHART_DISABLED = "chart-disabled.png";
    public static final String COLLAPSE = "tree_collapse.gif";
    public static final String COLLAPSE_DISABLED = "tree_collapse-disabled.gif";
    public static final String COMPARE = "case_compare.gif";
    public static final String COMPARE_DISABLED = "case_compare-disabled.gif";
    public static final String COMPARE_EDITOR = "compare.gif";
    public static final String COMPUTER_WITH_MONITOR = "computer-with-monitor.png";
    public static final String CONFIGURE = "16x16/configure.png";
    public static final String CONFIGURE_DISABLED = "configure-disabled.gif";
    public static final String CONTENT = "ContentView.gif";
    public static final String CONTENT_AUTO = "content-show-auto.png";
    public static final String CONTENT_BOTH = "content-show-both.png";
    public static final String CONTENT_HEX = "content-hex-mode.gif";
    public static final String CONTENT_LEFT = "content-show-left.png";
    public static final String CONTENT_RIGHT = "content-show-right.png"; 
    public static final String COPY = "16x16/copy.png";
    public static final String COPY_DISABLED = "copy-disabled.gif";
    public static final String CUT = "cut.gif";
    public static final String CUT_DISABLED = "cut-disabled.gif";
    public static final String DARK_STRIPES = "dark_stripes.png";
    public static final String DATASET = "16x16/dataset.png";
    public static final String DATASET_READONLY = "dataset-readonly.gif";
    public static final String DECORATION_ARROW_UP_BAR = "dec_arrow_up_bar.gif";
	public static final String DECORATION_ARROW_DOWN_BAR = "dec_arrow_down_bar.gif"; 
    public static final String DEFAULT = "defaultProxy.gif";
    public static final String DELTA = "delta.png";
    public static final String DOWN = "down.gif";
    public static final String DOWN_ARROW = "downarrow.png";
    public static final String EDIT = "edit.gif";
    public static final String EDITION_SPLASH = "edition-splash.png";
    public static final String EMPTY = "empty.gif";
    public static final String ERROR = "16x16/errors-active.png";
    public static final String ERROR_ICON_OVERLAY = "error-icon-overlay.png";
    public static final String EXPAND = "tree_expand.gif";
    public static final String EXPAND_DISABLED = "tree_expand-disabled.gif";
    public static final String EXPORT = "16x16/export.png";
    public static final String EXPORT_DISABLED = "export-disabled.gif";
    public static final String EXPORT_REQUEST = "export-request.gif";
    public static final String EXPORT_RESPONSE = "export-response.gif";
    public static final String EXTRACTOR = "extractor.gif";
    public static final String EXTRACT_VALUE = "action-extract-value.png";
    public static final String FAIL = "fail.gif";
    public static final String FIELDS_VIEW = "FieldsView.png";
    public static final String FILE_UPLOAD = "fileField.png";
    public static final String FILTER = "filter.gif";
    public static final String FILTER_DISABLED = "filter-disabled.gif";
    public static final String FIND = "find.gif";
    public static final String FORCE_NEW_PAGE = "force-new-page.png";
    public static final String FORCE_NEW_PAGE_HUGE = "force-new-page-huge.png";
    /**
     * Both names point at the same file, so they resolve to one URL and share one cached Image.
     */
    public static final String FOLDER_CLOSED = "16x16/folder.png";
    public static final String FOLDER_OPEN = "16x16/folder.png";
    public static final String FORM_AND_QUERY = "paramAndField.png";
    public static final String FORM_FIELD = "formField.png";
    public static final String FORM_FIELD_MODIFIED = "formField-modified.png";
    public static final String FORWARD = "forward.gif";
    public static final String GARBAGE = "garbage_collect.png";
    public static final String GLASSES = "glasses.gif";
    public static final String GOAL_FAIL = "goalfail.gif";
    public static final String GROUP = "group.png";
    public static final String HALT = "halt.png";
    public static final String HANDLE = "handle.png";
    public static final String HEADERS = "HeadersView.png";
    public static final String HELP = "help.gif";
    public static final String HOUR_GLASS = "hour_glass.gif";
    public static final String HTML = "html.png";
    public static final String ICON_CHAT = "icon-chat.png";
    public static final String ICON_DOCUMENTATION = "icon-documentation.png";
    public static final String ICON_PHONE = "icon-phone.png";
    public static final String ICON_SUPPORT = "icon-support.png";
    public static final String IMPORT = "16x16/import.png";
    public static final String LIGHTBULB = "lightbulb.png";
    @Deprecated
    public static final String LITE_SMALL_ICON = "LiteIcon-25x16.png";
    @Deprecated
    public static final String LITE_SMALL_ICON_READONLY = "LiteIcon-25x16-readonly.png";
    public static final String LOADTEST = "loadtest.png";
    public static final String LOADTEST_WIDE = "loadtest-wide.png";
    public static final String LOADTEST_READONLY = "loadtest-readonly.png";
    public static final String LOADTEST_CONFIG = "16x16/config.png";
    public static final String LOADTEST_CONFIG_WIDE = "16x16/config.png";
    public static final String LOADTEST_CONFIG_READONLY = "loadtest-config-readonly.gif";
    public static final String LOADTEST_HALT_NOW = "halt.png";
    public static final String LOADTEST_RUN = "play-all.png";
    public static final String LOAD_ENGINE = "16x16/load-engine.png";
    public static final String LOCK = "lock.gif";
    public static final String LOGO_16 = "logo16.png";
    public static final String LOGO_32 = "logo32.png";
    public static final String MAJOR_FEATURE_OFF = "major-off.png";
    public static final String MAJOR_FEATURE_ON = "major-on.png";
    public static final String MAJOR_FEATURE_DEMO = "major-demo.png";
    public static final String MAJOR_FEATURE_FREE = "major-free.png";
    public static final String METRICS_ON = "metrics-on.png";
    public static final String METRICS_OFF = "metrics-off.png";
    public static final String MINOR_FEATURE_OFF = "minor-off.png";
    public static final String MINOR_FEATURE_ON = "minor-on.png";
    public static final String MINOR_FEATURE_DEMO = "minor-demo.png";
    public static final String MINOR_FEATURE_FREE = "minor-free.png";
    public static final String MINUS = "16x16/minus.png"; 
    public static final String NETWORK_ERROR = "networkError.gif";
    public static final String PART = "partField.png";
    public static final String PASS = "pass.gif";
    public static final String POST = "postField.png";
    public static final String PASTE = "16x16/paste.png";
    public static final String PASTE_DISABLED = "paste-disabled.gif";
    public static final String PAUSE = "replay-pause.png";
    /**
     * The prefix already names the 24x24 folder, so pass this to getImage(String), not
     * getImage(SMALL, ...), which would add a second size folder.
     */
    public static final String PAUSE_24 = "24x24/replay-pause.png";
    public static final String PERCENT = "case_comp_percent.gif";
    public static final String PERCENT_DISABLED = "case_comp_percent-disabled.gif";
    public static final String PICTURE = "picture.gif";
    public static final String PLUS = "16x16/plus.png";
    public static final String PLAY_SMALL = "play.gif";
    public static final String PLAY = "play-limited.png";
    public static final String PLAY_FAST = "play-fast.png";
    public static final String PLAY_PAGE = "play-next-page.png";
    public static final String PLAY_TRANSACTION = "play-next-element.png";
    public static final String PLAY_LARGE = "play-large.png";
    public static final String PLAY_LARGE_GLOW = "play-large-glow.png";
    public static final String PLAY_WHITE = "16x16/play-white.png";
    public static final String PRINT = "print.gif";
    @Deprecated
    public static final String PRO_LITE_SMALL_ICON = "ProLiteIcon-25x16.png";
    @Deprecated
    public static final String PRO_SMALL_ICON = "ProIcon-25x16.png";
    public static final String PRO_NOT_DEMO_SMALL_ICON = "ProIcon-25x16.png";
    @Deprecated
    public static final String PRO_SMALL_ICON_READONLY = "ProIcon-25x16-readonly.png";
    @Deprecated
    public static final String PRO_BANNER_MED = "ProBanner-54x44.png";
    public static final String PROPERTIES = "16x16/properties.png";
    public static final String PROPERTIES_DISABLED = "case_props-disabled.gif";
    public static final String QUERY_PARAM = "queryParam.png";
    public static final String RECORD = "record.png";
    public static final String RECORD_LARGE = "record-large.png";
    public static final String RECORD_HUGE_DIM = "record-huge-dim.png";
    public static final String RECORD_HUGE_DISABLED = "record-huge-disabled.png";
    public static final String RECORD_LARGE_GLOW = "record-large-glow.png";
    public static final String RECORD_HUGE_GLOW = "record-huge-glow.png";
    public static final String REDO = "redo.gif";
    public static final String REDO_DISABLED = "redo_disabled.gif";
    public static final String REFRESH = "refresh.gif";
    public static final String RENAME = "16x16/rename.png";
    public static final String REPO_CLOSE = "close.png";
    public static final String REPO_CREATE = "new.png";
    public static final String REPO_OPEN = "open.png";
    public static final String REPORT = "16x16/report.png";
    public static final String REPORT_WIDE = "16x16/report.png";
    public static final String REPORT_READONLY = "report-readonly.gif";
    public static final String REPOSITORY = "16x16/project.png";
    public static final String REPOSITORY_READONLY = "repository-readonly.gif";
    public static final String REVERT = "revert.gif";
    public static final String REVERT_DISABLED = "revert_disabled.gif";
    public static final String SAVE = "save.png";
    public static final String REWIND = "replay-start.png";
    public static final String SECURE = "secure.gif";
    public static final String CSS = "css.png";
    public static final String JS = "js.png";
    public static final String IMAGE = "image.png";
    public static final String AJAX = "ajax.png";
    public static final String JSON = "json.png";
    public static final String FONT = "font.png";
    public static final String REDIRECT = "redirect.png";
    public static final String PLAY_ALL = "play-all.png";
    public static final String PLAY_DISABLED = "play-disabled.png";
    public static final String PLAY_ALL_DISABLED = "play-all-disabled.png";
    public static final String SERVER = "ServersView.gif";
    public static final String SERVER_MONITOR = "16x16/server-monitor.png";
    public static final String SETTINGS_GEAR = "16x16/settings-gear.png";
    public static final String SHOW_IN_EDITOR = "up_edit.gif";
    public static final String SHOW_IN_EDITOR_DISABLED = "up_edit-disabled.gif";
    public static final String SHOW_RAW = "show_raw.gif";
    public static final String SORT = "case_sort.gif";
    public static final String SORT_DISABLED = "case_sort-disabled.gif";
    public static final String SPLASH_DEMO = "splash-demo.png";
    public static final String SPLASH_DEMO_EXPIRED = "splash-demo-expired.png";
    public static final String STOP = "replay-stop.png";
    public static final String STOP_24 = "24x24/replay-stop.png";
    public static final String STOP_LARGE = "stop-large.png";
    public static final String STOP_HUGE = "stop-huge.png";
    public static final String TESTCASE = "16x16/testcase.png";
    public static final String TESTCASE_WITH_ERROR = "testcase-error.gif";
    public static final String TESTCASE_READONLY = "testcase-readonly.gif";
    @Deprecated
    public static final String TESTCASE_PRO = "testcase-pro.gif";
    @Deprecated
    public static final String TESTCASE_PRO_READONLY = "testcase-pro-readonly.gif";
    public static final String TESTCASE_EMPTY = "testcase-empty.gif";
    public static final String TESTCASE_24 = "24x24/testcase.png";
    public static final String TESTCASE_ACTIVE_24 = "24x24/testcase-active.png";
    public static final String REPLAY_24 = "24x24/replay.png";
    public static final String REPLAY_ACTIVE_24 = "24x24/replay-active.png";
    public static final String SETTINGS_24 = "24x24/settings.png";
    public static final String TEXT = "text.png";
    public static final String TREE_FLAT = "tree_flat.gif";
    public static final String TREE_FULL = "tree_full.gif";
    public static final String TREE_ABBREV = "tree_abbreviated.gif";
	public static final String TREE_LEAF_PROMOTE = "inher_co.gif";
	public static final String TREE_NODE_DOWN = "sub_co.gif";
	public static final String TREE_NODE_UP = "super_co.gif";
	public static final String TRANSACTION_POST_PROCESSOR = "txn-processor.gif";
    public static final String UNDO = "undo.gif";
    public static final String UNDO_DISABLED = "undo_disabled.gif";
    public static final String UNLOCK = "unlock.gif";
    public static final String UNSORT = "unsort.gif";
    public static final String UNSORT_DISABLED = "unsort_disabled.gif";
    public static final String UP = "up.gif";
    public static final String UP_ARROW = "uparrow.png";
    public static final String UP_DOWN_ARROWS = "arrows.gif";
    public static final String VALIDATORS = "validators.gif";
    public static final String WINDOW_PROPS = "window-props.png";
    public static final String WINDOW_PROPS_HOVER = "window-props-highlight.png";
    public static final String WIRELESS = "wireless.png";
    public static final String WRENCH = "wrench.gif";
    public static final String XML_TAG = "xml-tag.gif"; 
    public static final String X_BLACK = "X-black.gif";
    
    public static final String NO_SCREENSHOT = "empty_screenshot.png";
    public static final String CLICK_TO_ENLARGE = "ClickToEnlageOverlay.png";
    public static final String CLICK_TO_ENLARGE_DOWN = "ClickToEnlageOverlay-MouseDown.png";

    public static final String EXPLORER_ICON = "explorer-icon.png";
    public static final String FIREFOX_ICON = "firefox-icon.png";
    public static final String CHROME_ICON = "chrome-icon.png";
    public static final String SAFARI_ICON = "safari-icon.png";
    public static final String UNKNOWN_BROWSER_ICON = "unknown-browser-icon.png";

    public static final String MAXIMIZE = "window-maximize.png";
    public static final String MAXIMIZE_HOVER = "window-maximize-highlight.png";
    public static final String RESTORE = "window-restore.png";
    public static final String RESTORE_HOVER = "window-restore-highlight.png";
    public static final String CLEANUP = "16x16/cleanup.png";
    public static final String DELETE = "16x16/delete.png";
    public static final String OPEN_TESTCASE = "16x16/open-testcase.png";
    public static final String RECENT = "16x16/recent.png";
    public static final String REPLAY_FLAG = "16x16/replay-flag.png";
    public static final String SAVE_AS = "16x16/save-as.png";
    /**
     * Alias of PLAY_ALL. It resolves to the same URL and the same cached Image.
     */
    public static final String START_LOADTEST = PLAY_ALL;
    public static final String CONFIGURE_FOR_REPLAY = "configure-for-replay.png";
    
    //------ private constructor since its a factory -----------
    /**
     * constructor to initialize static variables. This ensures that the missing descriptor and missing image are created only once.
     */
    private WPImageCache() {
   		// The constructor is private and only getInstance() calls it, so these statics are set
   		// once per instance created.
   		_missingDesc = ImageDescriptor.getMissingImageDescriptor();
   		_missing = _missingDesc.createImage();
    }

    /**
     * get singleton instance
     * @return - singleton instance of the image cache
     */
    public static WPImageCache getInstance() {
        // Lazy creation. Until the first call, the missing descriptor and image are still null.
        if (_instance == null) {
        	_instance = new WPImageCache();
        }
        return _instance;
    }
    
    /**
     * get the URL for the given path and file.
     * @param pathName
     * @param fileName
     * @return The URL of the given image, or null if it can't be found
     */
    private URL getImageURL(String pathName, String fileName) {
    		// Example: ("icons", "save.png") gives "icons/save.png". Lookup is always in the
    		// com.dalvinia.wpicore bundle, whatever plugin the caller is in. A null
    		// result means the file was not found.
    		Path path = new Path(pathName + "/" + fileName);
    		return Platform.find(Platform.getBundle("com.dalvinia.wpicore"), path);
    }
    
    /**
     * Get an image from the requested path (and file name). Image caching is automatic. The image should not be
     * disposed by clients. Instead the dispose() method should be used.
     * @param pathName
     * @param fileName - the name of the file in the plugin's path to return the image for.
     * @return Image
     */
    public Image getImage(String pathName, String fileName) {
    		Image img;
    		URL imgUrl = getImageURL(pathName, fileName);
    		if (imgUrl == null) {
    			// The shared missing image is returned and nothing is cached for the name, so the
    			// lookup runs again on every call.
    			return _missing;				
    		}
    		// Cache hit by URL. A disposed entry falls through and is replaced below.
    		img = _images.get(imgUrl);
    		// We don't expect images to be disposed. But in case they have, then we want to just re-create the image in such cases
    		if (img != null && !img.isDisposed()) {
    			return img;
    		}
    		// The new image overwrites any disposed entry under the same URL, so each URL has at
    		// most one live image.
    		img = ImageDescriptor.createFromURL(imgUrl).createImage();
    		_images.put(imgUrl, img);
    		return img;
    }
    
    /**
     * get the image from the icons path in this plugin. An icon caching is automatic. The image should not
     * be disposed by the caller - instead the dispose() method should be called.
     * @param fileName
     * @return Image
     */
    public Image getImage(String fileName) {
    	return getImage(ICON_PATH, fileName);
    }
    
    /**
     * Get an image for the file with the requested size within the plugin. The specified size is used to get the image from
     * the corresponding location in the icon directory. If the path doesn't exist or the image can't be found in that location
     * then it just returns the missing image
     * @param size - an integer describing size of the icon to get
     * @param fileName - the name of the file in the plugin's path to return the image for.
     * @return Image
     */
    public Image getImage(int size, String fileName) {
    	// Example: (TINY, "copy.png") looks in "icons/16x16/copy.png". If that folder or file is
    	// absent, the missing image is returned.
    	return getImage(getSizedIconPath(size), fileName);
    }
    
    /**
     * get the path of the icons for a particular size
     * @param size
     * @return - string conforming to the icons subpath for icons of the requested size
     */
    public String getSizedIconPath(int size) {
    	// Any int is accepted without a check. Example: 48 gives "icons/48x48". A size with no
    	// matching folder leads to the missing image or descriptor.
    	return ICON_PATH + "/" + Integer.toString(size) + "x" + Integer.toString(size);
    }
    
    /**
     * get the image descriptor in the specified path for the specified file.
     * @param pathName - name of the path to get the image descriptor from.
     * @param fileName - name of the file to use in finding the image descriptor
     * @return ImageDescriptor used by SWT/JFace to create an image
     */
    public ImageDescriptor getImageDescriptor(String pathName, String fileName) { 
    	URL imgUrl = getImageURL(pathName, fileName);
		if (imgUrl == null) {
			// The shared missing descriptor, the same one the constructor used to build the
			// missing image.
			return _missingDesc;
		}
		// A new descriptor on every call; nothing here is cached. Images the caller creates from
		// it belong to the caller, not to this cache.
		return ImageDescriptor.createFromURL(imgUrl);
    }
    
    /**
     * get the image descriptor within the icons folder for the specified file.
     * @param fileName
     * @return ImageDescriptor used to create Image Icons for menus
     */
    public ImageDescriptor getImageDescriptor(String fileName) {
    	return getImageDescriptor(ICON_PATH, fileName);
    }
    
    /**
     * Get an image descriptor for the file with the requested size within the plugin. The specified size is used to get the image descriptor from
     * the corresponding location in the icon directory. If the path doesn't exist or the image can't be found in that location
     * then it just returns the missing image descriptor.
     * @param size - an integer describing size of the icon to get
     * @param fileName - the name of the file in the plugin's path to return the image for.
     * @return ImageDescriptor
     */
    public ImageDescriptor getImageDescriptor(int size, String fileName) {
    	// Same folder rule as getImage(int, String), e.g. SMALL gives "icons/24x24".
    	return getImageDescriptor(getSizedIconPath(size), fileName);
    }
    
    /**
     * getImage for both the baseImageName and overlayName, combine them using Eclipse's OverlayIcon class,
     * sized to the base image. Cache the resulting image and return it.
     * @param base_image_name - the name of the base image.
     * @param overlay_name - the name of the overlay to apply to the base image
     * @return Image - a combined Image identical to the base with the overlay items drawn on top.
     */
    public Image getImageWithOverlay(String base_image_name, String overlay_name) {
    	// Order matters: "a|b" and "b|a" are separate entries, because the first name is always
    	// the base.
    	String key = base_image_name + "|" + overlay_name;
    	Image image = _overlayed_images.get(key);
    	// Cached overlay images are returned without a disposal check, unlike getImage().
    	if (image != null) {
    		return image;
    	}
    	Image base, overlay;
    	// Both names are resolved under ICON_PATH. A missing file yields the shared missing image,
    	// so a composite is still built and cached under this key.
    	base = getImage(base_image_name);
    	overlay = getImage(overlay_name);
        // The result takes the base image's size. A 16x16 base gives a 16x16 result, with the
        // overlay drawn on top of the base.
        image = new OverlayIcon(ImageDescriptor.createFromImage(base), ImageDescriptor.createFromImage(overlay), new Point(base.getBounds().width, base.getBounds().height)).createImage();
        // Only the combined image is stored here. The base and overlay stay cached separately in
        // _images under their URLs.
        _overlayed_images.put(key, image);
        return image;
    }
    
    /**
     * dispose the image cache. This should not be called by any clients.
     */
    void dispose() {
    	// Disposes every image held in _images. Null values, which overrideImage can store, are
    	// skipped.
    	for (Image img : _images.values()) {
    		if (img != null) {
    			img.dispose();
    		}
    	}
    	// After clearing, a later getImage() call loads images again from disk.
    	_images.clear();
    	// The shared missing image is disposed as well, so this should be the last use of the
    	// cache.
    	_missing.dispose();
    }

    /**
     * replaces the cached image for the given icon name, disposing the previously cached one
     * @param name
     * @param img
     */
	public void overrideImage(String name, Image img) {
		// Uses the same URL that getImage(name) resolves. The given image therefore replaces what
		// later getImage(name) calls return.
		URL   imgUrl = getImageURL(ICON_PATH, name);
		// The cache takes ownership of img, and dispose() will dispose it along with the others.
		Image previous = _images.put(imgUrl, img);
		if (previous != null) {
			// Anyone still holding the previous image now has a disposed one. getImage() returns
			// the new image, not a fresh copy of the old one.
			previous.dispose();
		}
	}

}
