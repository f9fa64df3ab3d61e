/*
 * Label that shows the recommended engine count inside a localized message and rewrites itself
 * whenever the recommendation fires. The constructor fills in the text once, then registers the
 * label with the recommendation until the label is disposed.
 */
package com.dalvinia.plugin.wpicore.widgets.engineassignment;

import com.webperfcenter.util.TextFactory;
import com.dalvinia.swt.SwtUtils;
import com.dalvinia.util.StringUtils;

import java.text.MessageFormat;

import org.eclipse.swt.SWT;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Label;

class EngineRecommendationLabel 
implements EngineSelectionListener 
{
	
	public EngineRecommendationLabel(Composite parent, EngineCountRecommendation rec) {
		_recommendation = rec;
		_formatter = new MessageFormat(TextFactory.getText("BandwidthWizard.LoadConfigurationSetupPage.engineRecommendation"));
		_control = new Label(parent, SWT.NONE);
		// The text is filled in before registering, so the label shows the current value even if
		// no change ever fires.
		engineSelectionChanged();
		SwtUtils.registerListenerUntilDisposed(_control, rec, this);
	}

	@Override
	public void engineSelectionChanged() {
		String message = _formatter.format(new Object[] { _recommendation.getRecommendedLoadEngines(), });
		// The formatted message is escaped for the SWT widget before it is set as the label text.
		_control.setText(StringUtils.escapeStringForSwtWidget(message));
	}
	
	public Label getControl() {
		return _control;
	}

	private final Label _control;
	private final MessageFormat _formatter;
	private final EngineCountRecommendation _recommendation;

}
