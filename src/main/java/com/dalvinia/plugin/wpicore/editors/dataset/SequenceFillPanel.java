/*
 * Builds a two-column form for a sequential fill: start, end and increment number fields, a fill
 * checkbox, and optional prefix and suffix text. The constructor seeds every field from the passed
 * generator when it is a SequentialDataGenerator, and otherwise from defaults based on the row
 * count. Key releases in the three number fields and the selection callback both run
 * validateFields, and its message or null is reported through the inherited notify methods.
 * getGenerator later reads the same widgets into a new SequentialDataGenerator, so it relies on
 * those fields parsing as longs.
 */
package com.dalvinia.plugin.wpicore.editors.dataset;

import com.webperfcenter.util.TextFactory;
import com.dalvinia.swt.ValidatedText;
import com.dalvinia.swt.text.CharacterVerifier;
import com.dalvinia.util.generators.DataGenerator;
import com.dalvinia.util.generators.SequentialDataGenerator;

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

/**
 * Panel providing sequential fill options via start, end, and increment
 * values
 * 
 **/
public class SequenceFillPanel extends FillMethodPanel implements KeyListener, SelectionListener
{
   /**
    * The three number fields only accept what the positive-integer verifier lets through, and
    * validateFields also checks that they parse as longs.
    */
   private ValidatedText _start;
   private ValidatedText _end;
   private ValidatedText _increment;
   private Button        _fill_button;
   private Text          _prefix;
   private Text          _suffix;

    /**
     * Constructor, parent is parent Composite, and quantity is the number of
     * rows to fill
     * 
     **/
   public SequenceFillPanel(Composite parent, int quantity, DataGenerator generator)
   {
      super(parent, generator);
      setLayout(new GridLayout(2, false));

      // Stays null when the generator is of another kind or null, and each later default checks it
      // before reading generator fields.
      SequentialDataGenerator seq_gen = null;
      if (generator instanceof SequentialDataGenerator)
         seq_gen = (SequentialDataGenerator)generator;

      Label start_label = new Label(this, SWT.NONE);
      start_label.setText(TextFactory.getText("SequenceFillPanel.label.start"));
      start_label.setLayoutData(new GridData(GridData.BEGINNING, GridData.CENTER, false, false, 1, 1));

      _start = new ValidatedText(this, SWT.BORDER);
      _start.addVerifyListener(CharacterVerifier.POSITIVE_INTEGER_VERIFIER);
      _start.addKeyListener(this);
      _start.setLayoutData(new GridData(GridData.FILL, GridData.CENTER, true, false, 1, 1));
      _start.forceFocus();
      _start.setToolTipText(TextFactory.getText("SequenceFillPanel.tooltip.start"));

      // Start defaults to 0 unless a sequential generator supplies its own start value.
      long internal_start = 0;
      if (seq_gen != null)
         internal_start = seq_gen._l_start;
      _start.setText(Long.toString(internal_start));

      Label end_label = new Label(this, SWT.NONE);
      end_label.setText(TextFactory.getText("SequenceFillPanel.label.end"));
      end_label.setLayoutData(new GridData(GridData.BEGINNING, GridData.CENTER, false, false, 1, 1));

      _end = new ValidatedText(this, SWT.BORDER);
      _end.addVerifyListener(CharacterVerifier.POSITIVE_INTEGER_VERIFIER);
      _end.addKeyListener(this);
      _end.setLayoutData(new GridData(GridData.FILL, GridData.CENTER, true, false, 1, 1));
      _end.forceFocus();
      // End is chosen so that a step of 1 covers exactly quantity rows: start 0 and quantity 10
      // give 9. With quantity 1 the end equals the start, which validateFields reports as start
      // and end being the same.
      _end.setText(Long.toString(internal_start + quantity - 1));
      _end.setToolTipText(TextFactory.getText("SequenceFillPanel.tooltip.end"));

      Label increment_label = new Label(this, SWT.NONE);
      increment_label.setText(TextFactory.getText("SequenceFillPanel.label.increment"));
      increment_label.setLayoutData(new GridData(GridData.BEGINNING, GridData.CENTER, false, false, 1, 1));

      _increment = new ValidatedText(this, SWT.BORDER);
      _increment.addVerifyListener(CharacterVerifier.POSITIVE_INTEGER_VERIFIER);
      _increment.addKeyListener(this);
      _increment.setLayoutData(new GridData(GridData.FILL, GridData.CENTER, true, false, 1, 1));
      _increment.forceFocus();
      _increment.setToolTipText(TextFactory.getText("SequenceFillPanel.tooltip.increment"));
      // Without a sequential generator the increment defaults to 1.
      if(seq_gen == null)
         _increment.setText("1");
      else
         _increment.setText(Long.toString(seq_gen._l_increment));

      _fill_button = new Button(this, SWT.CHECK);
      // The checkbox spans both grid columns, so it sits alone on its row.
      _fill_button.setLayoutData(new GridData(GridData.BEGINNING, GridData.CENTER, false, false, 2, 1));
      _fill_button.setText(TextFactory.getText("SequenceFillPanel.label.fill"));
      if( seq_gen != null )
         _fill_button.setSelection(seq_gen._fill);

      Label prefix_label = new Label(this, SWT.NONE);
      prefix_label.setText(TextFactory.getText("Prefix"));
      prefix_label.setLayoutData(new GridData(GridData.BEGINNING, GridData.CENTER, false, false, 1, 1));
      _prefix = new Text(this, SWT.BORDER);
      _prefix.setLayoutData(new GridData(GridData.FILL, GridData.CENTER, true, false, 1, 1));
      _prefix.setToolTipText(TextFactory.getText("SequenceFillPanel.tooltip.prefix"));
      // A null prefix from the generator leaves the field empty; the suffix below is handled the
      // same way.
      if (seq_gen != null && seq_gen._prefix != null)
         _prefix.setText(seq_gen._prefix);

      Label suffix_label = new Label(this, SWT.NONE);
      suffix_label.setText(TextFactory.getText("Suffix"));
      suffix_label.setLayoutData(new GridData(GridData.BEGINNING, GridData.CENTER, false, false, 1, 1));
      _suffix = new Text(this, SWT.BORDER);
      _suffix.setLayoutData(new GridData(GridData.FILL, GridData.CENTER, true, false, 1, 1));
      _suffix.setToolTipText(TextFactory.getText("SequenceFillPanel.tooltip.suffix"));
      if (seq_gen != null && seq_gen._suffix != null)
         _suffix.setText(seq_gen._suffix);
   }

