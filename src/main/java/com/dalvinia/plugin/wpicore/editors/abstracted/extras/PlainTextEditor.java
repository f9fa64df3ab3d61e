/*
 * Wraps an SWT Text field as a String editor that shows a grey placeholder while its value is
 * blank and the field is unfocused. A flag records whether the field holds the placeholder. Focus
 * changes and setValue switch between the placeholder and real text. User edits are reported as
 * modifications that replace the whole value, and only while real text is shown.
 */
package com.dalvinia.plugin.wpicore.editors.abstracted.extras;

import com.dalvinia.plugin.wpicore.ColorCache;
import com.dalvinia.plugin.wpicore.editors.abstracted.Editor;
import com.dalvinia.util.modification_listeners.ChangeListener;
import com.dalvinia.util.modification_listeners.Modification;

import java.util.Map;

import org.eclipse.swt.SWT;
import org.eclipse.swt.events.FocusEvent;
import org.eclipse.swt.events.FocusListener;
import org.eclipse.swt.events.ModifyEvent;
import org.eclipse.swt.events.ModifyListener;
import org.eclipse.swt.graphics.Point;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Control;
import org.eclipse.swt.widgets.Text;

public class PlainTextEditor implements Editor<String> {

	public static PlainTextEditor singleLineEditor(Composite parent, String empty_description, ChangeListener<Modification<String>> listener) {
		// The preferred width is rounded down to a multiple of 16, then 32 is added and the result
		// capped at 500. A natural width of 130 gives 128+32=160; 490 gives 480+32=512, which is
		// capped to 500.
		Text text = new Text(parent, SWT.SINGLE|SWT.BORDER) {
			@Override public Point computeSize(int whint, int hhint, boolean changed) {
				final int ROUNDOFF_PIXELS = 16;
				final int MAX_WIDTH = 500;
				Point result = super.computeSize(whint, hhint, changed);
				result.x -= (result.x % ROUNDOFF_PIXELS);
				result.x += ROUNDOFF_PIXELS*2;
				result.x = Math.min(result.x, MAX_WIDTH);
				return result;
			}
			// The empty override lets SWT accept this subclass of Text, which it otherwise
			// rejects.
			@Override protected void checkSubclass() { }
		};
		return new PlainTextEditor(text, empty_description, listener);
	}

	public static PlainTextEditor multipleLineEditor(Composite parent, ChangeListener<Modification<String>> listener) {
		Text text = new Text(parent, SWT.MULTI|SWT.V_SCROLL|SWT.BORDER);
		// The multi-line editor has an empty placeholder.
		return new PlainTextEditor(text, "", listener);
	}

	public PlainTextEditor(Text txt, String empty_description, final ChangeListener<Modification<String>> listener) {
		_text = txt;
		_value_is_empty = true;
		_empty_value = empty_description;
		// Starts in placeholder state; the modify listener is added only afterwards, so this text
		// is never reported.
		_text.setText(_empty_value);
		_text.addModifyListener(new ModifyListener() {
			@Override public void modifyText(ModifyEvent event) {
				// Changes made while the placeholder is shown are not reported, so the placeholder
				// never becomes the value.
				if (_value_is_empty) {
					return;
				}
				// The text is captured now, so the modification returns this snapshot whatever old
				// value it is applied to.
				final String value = _text.getText();
				listener.changed(new Modification<String>() {
					@Override public String modify(String old_value) {
						return value;
					}					
				});
			}			
		});
		_text.addFocusListener(new FocusListener() {
			@Override public void focusLost(FocusEvent event) {
				// Leaving a field that holds only whitespace restores the placeholder, and the
				// blank text is not reported.
				displayAsEmpty(isEmpty(_text.getText()));
			}
			@Override public void focusGained(FocusEvent event) {
				// Gaining focus clears the placeholder so the user types into an empty field; real
				// text is left alone.
				displayAsEmpty(false);
			}
		});
	}
	private void displayAsEmpty(boolean empty) {
		if (empty) {
			// The flag is set before setText so the modify listener ignores the placeholder being
			// written.
			_value_is_empty = true;
			_text.setForeground(ColorCache.MED_GREY_BG);
			_text.setText(_empty_value);
		} else if(_value_is_empty) {
			// The field is cleared while the flag is still true, so the empty string is not
			// reported; the flag drops only afterwards.
			_text.setText("");
			_text.setForeground(ColorCache.BLACK);
			_value_is_empty = false;
		}
	}

	private static boolean isEmpty(String s) {
		// Null and whitespace-only strings both count as empty.
		if (s == null || "".equals(s.trim())) {
			return true;
		}
		return false;
	}
	@Override public void setValue(String t) {
		// The placeholder is shown only when the field lacks focus and the new value is blank; a
		// focused field stays editable.
		displayAsEmpty(!_text.isFocusControl() && isEmpty(t));
		// A blank value changes nothing beyond the placeholder switch, so a focused field keeps
		// its current text.
		if (isEmpty(t)) {
			return;
		}
		// Identical text is not rewritten, which avoids a modify event that would report the same
		// value again.
		if (!t.equals(_text.getText())) {
			_text.setText(t);
		}
	}

	@Override public void hint(Map<String, Object> hints) { }
	@Override public Control getControl() { return _text; }

	private Text _text;
	private boolean _value_is_empty = true;
	private final String _empty_value;
}
