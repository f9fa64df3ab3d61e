/*
 * Defines a tree column that compares cookie counts per test-case element, for either sent or
 * received cookies. The facade supplies each cell value as a ValueComparison, which the delta
 * formatter renders. The label provider adds a tooltip listing each cookie, and turns the text
 * blue when the facade reports differing cookie names. Instances come from the static factories,
 * which pair a CookieType with its localized heading and property key.
 */
package com.dalvinia.plugin.wpicore.editors.testcase.cookies;

import com.webperfcenter.util.TextFactory;
import com.dalvinia.plugin.wpicore.editors.testcase.AbstractSummaryOnCollapseTreePathColumn;
import com.dalvinia.plugin.wpicore.editors.testcase.ComparisonFormatter;
import com.dalvinia.plugin.wpicore.editors.testcase.TestcaseElementFacade;
import com.dalvinia.plugin.wpicore.editors.testcase.ValueComparison;
import com.dalvinia.util.StringUtils;

import java.util.Collection;

import org.eclipse.jface.viewers.CellLabelProvider;
import org.eclipse.jface.viewers.ColumnViewer;
import org.eclipse.jface.viewers.ColumnWeightData;
import org.eclipse.jface.viewers.TreePath;
import org.eclipse.swt.SWT;
import org.eclipse.swt.graphics.Color;
import org.eclipse.ui.PlatformUI;

public class CookiesColumn extends AbstractSummaryOnCollapseTreePathColumn<ValueComparison> {

	final CookieType _cookietype;
	final TestcaseElementFacade _te_facade;

	public static final String PROPERTY_COOKIES_SENT = "Cookies-Sent"; //$NON-NLS-1$
	public static final String PROPERTY_COOKIES_RECEIVED = "Cookies-Received"; //$NON-NLS-1$

	protected class CookieLabelProvider extends SpecificElementLabelProvider {

		protected CookieLabelProvider() {
			super();
		}

		/**
		 * Joins the element's cookies one per line, with no trailing newline; a cookie with a null
		 * value shows only its name. Names and values are escaped for an SWT widget. With no
		 * cookies it returns null, so no tooltip is shown.
		 */
		@Override
		public String getToolTipText(Object element) {
			final Collection<DisplayableCookie> cookies = TestcaseElementFacade.getCookies(_cookietype, element);
			if (cookies == null || cookies.isEmpty())
				return null;
			final StringBuilder buf = new StringBuilder();
			boolean isfirst = true;
			for (final DisplayableCookie cookie : cookies) {
				if (isfirst)
					isfirst = false;
				else
					buf.append('\n');
				buf.append(StringUtils.escapeStringForSwtWidget(cookie.getName()));
				final String value = cookie.getValue();
				if (value != null) {
					buf.append('=');
					buf.append(StringUtils.escapeStringForSwtWidget(value));
				}
			}
			return buf.toString();
		}

		@Override
		protected Color getForegroundColor(Object element, ValueComparison property) {
			// The colour depends only on whether the facade finds different cookie names for this
			// element under its parent path, not on the count.
			if (_te_facade.hasDifferentCookieNames(_cookietype, getCurrentElementPath().getParentPath(), element)) {
				return PlatformUI.getWorkbench().getDisplay().getSystemColor(SWT.COLOR_BLUE);
			}
			return null;
		}
	}

	CookiesColumn(CookieType type, String heading, String property, TestcaseElementFacade tefacade) {
		super(heading, ValueComparison.class, property);
		_cookietype = type;
		_te_facade = tefacade;
		// Weight 1 with a 60-pixel minimum; the inherited fields make the counts right-aligned and
		// let the column grow to its packed width.
		_layout_data = new ColumnWeightData(1, 60);
		_auto_expand_to_packed_width = true;
		_style = SWT.RIGHT;
	}

	public static CookiesColumn createCookiesSentColumn(TestcaseElementFacade tef) {
		return new CookiesColumn(CookieType.SENT_COOKIES, TextFactory.getText("Cookies_Sent"), PROPERTY_COOKIES_SENT, tef);
	}

	public static CookiesColumn createCookiesReceivedColumn(TestcaseElementFacade tef) {
		return new CookiesColumn(CookieType.RECEIVED_COOKIES, TextFactory.getText("Cookies_Received"), PROPERTY_COOKIES_RECEIVED, tef);
	}

	@Override
	protected ValueComparison getProperty(Object element) {
		// Without a tree path, the facade is asked with a null parent path.
		return getProperty(null, element);
	}

	@Override
	protected ValueComparison getProperty(TreePath parentpath, Object element) {
		return _te_facade.getCookieCount(_cookietype, parentpath, element);
	}
	
	@Override
	protected String getStringValue(ValueComparison comparison) {
		// A missing comparison shows as an empty cell.
		if (comparison == null)
			return ""; //$NON-NLS-1$
		return ComparisonFormatter.DELTA_FORMATTER.format(comparison);
	}

	@Override
	protected CellLabelProvider getLabelProvider(ColumnViewer viewer) {
		return new CookieLabelProvider();
	}
}
