/*
 * Modal dialog that fills one dataset field with generated values. The method combo swaps one of
 * three panels into a StackLayout. Each panel builds a DataGenerator and reports its validity
 * through ValidationListener callbacks, which, together with the quantity check, enable or disable
 * Generate. Generate cancels any earlier run and submits a new one to a single-thread executor;
 * the result reaches _values, the virtual table and the OK button on the UI thread. OK writes the
 * values and the generator back to the dataset only when a run produced values.
 */
package com.dalvinia.plugin.wpicore.editors.dataset;

import com.webperfcenter.param.DataSet;
import com.webperfcenter.util.TextFactory;
import com.dalvinia.plugin.wpicore.ColorCache;
import com.dalvinia.swt.BorderLayout;
import com.dalvinia.swt.ValidatedText;
import com.dalvinia.swt.WPModalDialog;
import com.dalvinia.swt.text.CharacterVerifier;
import com.dalvinia.util.ValidationListener;
import com.dalvinia.util.generators.DataGenerator;
import com.dalvinia.util.generators.ListDataGenerator;
import com.dalvinia.util.generators.RandomDataGenerator;
import com.dalvinia.util.generators.SequentialDataGenerator;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.concurrent.Callable;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.Future;
import java.util.concurrent.atomic.AtomicBoolean;

import org.eclipse.jface.dialogs.IDialogConstants;
import org.eclipse.swt.SWT;
import org.eclipse.swt.custom.StackLayout;
import org.eclipse.swt.events.KeyEvent;
import org.eclipse.swt.events.KeyListener;
import org.eclipse.swt.events.SelectionEvent;
import org.eclipse.swt.events.SelectionListener;
import org.eclipse.swt.layout.GridData;
import org.eclipse.swt.layout.GridLayout;
import org.eclipse.swt.widgets.Button;
import org.eclipse.swt.widgets.Combo;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Control;
import org.eclipse.swt.widgets.Event;
import org.eclipse.swt.widgets.Label;
import org.eclipse.swt.widgets.Listener;
import org.eclipse.swt.widgets.Shell;
import org.eclipse.swt.widgets.Table;
import org.eclipse.swt.widgets.TableItem;
import org.eclipse.swt.widgets.Text;

