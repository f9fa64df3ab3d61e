/*
 * Replaces the single check button with two radio buttons in the option's group, automatic and
 * guided. Only the guided button is the run selection, so choosing guided makes isRunSelected true
 * and choosing automatic makes it false. On restore, the automatic button is set to the opposite
 * of the guided one. Optional images, set before the control exists, add an icon column beside the
 * buttons.
 */
package com.dalvinia.plugin.wpicore.wizards.composite;

import com.webperfcenter.util.TextFactory;
import com.dalvinia.swt.WPImageCache;

import org.eclipse.swt.SWT;
import org.eclipse.swt.layout.GridData;
import org.eclipse.swt.layout.GridLayout;
import org.eclipse.swt.widgets.Button;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Control;
import org.eclipse.swt.widgets.Group;
import org.eclipse.swt.widgets.Label;
import org.eclipse.swt.widgets.Listener;

/*
 * The GuidedAndAutomaticOption class provides basic functionality for a
 * common type of wizard option.  This option has two choices: running the
 * underlying wizard automatically, or guided.
 * When the user clicks the guided option, the run option is set
 * to true.  If the user clicks automatic, it's set to false.
 */
public class GuidedAndAutomaticOption extends BaseWizardOption {
	public GuidedAndAutomaticOption(final SubWizard wizard,
					final String groupname,
					final ProRequirementSynchronizer2 requires_pro,
					final ProRequirementSynchronizer2.Key key)
	{
		super(wizard, groupname, requires_pro, key);
	}

	protected void fillGroup(final Group group) {
		// With images, a two-column grid puts an icon beside each button; without them, the
		// inherited vertical FillLayout stays.
		final boolean overridelayout = (_images != null);
		if(overridelayout) {
			final GridLayout layout = new GridLayout(2, false);
			group.setLayout(layout);
		}
		
		//////////////////////////
		// Automatic option
		//////////////////////////
		_automatic_selection = createButtonLine(group, 0);
		_automatic_selection.setText(TextFactory.getText(_group_name + "option_automatic"));
		// The automatic button gets only the listeners; the tooltip, default state and pro
		// connection go to the guided button below, which counts as the run selection.
		attachListeners(_automatic_selection);
		
		//////////////////////////
		// Guided option
		//////////////////////////
		_run_selection = createButtonLine(group, 1);
		doThingsToRunSelection(TextFactory.getText(_group_name + "option_guided"));

		//////////////////////////
		// Finally, restore the default...which refers to _run_selection
		//////////////////////////
		restoreDefaultSelection();
	}
	
	private Control createImageControl(final Composite parent, final String image) {
		final Label lbl = new Label(parent, SWT.NONE);
		lbl.setImage(WPImageCache.getInstance().getImage(image));
		lbl.setLayoutData(new GridData(SWT.CENTER, SWT.CENTER, false, false));
		return lbl;
	}
	
	private Button createButtonLine(final Composite parent, final int row)
	{
		// Radio buttons sharing a parent are mutually exclusive in SWT, so selecting one clears
		// the other.
		final Button button = new Button(parent, SWT.RADIO);
		if(_images != null) {
			final String image = _images[row];
			final GridData btn_layout_data = new GridData(SWT.FILL, SWT.CENTER, false, false);
			// A row without an image has its span raised from 1 to 2, so the button covers both
			// columns and the grid stays aligned. With an image, the label takes the first column
			// before the button.
			if(image != null) {
				createImageControl(parent, image);
			} else
				btn_layout_data.horizontalSpan += 1;
			button.setLayoutData(btn_layout_data);
		}
		return button;
	}
	
	public void restoreDefaultSelection() {
		super.restoreDefaultSelection();
		// Must run after fillGroup has created both buttons. It sets automatic to the opposite of
		// guided, e.g. a default of false selects automatic.
		_automatic_selection.setSelection(!isRunSelected());
	}
	
	public void addSelectionListener(final Listener listener) {
		super.addSelectionListener(listener);
		// Before fillGroup runs, the listener is only stored, and attachListeners picks it up when
		// the automatic button is made.
		if(_automatic_selection != null)
			_automatic_selection.addListener(SWT.Selection, listener);
	}
	
	@Deprecated
	public void setButtonImages(final String auto, final String guided) {
		// Images only affect layout when the controls are created, so this throws once a group or
		// button exists.
		if(getControl() != null)
			throw new IllegalStateException("control already initialized");
		_images = new String[] { auto, guided };
	}

	private Button _automatic_selection;
	
	@Deprecated
	private String[] _images = null;
}