   @Override
   public DataGenerator getGenerator()
   {
      String prefix = _prefix.getText();
      // An empty prefix is passed to the generator as null instead of an empty string, and so is
      // an empty suffix.
      if (prefix.length() < 1)
         prefix = null;
      String suffix = _suffix.getText();
      if (suffix.length() < 1)
         suffix = null;
      // Long.parseLong throws NumberFormatException if any number field does not parse, so this
      // should only be called after validate has returned null.
      return new SequentialDataGenerator(_fill_button.getSelection(),
                                         Long.parseLong(_start.getText()),
                                         Long.parseLong(_end.getText()),
                                         Long.parseLong(_increment.getText()),
                                         prefix, suffix);
   }

   @Override
   public String validate()
   {
      // Returns null when every check passes, otherwise a localized message; unlike a key release
      // it notifies no listeners.
      return validateFields();
   }

    /**
     * Not used, only key released triggers validation.....
     * 
     **/
   public void keyPressed(KeyEvent e)
   {
   }

   public void keyReleased(KeyEvent e)
   {
      // Validation runs on release, when the field text already includes the typed character.
      validateAndNotify();
   }

   private void validateAndNotify()
   {
      // A null result means success; anything else is passed on as the failure message.
      String result = validateFields();
      if (result == null)
         notifyValidationSucceeded();
      else
         notifyValidationFailed(result);
   }

   /**
    * Runs the checks in a fixed order and returns the first failure: start parse, end parse, start
    * equal to end, increment parse, then zero increment. For example, start "3" and end "3" stop
    * at the equality check before the increment is read.
    */
   private String validateFields()
   {
      long start_value, end_value, increment_value;
      String result = null;
      try
      {
         start_value = Long.parseLong(_start.getText());
      }
      catch (NumberFormatException e)
      {
         result = TextFactory.getText("SequenceFillPanel.message.start");
         return result;
      }
      try
      {
         end_value = Long.parseLong(_end.getText());
      }
      catch (NumberFormatException e)
      {
         result = TextFactory.getText("SequenceFillPanel.message.end");
         return result;
      }
      // Only equality is rejected here; an end below the start passes this check.
      if (start_value == end_value)
      {
         result = TextFactory.getText("SequenceFillPanel.message.start_end_same");
         return result;
      }
      try
      {
         increment_value = Long.parseLong(_increment.getText());
      }
      catch (NumberFormatException e)
      {
         result = TextFactory.getText("SequenceFillPanel.message.end");
         return result;
      }
      if (increment_value == 0)
      {
         result = TextFactory.getText("SequenceFillPanel.message.increment_zero");
         return result;
      }

      return result;
   }

   /**
    * Not used
    * 
    **/
   @Override
   public void widgetDefaultSelected(SelectionEvent e)
   {
   }

   /**
    * From SelectionListener, used for the Fill checkbox being checked or
    * unchecked
    * 
    **/
   @Override
   public void widgetSelected(SelectionEvent e)
   {
      // Runs the same validation and notification as a key release.
      validateAndNotify();
   }
}