public class DatasetFillDialog extends WPModalDialog implements
                                                    KeyListener,
                                                    SelectionListener,
                                                    ValidationListener
{
  public DatasetFillDialog(Shell parentShell,
                           DataSet dataset,
                           DatasetEditor editor,
                           int field_index)
  {
    super(parentShell);
    _dataset = dataset;
    _editor = editor;
    _field_index = field_index;
    // _values starts empty; doGeneration, doCancelGeneration and the UI callback later replace it
    // with new lists, so the table and getFilledValues read whichever list is current.
    _values = Collections.synchronizedList(new ArrayList<String>());
  }

  @Override
  public String getTitle()
  {
    return TextFactory.getText("DatasetFillDialog.title");
  }

  @Override
  protected Control createDialogArea(Composite parent)
  {
    Composite body = (Composite)super.createDialogArea(parent);
    body.setLayout(new GridLayout(2, true));  // west | east

    Composite west = new Composite(body, SWT.NONE);
    west.setLayout(new BorderLayout(5, 5));
    Composite west_top = new Composite(west, SWT.NONE);
    west_top.setLayoutData(BorderLayout.NORTH);
    west_top.setLayout(new GridLayout(2, false));

    Label nameLabel = new Label(west_top, SWT.NONE);
    nameLabel.setText(TextFactory.getText("Field_Name:"));
    nameLabel.setLayoutData(new GridData(SWT.BEGINNING,
                                         GridData.CENTER,
                                         false,
                                         false,
                                         1,
                                         1));
    Text name = new Text(west_top, SWT.BORDER);
    name.setText(_dataset.getField(_field_index));
    name.setLayoutData(new GridData(SWT.FILL,
                                    GridData.CENTER,
                                    true,
                                    false,
                                    1,
                                    1));
    name.setEditable(false);

    Label quantityLabel = new Label(west_top, SWT.NONE);
    quantityLabel.setText(TextFactory.getText("Quantity:"));
    quantityLabel.setLayoutData(new GridData(SWT.BEGINNING,
                                             GridData.CENTER,
                                             false,
                                             false,
                                             1,
                                             1));
    _quantity = new ValidatedText(west_top, SWT.BORDER);
    _quantity.setLayoutData(new GridData(SWT.FILL,
                                         GridData.CENTER,
                                         true,
                                         false,
                                         1,
                                         1));
    // The quantity defaults to the dataset's current row count, so a 250-row dataset proposes 250;
    // each key release re-runs the quantity check through keyReleased.
    _quantity.setText(Integer.toString(_dataset.getNumberRows()));
    _quantity.addVerifyListener(CharacterVerifier.POSITIVE_INTEGER_VERIFIER);
    _quantity.addKeyListener(this);

    Label method_label = new Label(west_top, SWT.NONE);
    method_label.setText(TextFactory.getText("Method:"));
    method_label.setLayoutData(new GridData(SWT.BEGINNING,
                                            GridData.CENTER,
                                            false,
                                            false,
                                            1,
                                            1));

    _method_chooser = new Combo(west_top, SWT.DROP_DOWN | SWT.READ_ONLY);
    // Entries are added in FillMethod.values() order, so a combo index equals the enum ordinal
    // (SEQUENCE 0, RANDOM 1, LIST 2); widgetSelected and the selects below rely on this.
    for (FillMethod method : FillMethod.values())
    {
      _method_chooser.add(method.getHumanReadableName());
    }
    _method_chooser.select(0);
    _method_chooser.addSelectionListener(this);

    _method_area = new Composite(west_top, SWT.NONE);
    _method_area_layout = new StackLayout();
    _method_area.setLayout(_method_area_layout);
    _method_area.setLayoutData(new GridData(SWT.FILL,
                                            SWT.FILL,
                                            true,
                                            true,
                                            2,
                                            1));

    // Input panels

    _current_generator = _dataset.getDataGenerator(_field_index);
    // A field with no stored generator starts from DataGenerator.DEFAULT, so the panels are always
    // built with a non-null generator.
    if (_current_generator == null)
    {
      _current_generator = DataGenerator.DEFAULT;
    }

    _random_panel = new RandomFillPanel(_method_area, _current_generator);
    _random_panel.addValidationListener(this);

    _sequence_panel = new SequenceFillPanel(_method_area, _dataset.getNumberRows(), _current_generator);
    _sequence_panel.addValidationListener(this);

    _list_panel = new ListFillPanel(_method_area, _current_generator);
    _list_panel.addValidationListener(this);

    FillMethodPanel selected_panel = _random_panel;

    // The stored generator's type picks the panel shown first and the matching combo entry; for
    // example a SequentialDataGenerator shows the sequence panel and selects index 0, and any
    // other type keeps the random panel on top.
    if (_current_generator instanceof RandomDataGenerator)
    {
      selected_panel = _random_panel;
      _method_chooser.select(FillMethod.RANDOM.ordinal());
    }
    else if (_current_generator instanceof SequentialDataGenerator)
    {
      selected_panel = _sequence_panel;
      _method_chooser.select(FillMethod.SEQUENCE.ordinal());
    }
    else if (_current_generator instanceof ListDataGenerator)
    {
      selected_panel = _list_panel;
      _method_chooser.select(FillMethod.LIST.ordinal());
    }

    _method_area_layout.topControl = selected_panel;
    _current_fill_panel = selected_panel;

    // added here, since it has to be at the SOUTH of LEFT side
    _generate = new Button(west, SWT.PUSH);
    _generate.setLayoutData(BorderLayout.SOUTH);
    _generate.setText(TextFactory.getText("DatasetFillDialog.generate"));
    _generate.addSelectionListener(this);
    // Generate stays disabled until validate() at the end of this method, or a later check, finds
    // no error.
    _generate.setEnabled(false);

    // RIGHT side

    Composite center = new Composite(body, SWT.NONE);
    center.setLayoutData(new GridData(SWT.FILL,
                                      SWT.FILL,
                                      true,
                                      true,
                                      1,
                                      1));
    center.setLayout(new BorderLayout(5, 5));
    Label valuesLabel = new Label(center, SWT.NONE);
    valuesLabel.setLayoutData(BorderLayout.NORTH);
    valuesLabel.setText(TextFactory.getText("Values:"));
    // SWT.VIRTUAL creates rows empty and the SetData listener below fills each one on demand from
    // _values, so calling setItemCount is what shows or clears results.
    _table = new Table(center, SWT.VIRTUAL | SWT.BORDER | SWT.H_SCROLL | SWT.V_SCROLL);
    _table.setLayoutData(BorderLayout.CENTER);
    _table.setSize(100, 250);

    _table.addListener(SWT.SetData, new Listener() {

      @Override
      public void handleEvent(Event event)
      {
        TableItem item = (TableItem)event.item;
        // event.index is below _values.size() because the item count is always set from that size
        // or to 0.
        item.setText(0, _values.get(event.index));
      }
    });

    // Bottom

    _warningLabel = new Label(body, SWT.NONE);
    _warningLabel.setLayoutData(new GridData(SWT.FILL,
                                             SWT.FILL,
                                             true,
                                             false,
                                             2,
                                             1));
    // Holds messages from showValidationError; an empty text means no error.
    _warningLabel.setForeground(ColorCache.RED);

    // This runs before the button bar exists, so it only sets the warning and Generate; OK is
    // disabled separately in createButtonBar.
    validate();

    return body;
  }

  @Override
  protected void cancelPressed()
  {
    // Flips the running generation's flag before closing, so its UI callback discards the result
    // instead of posting to the closing dialog.
    doCancelGeneration();
    super.cancelPressed();
  }

  @Override
  protected void okPressed()
  {
    // shutdownNow interrupts any running generation and lets the worker thread end. OK is enabled
    // only once a run has posted its values, so those values are the ones written here.
    _generation_executor.shutdownNow();
    // An empty _values list (no finished run) leaves the dataset and its stored generator
    // untouched; the editor is refreshed after setValues so it shows the new column.
    if (!_values.isEmpty())
    {
      _dataset.setValues(_field_index, _values);
      if (_editor != null)
        _editor.refresh();
      _dataset.setDataGenerator(_field_index, _current_generator);
    }
    super.okPressed();
  }

  @Override
  protected Control createButtonBar(Composite parent)
  {
    Control result = super.createButtonBar(parent);

    // OK starts disabled; only a completed generation run enables it.
    getButton(IDialogConstants.OK_ID).setEnabled(false);

    return result;
  }

  public DataSet getDataset()
  {
    return _dataset;
  }

  public void doGeneration()
  {
    // Guards against an invalid quantity; the panel's own validity is not re-checked here.
    if (validateQuantity() != null)
      return;

    // An empty field, as with the sequence method whose quantity is blanked, yields 0; for example
    // "500" yields 500.
    final int quantity =
           _quantity.getText().length() > 0 ?
              Integer.parseInt(_quantity.getText()) :
              0;

    // The generator is taken from the panel now on top and kept, so okPressed stores the generator
    // that produced the values.
    _current_generator = _current_fill_panel.getGenerator();

    getButton(IDialogConstants.OK_ID).setEnabled(false);
    // Clears earlier results before the run starts, so the table and OK reflect only this run.
    _values = new ArrayList<String>();
    _table.setItemCount(0);

    // Each run gets its own flag, which is true while the run is wanted; doCancelGeneration sets
    // it to false, and both the generator and the UI callback see that. The local copies pin this
    // run's flag and generator even if a later run replaces the fields.
    _emergency_break = new AtomicBoolean(true);
    final AtomicBoolean run_break = _emergency_break;
    final DataGenerator run_generator = _current_generator;

    _generation_in_progress =
      _generation_executor.submit(new Callable<List<String>>() {

        @Override
        public List<String> call() throws Exception
        {
          // Runs on the executor's single worker thread, so successive runs execute one after
          // another.
          final List<String> result =
                run_generator.generate(quantity, run_break);

          // _values, the table and OK button are updated only after generate() returns, through
          // syncExec because SWT widgets may only be touched on the UI thread.

          _table.getDisplay().syncExec(new Runnable() {

            @Override
            public void run()
            {
              // A run that was cancelled or replaced meanwhile leaves _values and OK as they are.
              if (!run_break.get())
                return;
              _values = result;

              // Guards against the OK button being absent or the table already disposed when this
              // callback runs.
              if (getButton(IDialogConstants.OK_ID) != null)
                getButton(IDialogConstants.OK_ID).setEnabled(true);

              if (!_table.isDisposed())
                _table.setItemCount(_values.size());
            }
          });

          return result;
        }
      });
  }

  @Override
  public void widgetDefaultSelected(SelectionEvent e)
  {
    // ignore
  }

  @Override
  public void widgetSelected(SelectionEvent e)
  {
    // The two checks are independent; pressing Generate cancels the previous run first, so only
    // the new run can post values.
    if (e.widget == _generate)
    {
      doCancelGeneration();
      doGeneration();
    }

    if (e.widget == _method_chooser)
    {
      // Maps the combo index back to FillMethod by ordinal. Sequence blanks and disables the
      // quantity, which validateQuantity then skips; random and list restore the dataset's row
      // count.
      switch (FillMethod.values()[_method_chooser.getSelectionIndex()])
      {
        case SEQUENCE:
          _quantity.setText("");
          _quantity.setEnabled(false);
          _current_fill_panel = _sequence_panel;
          break;
  
        case RANDOM:
          _quantity.setText(Integer.toString(_dataset.getNumberRows()));
          _quantity.setEnabled(true);
          _current_fill_panel = _random_panel;
          break;

        case LIST:
          _quantity.setText(Integer.toString(_dataset.getNumberRows()));
          _quantity.setEnabled(true);
          _current_fill_panel = _list_panel;
          break;
      }
  
      _method_area_layout.topControl = _current_fill_panel;
      // layout(true) makes the StackLayout show the new topControl.
      _method_area.layout(true);
  
      // Revalidates against the newly shown panel, which may enable or disable Generate.
      validate();
    }
  }

  @Override
  public void keyPressed(KeyEvent e)
  {
    // ignore
  }

  @Override
  public void keyReleased(KeyEvent e)
  {
    // Typing re-checks only the quantity, not the panel.
    validateFields();
  }

  /**
   * A panel error takes precedence; the quantity is checked only when the panel is valid, and its
   * result, null or a message, then decides the warning and Generate.
   */
  private void validate()
  {
    String error = _current_fill_panel.validate();
    if (error != null)
    {
      showValidationError(error);
      return;
    }
    
    showValidationError(validateQuantity());
  }

  private void validateFields()
  {
    showValidationError(validateQuantity());
  }

  private void showValidationError(String message)
  {
    if (message == null)
    {
      _warningLabel.setText("");
      _generate.setEnabled(true);
    }
    else
    {
      _warningLabel.setText(message);
      _generate.setEnabled(false);
    }
  }

  private String validateQuantity()
  {
    // The sequence method has no quantity input, so it always passes this check.
    if (_current_fill_panel == _sequence_panel)
      return null;

    String txt = _quantity.getText();
    if (txt.length() <= 0)
    {
      return TextFactory.getText("DatasetFillDialog.enter_quantity");
    }

    // The accepted range is 1 to MAX_NUM_VALUES: "0" gives quantity_min, "100001" gives
    // quantity_max, and "250" passes.
    int value = Integer.parseInt(txt);
    if (value < 1)
    {
      return TextFactory.getText("DatasetFillDialog.quantity_min");
    }
    if (value > MAX_NUM_VALUES)
    {
      return TextFactory.getText("DatasetFillDialog.quantity_max", new Object[]{ MAX_NUM_VALUES });
    }

    return null;
  }

  /**
   * Implementation of ValidationListener interface.
   */
  @Override
  public void validationFailed(Object source, String message)
  {
    // A panel's error is shown directly and disables Generate.
    showValidationError(message);
  }

  /**
   * Cancels the Future with interruption and sets the run's flag to false, so that run's UI
   * callback discards its result. It then clears the values and the table and disables OK, and it
   * does nothing harmful when no run exists.
   */
  private void doCancelGeneration()
  {
    if (_generation_in_progress != null)
      _generation_in_progress.cancel(true);

    if (_emergency_break != null)
      _emergency_break.set(false);

    _values = new ArrayList<String>();
    _table.setItemCount(0);
    _generation_in_progress = null;
    getButton(IDialogConstants.OK_ID).setEnabled(false);
  }

  /**
   * Implementation of ValidationListener interface.
   */
  @Override
  public void validationSucceeded()
  {
    // Once a panel reports success, the quantity check alone decides the warning and Generate.
    validateFields();
  }

  public List<String> getFilledValues()
  {
    // This is the list from the last run that completed and was not cancelled, or an empty list.
    return _values;
  }

  private enum FillMethod
  {
    SEQUENCE,
    RANDOM,
    LIST;

    public String getHumanReadableName()
    {
      switch (this)
      {
        case SEQUENCE:
          return TextFactory.getText("sequence");

        case RANDOM:
          return TextFactory.getText("random");

        case LIST:
          return TextFactory.getText("list");

        default:
          // Reached only if a constant is added without a matching case.
          throw new IllegalStateException("Unreachable code.");
      }
    }
  }

  private Label _warningLabel;
  private Button _generate;
  private Table _table;
  private ValidatedText _quantity;
  private int _field_index;
  private List<String> _values;

  private DataSet _dataset = null;
  private DatasetEditor _editor = null;

  public Composite _method_area;
  private Combo _method_chooser;
  private StackLayout _method_area_layout;

  private FillMethodPanel _current_fill_panel;

  private DataGenerator _current_generator;

  private RandomFillPanel _random_panel;
  private SequenceFillPanel _sequence_panel;
  private ListFillPanel _list_panel;

  /**
   * With one worker thread, generation runs never overlap; okPressed shuts it down.
   */
  private ExecutorService _generation_executor =
    Executors.newSingleThreadExecutor();
  private Future<List<String>> _generation_in_progress = null;
  private AtomicBoolean _emergency_break = null;

  /**
   * Upper bound on the quantity accepted by validateQuantity.
   */
  private static final int MAX_NUM_VALUES = 100000;
}
