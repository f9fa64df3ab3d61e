/*
 * A serializable choice of browser that stores only a kind and an optional configured name, never
 * the Browser itself, and resolves them against BrowserConfigurationManager when needed. The
 * specifications offered for selection name a kind only, with a null name; one built from a
 * Browser also carries its name. Equality and hashing use both fields, so a kind-only
 * specification never equals a named one of the same kind.
 */
package com.dalvinia.realbrowsers.model.browsers;

import com.webperfcenter.browser.Browser;
import com.webperfcenter.browser.BrowserConfigurationManager;
import com.webperfcenter.util.TextFactory;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;
import java.util.Objects;

/** The browser a replay or load test is to use: a kind, and the name of a configured browser. */
public class BrowserSpecification implements Serializable {

	private static final long serialVersionUID = 1L;

	private final Browser.Type _type;
	private final String _browser_name;

	public BrowserSpecification(Browser browser) {
		this(browser.getType(), browser.getName());
	}

	/**
	 * Private; with a null name it describes a kind only.
	 */
	private BrowserSpecification(Browser.Type type, String browser_name) {
		_type = type;
		_browser_name = browser_name;
	}

	/** @return a specification of each kind of browser that replays can use */
	public static List<BrowserSpecification> getAvailableBrowserSpecifications() {
		List<BrowserSpecification> specifications = new ArrayList<BrowserSpecification>();
		// Type NONE is left out.
		for (Browser.Type type : Browser.Type.values())
			if (type != Browser.Type.NONE)
				specifications.add(new BrowserSpecification(type, null));
		return specifications;
	}

	public Browser.Type getType() {
		return _type;
	}

	public String getDescription() {
		// A named specification shows the name itself; otherwise the text comes from the key
		// BrowserSpecification plus the type name.
		return _browser_name != null ? _browser_name : TextFactory.getText("BrowserSpecification." + _type.name());
	}

	/** @return the configured browser of the name, else the first of the kind, or null */
	public Browser findSpecifiedBrowser() {
		BrowserConfigurationManager manager = BrowserConfigurationManager.getInstance();
		if (_browser_name != null) {
			Browser named = manager.getBrowser(_browser_name);
			// A browser of that name but of another kind is passed over, and the search falls back
			// to the kind.
			if (named != null && named.getType() == _type)
				return named;
		}
		// The manager's order decides which browser of the kind wins.
		for (Browser browser : manager.getBrowsers())
			if (browser.getType() == _type)
				return browser;
		return null;
	}

	@Override
	public boolean equals(Object other) {
		return other instanceof BrowserSpecification && ((BrowserSpecification) other)._type == _type
			&& Objects.equals(((BrowserSpecification) other)._browser_name, _browser_name);
	}

	@Override
	public int hashCode() {
		return Objects.hash(_type, _browser_name);
	}

	@Override
	public String toString() {
		return getDescription();
	}
}
