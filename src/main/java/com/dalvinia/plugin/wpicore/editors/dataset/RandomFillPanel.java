/*
 * Provides the editor panel that builds a random data generator from user input: a width, an
 * optional upper width that turns it into a range, an alpha or numeric choice, and an optional
 * prefix and suffix. The constructor pre-fills every widget from the previous generator when that
 * generator is a RandomDataGenerator. Each key release in the width fields and each toggle of the
 * range checkbox runs validateFields and reports the result to the FillMethodPanel base through
 * notifyValidationSucceeded or notifyValidationFailed. getGenerator then turns the widget state
 * into a new RandomDataGenerator.
 */
package com.dalvinia.plugin.wpicore.editors.dataset;

import com.webperfcenter.util.TextFactory;
import com.dalvinia.swt.ValidatedText;
import com.dalvinia.swt.text.CharacterVerifier;
import com.dalvinia.util.generators.DataGenerator;
import com.dalvinia.util.generators.RandomDataGenerator;

import org.eclipse.swt.SWT;
import org.eclipse.swt.events.KeyEvent;
import org.eclipse.swt.events.KeyListener;
import org.eclipse.swt.events.SelectionEvent;
import org.eclipse.swt.events.SelectionListener;
import org.eclipse.swt.layout.GridData;
import org.eclipse.swt.layout.GridLayout;
import org.eclipse.swt.widgets.Button;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Label;
import org.eclipse.swt.widgets.Text;

