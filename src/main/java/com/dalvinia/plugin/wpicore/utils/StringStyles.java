/*
 * Builds stylers that layer one change over an optional base styler: the bold default font, a
 * yellow background or a grey foreground. The base styler runs first, so the added attribute
 * overrides any value it set for that same field.
 */
package com.dalvinia.plugin.wpicore.utils;

import com.dalvinia.plugin.wpicore.ColorCache;

import org.eclipse.jface.resource.JFaceResources;
import org.eclipse.jface.viewers.StyledString;
import org.eclipse.swt.graphics.TextStyle;

public class StringStyles
{
	public static StyledString.Styler makeBoldStyler(final StyledString.Styler from)
	{
		return
		new StyledString.Styler() {
			public void applyStyles(TextStyle textStyle) {
				// A null base is allowed, and then only this one attribute is applied.
				if (from != null)
					from.applyStyles(textStyle);
				textStyle.font = JFaceResources.getFontRegistry().getBold("org.eclipse.jface.defaultfont");
			}
		};
	}
	public static StyledString.Styler makeHighlightedStyler(final StyledString.Styler from)
	{
		return new StyledString.Styler() {
			public void applyStyles(TextStyle textStyle) {
				if (from != null)
					from.applyStyles(textStyle);
				textStyle.background = ColorCache.YELLOW;
			}
		};
	}
	public static StyledString.Styler makeGreyedStyler(final StyledString.Styler from)
	{
		return new StyledString.Styler() {
			public void applyStyles(TextStyle textStyle) {
				if (from != null)
					from.applyStyles(textStyle);
				textStyle.foreground = ColorCache.MED_GREY_BG;
			}
		};
	}
}
