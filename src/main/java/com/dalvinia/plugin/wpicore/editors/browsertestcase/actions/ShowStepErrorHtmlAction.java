/*
 * Opens a dialog that shows the HTML recorded with a step display's browser error, with the
 * replay's text appended when a replay is present.
 */
package com.dalvinia.plugin.wpicore.editors.browsertestcase.actions;

import com.webperfcenter.util.Debug;
import com.webperfcenter.util.TextFactory;
import com.dalvinia.plugin.wpicore.editors.browsertestcase.StepDisplay;
import com.dalvinia.plugin.wpicore.errors.HtmlViewerDialog;
import com.dalvinia.realbrowsers.model.exceptions.BrowserStepError;
import com.dalvinia.swt.WPImageCache;

import org.eclipse.jface.action.Action;
import org.eclipse.jface.resource.ImageDescriptor;

public class ShowStepErrorHtmlAction extends Action {
	StepDisplay _display;
	
	public ShowStepErrorHtmlAction(StepDisplay display) {
		_display = display;
	}
	
	/**
	 * Always enabled; run itself checks that the display holds a browser step error.
	 */
	@Override
	public boolean isEnabled() {
		return true;
	}
	
	@Override
	public String getText() {
		return TextFactory.getText("ShowStepErrorHtmlAction.tip");
	}
	
	@Override
	public ImageDescriptor getImageDescriptor() {
		return WPImageCache.getInstance().getImageDescriptor("html.png");
	}
	
	@Override
	public void run() {
		Object error = _display.getError();
		
		// A null error, or one of another type, is only logged and no dialog is opened.
		if (error == null) {
			Debug.log.out("ShowStepErrorHtmlAction.run() - Should have have been invoked on a StepDisplay without an error???");
			return;
		}
		else if (!(error instanceof BrowserStepError)) {
			Debug.log.out("ShowStepErrorHtmlAction.run() - Should have have been invoked on a "+error.getClass().getSimpleName());
			return;
		}
		
		// The replay's toString output is concatenated directly after the HTML, with no separator.
		if (((BrowserStepError) error).getReplay() != null) {
			new HtmlViewerDialog(_display.getControl().getShell(), ((BrowserStepError) error).getHTML()+((BrowserStepError) error).getReplay().toString()).open();
		}
		else {
			new HtmlViewerDialog(_display.getControl().getShell(), ((BrowserStepError) error).getHTML()).open();
		}
	}
}