public class RandomFillPanel extends FillMethodPanel
											implements KeyListener, SelectionListener {
/**
 * Upper bound for both width fields, enforced in validateFields and passed as the argument of the
 * width_max and max_width_max messages.
 */
public static int MAX_WIDTH = 16;
	
	public Button _to_button;
	private Button _alpha;
	/**
	 * _width holds the lower width of a range, or the exact width when the range box is unchecked;
	 * _max_width is read only while _to_button is selected.
	 */
	private ValidatedText _width, _max_width; // @jve:decl-index=0:visual-constraint="56,141"
	private Text _prefix;
	private Text _suffix;
	
	/**
	 * Constructs the panel to get information from the user.
	 *
	 */
	public RandomFillPanel(Composite parent, DataGenerator previous_generator) {
		super(parent, previous_generator);
		
		setLayout(new GridLayout(2, false));
			
		// Stays null when the previous generator is of another kind, so every widget falls back to
		// its default: empty widths, range unchecked, alpha selected, empty prefix and suffix.
		RandomDataGenerator generator = null;
		if(previous_generator instanceof RandomDataGenerator) {
			generator = (RandomDataGenerator)previous_generator;
		}
		
		Label widthLabel = new Label(this, SWT.NONE);
		widthLabel.setText(TextFactory.getText("RandomFillPanel.label.width"));
		widthLabel.setLayoutData(new GridData(GridData.BEGINNING, GridData.CENTER, false, false, 1, 1));
		
		_width = new ValidatedText(this, SWT.BORDER);
		_width.addVerifyListener(CharacterVerifier.POSITIVE_INTEGER_VERIFIER);
		// The key listener runs validation on each key release, so the error shown follows the
		// typing.
		_width.addKeyListener(this);
		_width.setLayoutData(new GridData(GridData.FILL, GridData.CENTER, true, false, 1, 1));
		_width.forceFocus();
		_width.setToolTipText(TextFactory.getText("RandomFillPanel.tooltip.width"));
		if(generator == null) {
			_width.setText("");
		} else {
			_width.setText(Integer.toString(generator._width));
		}
		
		_to_button = new Button(this, SWT.CHECK);
		_to_button.setLayoutData(new GridData(GridData.BEGINNING, GridData.CENTER, false, false, 1, 1));
		_to_button.setText(TextFactory.getText("RandomFillPanel.label.max_width"));
		_to_button.addSelectionListener(this);
		_to_button.setToolTipText(TextFactory.getText("RandomFillPanel.tooltip.to"));
		// The range box is restored as checked only when the previous min and max differ; a
		// generator with 8 and 8 comes back as a single width of 8 with an empty max field.
		if(generator == null) {
			_to_button.setSelection(false);
		} else if(generator._width == generator._max_width) {
			_to_button.setSelection(false);
		} else {
			_to_button.setSelection(true);
		}
		
		_max_width = new ValidatedText(this, SWT.BORDER);
		_max_width.addVerifyListener(CharacterVerifier.POSITIVE_INTEGER_VERIFIER);
		_max_width.addKeyListener(this);
		_max_width.setLayoutData(new GridData(GridData.FILL, GridData.CENTER, true, false, 1, 1));
		_max_width.forceFocus();
		// The max field starts enabled or disabled to match the checkbox; widgetSelected keeps the
		// two in step afterwards.
		_max_width.setEnabled(_to_button.getSelection());
		_max_width.setToolTipText(TextFactory.getText("RandomFillPanel.tooltip.max_width"));
		if(generator == null) {
			_max_width.setText("");
		} else if(generator._width == generator._max_width) {
			_max_width.setText("");
		} else {
			_max_width.setText(Integer.toString(generator._max_width));
		}
			
		Label dataLabel = new Label(this, SWT.NONE);
		dataLabel.setText(TextFactory.getText("RandomFillPanel.label.data"));
		// Spans two rows so the alpha and numeric radio buttons stack beside it in the second
		// column.
		dataLabel.setLayoutData(new GridData(GridData.BEGINNING, GridData.CENTER, false, false, 1, 2));
		dataLabel.setToolTipText(TextFactory.getText("RandomFillPanel.tooltip.data"));
		
		// Alpha
		_alpha = new Button(this, SWT.RADIO);
		_alpha.setText(TextFactory.getText("RandomFillPanel.label.alpha"));
		_alpha.setLayoutData(new GridData(GridData.FILL, GridData.CENTER, true, false, 1, 1));
		_alpha.setToolTipText(TextFactory.getText("RandomFillPanel.tooltip.alpha"));
		// getGenerator reads only _alpha's selection, so any state other than alpha selected
		// yields a non-alpha generator.
		if(generator == null) {
			_alpha.setSelection(true);
		} else {
			_alpha.setSelection(generator._alpha);
		}
		
		//TODO: hook up the data button
		Button numeric = new Button(this, SWT.RADIO);
		numeric.setText(TextFactory.getText("RandomFillPanel.label.numeric"));
		numeric.setLayoutData(new GridData(GridData.FILL, GridData.CENTER, true, false, 1, 1));
		numeric.setSelection(false);
		numeric.setToolTipText(TextFactory.getText("RandomFillPanel.tooltip.numeric"));
		
		//Prefix label and field
		Label prefix_label = new Label(this, SWT.NONE);
		prefix_label.setText(TextFactory.getText("Prefix"));
		prefix_label.setLayoutData(new GridData(GridData.BEGINNING, GridData.CENTER, false, false, 1, 1));
		
		_prefix = new Text(this, SWT.BORDER);
		_prefix.setLayoutData(new GridData(GridData.FILL, GridData.CENTER, true, false, 1, 1));
		_prefix.setToolTipText(TextFactory.getText("RandomFillPanel.tooltip.prefix"));
		
		// A null prefix or suffix on the previous generator leaves the field empty, which
		// getGenerator turns back into null.
		if(null != generator && null != generator._prefix) {
			_prefix.setText(generator._prefix);
		}
		
		//Suffix label and field
		Label suffix_label = new Label(this, SWT.NONE);
		suffix_label.setText(TextFactory.getText("Suffix"));
		suffix_label.setLayoutData(new GridData(GridData.BEGINNING, GridData.CENTER, false, false, 1, 1));
		
		_suffix = new Text(this, SWT.BORDER);
		_suffix.setLayoutData(new GridData(GridData.FILL, GridData.CENTER, true, false, 1, 1));
		_suffix.setToolTipText(TextFactory.getText("RandomFillPanel.tooltip.suffix"));
	
		if(null != generator && null != generator._suffix) {
			_suffix.setText(generator._suffix);
		}
	}
	
	/* FillMethodPanel Interface. */
	/**
	 * Retrieves the generator that corresponds to the selected options.
	 * @return the data generator.
	 */
	public DataGenerator getGenerator() {
		// Empty prefix and suffix are passed on as null rather than as empty strings.
		String prefix = _prefix.getText();
		if(prefix.length() < 1) {
			prefix = null;
		}
		
		String suffix = _suffix.getText();
		if(suffix.length() < 1) {
			suffix = null;
		}
			
		// With the range box unchecked the width goes in as both min and max, e.g. width 5 gives
		// (5, 5), which the constructor later reads back as an unchecked box. The text is parsed
		// directly, so this expects the fields to have passed validate first.
		if(_to_button.getSelection()) {
			return new RandomDataGenerator(_alpha.getSelection(),
				new Integer(_width.getText()), new Integer(_max_width.getText()), prefix, suffix);
		} else {
			return new RandomDataGenerator(_alpha.getSelection(),
				new Integer(_width.getText()), new Integer(_width.getText()), prefix, suffix);
		}
	}
	
	/**
	 * Validate current input and return an error message or null.
	 */
	public String validate() {
		return validateFields();
	}
	
	/* KeyListener interface. */
	public void keyPressed(KeyEvent e) { };
	
	public void keyReleased(KeyEvent e) {
		validateAndNotify();
	}
	
	/**
	 * Shared by key releases and checkbox toggles so both report validation the same way.
	 */
	private void validateAndNotify() {
		String error = validateFields();
		
		if(error == null) {
			notifyValidationSucceeded();
		} else {
			notifyValidationFailed(error);
		}
	}
	
	/**
	 * Retrieve a error message corresponding to bad input.
	 * @return the error message or null if everything ok.
	 */
	private String validateFields() {
		int min_width, max_width;
		String txt = _width.getText().trim();
		if(txt.length() <= 0) {
			return TextFactory.getText("RandomFillPanel.message.enter_width");
		}
			
		min_width = new Integer(txt).intValue();
		if(min_width < 1) {
			return TextFactory.getText("RandomFillPanel.message.width_min");
		}
		if((min_width > MAX_WIDTH) || (min_width < 1)) {
			return TextFactory.getText("RandomFillPanel.message.width_max", new Object[] {Integer.valueOf(MAX_WIDTH)});
		}
		
		// Validate the max width field only when a range is requested
		if(!_to_button.getSelection()) {
			return null;
		}
		
		txt = _max_width.getText().trim();
		if(txt.length() <= 0) {
			return TextFactory.getText("RandomFillPanel.message.enter_max_width");
		}
		
		max_width = new Integer(txt).intValue();
		if(max_width < 1) {
			return TextFactory.getText("RandomFillPanel.message.max_width_min");
		}
		if((max_width > MAX_WIDTH) || (max_width < 1)) {
			return TextFactory.getText("RandomFillPanel.message.max_width_max", new Object[]{Integer.valueOf(MAX_WIDTH)});
		}
		
		// Equal values are rejected because an equal min and max is already how a single width is
		// stored.
		if(max_width <= min_width) {
			return TextFactory.getText("RandomFillPanel.message.max_greater");
		}
		
		return null;
	}
	
	
	/* SelectionListener Interface. */
	/**
	 * Unused.
	 */
	public void widgetDefaultSelected(SelectionEvent e) { }
	
	/**
	 * Called when the checkbox is presed.
	 */
	public void widgetSelected(SelectionEvent e) {
		// Enables or disables the max field before validating, so unchecking the box with an empty
		// max field can turn an error into success.
		_max_width.setEnabled(_to_button.getSelection());
		validateAndNotify();
	}
}
