/*
 * Opens an image dialog with the screenshot attached to a step display's browser error, or an
 * information message when that error has no screenshot.
 */
package com.dalvinia.plugin.wpicore.editors.browsertestcase.actions;

import com.webperfcenter.util.Debug;
import com.webperfcenter.util.TextFactory;
import com.dalvinia.plugin.wpicore.editors.browsertestcase.StepDisplay;
import com.dalvinia.plugin.wpicore.errors.ImageViewerDialog;
import com.dalvinia.realbrowsers.model.exceptions.BrowserStepError;
import com.dalvinia.swt.WPImageCache;

import org.eclipse.jface.action.Action;
import org.eclipse.jface.dialogs.MessageDialog;
import org.eclipse.jface.resource.ImageDescriptor;

public class ShowStepErrorScreenshotAction extends Action {
	StepDisplay _display;
	
	public ShowStepErrorScreenshotAction(StepDisplay display) {
		_display = display;
	}
	
	/**
	 * Always enabled; run checks whether the error is valid.
	 */
	@Override
	public boolean isEnabled() {
		return true;
	}
	
	@Override
	public String getText() {
		return TextFactory.getText("ShowStepErrorScreenshotAction.tip");
	}
	
	@Override
	public ImageDescriptor getImageDescriptor() {
		return WPImageCache.getInstance().getImageDescriptor("picture.gif");
	}
	
	@Override
	public void run() {
		Object error = _display.getError();
		
		// A missing error, or one of another type, is logged and nothing is shown to the user.
		if (error == null) {
			Debug.log.out("ShowStepErrorScreenshotAction.run() - Should not have have been invoked on a StepDisplay without an error!");
			return;
		}
		else if (!(error instanceof BrowserStepError)) {
			Debug.log.out("ShowStepErrorScreenshotAction.run() - Should not have have been invoked on a "+error.getClass().getSimpleName());
			return;
		}
		else if (((BrowserStepError) error).getScreenshot() == null) {
			// A browser step error without a screenshot informs the user instead of opening an
			// empty viewer.
			MessageDialog.openInformation(_display.getControl().getShell(), TextFactory.getText("ShowStepErrorScreenshotAction.no_screenshot.title"), TextFactory.getText("ShowStepErrorScreenshotAction.no_screenshot.message"));
			
			return;
		}
		
		// The dialog is parented on the shell of the display's control.
		ImageViewerDialog dialog = new ImageViewerDialog(_display.getControl().getShell(), ((BrowserStepError) error).getScreenshot());
		dialog.open();
	}
}
