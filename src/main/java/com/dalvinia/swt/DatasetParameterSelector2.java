/*
 * Builds a labelled pair of read-only combos: the dataset names, sorted with the default locale's
 * Collator, and the fields of the chosen dataset. The current ParamID is reported to any number of
 * registered listeners. Choosing a dataset refills the fields through updateFieldValues, and
 * FieldSelectionAssistant picks one, preferring the user's last field and then a name hint. With a
 * testcase, a DatasetSelectionAssistant tracks the chosen dataset. The static LAST_ASSISTANT lets
 * a later selector for a same-named testcase start on that dataset.
 */
package com.dalvinia.swt;

import com.webperfcenter.param.DataSet;
import com.webperfcenter.param.ParamID;
import com.webperfcenter.util.ArrayUtils;
import com.webperfcenter.util.Debug;
import com.webperfcenter.util.TextFactory;
import com.dalvinia.realbrowsers.model.testcase.ITestcase;
import com.dalvinia.repository.Repository;
import com.dalvinia.util.NameUtils;
import com.dalvinia.util.Utils;

import java.text.Collator;
import java.util.Collections;
import java.util.List;

import org.eclipse.swt.SWT;
import org.eclipse.swt.events.SelectionAdapter;
import org.eclipse.swt.events.SelectionEvent;
import org.eclipse.swt.layout.GridData;
import org.eclipse.swt.layout.GridLayout;
import org.eclipse.swt.widgets.Combo;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Control;
import org.eclipse.swt.widgets.Label;

public class DatasetParameterSelector2 {

    private final Repository _repository;
    final Combo _dataset;
    final Combo _field;
    private final Composite _body;
    final FieldSelectionAssistant _selection_helper;
    final DatasetSelectionAssistant _initialization_assistant;
    
    /**
     * @param parent
     * @param repo
     * @param testcase The testcase, if known
     */
    public DatasetParameterSelector2(Composite parent, Repository repo, ITestcase testcase) {

        _repository = repo;
        _body = new Composite(parent, SWT.NONE);
        _body.setLayout(new GridLayout(2, false));
        
        Label datasetLabel = new Label(_body, SWT.NONE);
        datasetLabel.setText(TextFactory.getText("DatasetParameterSelector.dataset_choice"));
        datasetLabel.setLayoutData(new GridData(GridData.END, GridData.CENTER, false, false));
        
        _dataset = new Combo(_body, SWT.BORDER|SWT.READ_ONLY|SWT.DROP_DOWN);
        _dataset.setLayoutData(new GridData(GridData.FILL, GridData.CENTER, true, false));
        
        // Keep a sorted list for the dataset dropdown.
        List<String> names = NameUtils.getNames(repo.getDatasetList());
        // Collator order differs from String.compareTo: 'apple' sorts before 'Banana', whereas
        // compareTo puts uppercase first.
        Collections.sort(names, Collator.getInstance());
        _dataset.setItems(names.toArray(new String[names.size()]));
        // The chosen name drives three steps in order: the fields are refilled with one
        // auto-selected, the name goes to the testcase assistant, and then listeners are notified.
        // The assistant is null when no testcase was given.
        _dataset.addSelectionListener(new SelectionAdapter() {
            public void widgetSelected(SelectionEvent e) {
                
                String dsname = _dataset.getText();
                updateFieldValues(dsname, true);
                
                if (_initialization_assistant != null) {
                    _initialization_assistant.setSelectedDataset(dsname);
                }
                fireParameterChanged();
            }
        });
        
        Label fieldLabel = new Label(_body, SWT.NONE);
        fieldLabel.setText(TextFactory.getText("DatasetParameterSelector.dataset_field"));
        fieldLabel.setLayoutData(new GridData(GridData.END, GridData.CENTER, false, false));
        
        _field = new Combo(_body, SWT.BORDER|SWT.READ_ONLY|SWT.DROP_DOWN);
        _field.setLayoutData(new GridData(GridData.FILL, GridData.CENTER, true, false));
        _field.addSelectionListener(new SelectionAdapter() {
            @Override
            public void widgetSelected(SelectionEvent e) {
                // Recording the pick first means a later dataset switch reselects a field of the
                // same name if the new dataset has one.
                _selection_helper.setUserSelectedField(_field.getText());
                fireParameterChanged();
            }
        });
        
        // initDatasetSelection reads both assistants, so it can only run after these assignments.
        _selection_helper = new FieldSelectionAssistant();
        if (testcase != null) {
            _initialization_assistant = new DatasetSelectionAssistant(testcase);
        } else {
            _initialization_assistant = null;
        }

        initDatasetSelection();
    }
    
    /**
     * Returns null when either combo shows empty text, for example with no dataset selected or an
     * empty field list.
     */
    public ParamID getParameter() {
        String ds = _dataset.getText();
        if (isEmpty(ds)) {
            return null;
        }
        String field = _field.getText();
        if (isEmpty(field)) {
            return null;
        }
        return new ParamID(ds, field);
    }
    
    /**
     * Shows a parameter without notifying listeners. On a read-only combo, setText selects the
     * matching item. Fields are loaded without autoselection, since the field text is set right
     * after. The testcase assistant and the remembered user field are overwritten with these
     * values, null included.
     */
    public void setParameter(ParamID param) {
        
        String dsname = null;
        String fieldname = null;
        _dataset.deselectAll();
        
        if (param == null) {
            _field.removeAll();
        } else {
            dsname = param.getDataset();
            _dataset.setText(dsname);
            updateFieldValues(dsname, false);
            fieldname = param.getField();
            _field.setText(fieldname);
        }
        
        if (_initialization_assistant != null) {
            _initialization_assistant.setSelectedDataset(dsname);
        }
        
        _selection_helper.setUserSelectedField(fieldname);
    }
    
    /**
     * Chooses the starting selection in this order: the testcase assistant's dataset if it is
     * still listed; else the first dataset in sorted order that has fields; else index 0 with no
     * fields. For example, with 'a' having no fields and 'b' having ['id','Name'] plus hint
     * 'name', 'b' is chosen and 'Name' is selected.
     */
    public void initDatasetSelection() {
        
        // Clearing the user field makes suggestField rely on the name hint alone, falling back to
        // index 0.
        _selection_helper.setUserSelectedField(null);
        
        final String[] available_datasets = _dataset.getItems();
        
        if (_initialization_assistant != null) {
            String dsname = _initialization_assistant.getSelectedDataset();
            if ( ! isEmpty(dsname)) {
                final int dsindex = ArrayUtils.indexOf(available_datasets, dsname);
                if (dsindex >= 0) {
                    _dataset.select(dsindex);
                    updateFieldValues(dsname, true);
                    return;
                }
            }
        }
        
        // Find the first non-empty dataset
        for (int idx = 0; idx < available_datasets.length; idx++) {
            String dsname = available_datasets[idx];
            // A listed name that the repository no longer resolves is skipped, the same as a
            // dataset with no fields.
            DataSet dataset = _repository.getDataset(dsname);
            if (dataset != null) {
                String[] fields = dataset.getFieldNames();
                if (fields.length > 0) {
                    _dataset.select(idx);
                    _field.setItems(fields);
                    _field.select(_selection_helper.suggestField(fields));
                    return;
                }
            }
        }
        
        // Reached when no dataset has fields; on an empty list select(0) selects nothing.
        _dataset.select(0);
        _field.removeAll();
    }
    
    /**
     * Sets a "hint" used for choosing the field name. The specified field
     * name will be "suggested" as the default selection if a field defined in 
     * the dataset matches the provided "hint".
     * @param name_hint
     */
    public void setFieldNameHint(String name_hint) {
        // Affects only later suggestField calls; the current field selection is left as is.
        _selection_helper.setFieldNameHint(name_hint);
    }
    
    /**
     * Records this attribute as the one, if any, the user most recently selected.
     * <p>This provides a convenience for applications wanting to assign defaults 
     * to new objects, where the user may already have selected a parameter for
     * previously configured entities, e.g., sources, etc.</p>
     * <p>This attribute is optional, but usually used with artifacts that are associated
     * with testcases, e.g., sources.</p>
     */
    public void rememberUserSelection() {
        // Publishes this assistant, so the next selector built for a testcase with the same name
        // starts on its dataset. The reference is shared, so later selections here are seen as
        // well. Nothing happens without a testcase.
        if (_initialization_assistant != null) {
            LAST_ASSISTANT = _initialization_assistant;
        }
    }
    
    /**
     * If set to true, will automatically record the most recent selection. 
     * @see #rememberUserSelection()
     */
    public void setAutoRememberUserSelection(boolean auto) {
        // When true, this sets LAST_ASSISTANT to null if this selector has no testcase. When
        // false, it clears LAST_ASSISTANT only if this selector's assistant is the one published.
        if (auto) {
            LAST_ASSISTANT = _initialization_assistant;
        } else {
            if (LAST_ASSISTANT == _initialization_assistant) {
                LAST_ASSISTANT = null;
            }
        }
    }
    
    public Control getControl() {
        return _body;
    }
    
    private static boolean isEmpty(String str) {
        return str == null || str.length() == 0;
    }

    /**
     * Replaces the field items with the named dataset's fields, or empties them when the name is
     * empty or unknown. setItems leaves no field selected, so without autoselect_field the caller
     * must choose one.
     */
    void updateFieldValues(String dsname, boolean autoselect_field) {
        DataSet dataset = null;
        if ( ! isEmpty(dsname)) {
            dataset = _repository.getDataset(dsname);
        }
        
        if (dataset == null) {
            _field.removeAll();
            return;
        }
        
        String[] fields = dataset.getFieldNames();
        _field.setItems(fields);
        
        if (autoselect_field) {
            _field.select(_selection_helper.suggestField(fields));
        }
    }
    
    /**
     * Sends getParameter's result, which may be null, to each listener. A RuntimeException from
     * one listener is logged and the remaining listeners still run.
     */
    void fireParameterChanged() {
        ParamID param = getParameter();
        for (DatasetParameterSelectorListener listener : _listeners) {
            try {
                listener.updateDataset(param, this);
            } catch (RuntimeException re) {
                Debug.log.out("DatasetParameterSelector2.fireParameterChanged() - error dispatching listener", re);
            }
        }
    }
    
    public void addListener(DatasetParameterSelectorListener listener) {
        // Rejecting null here keeps a null listener out of the array that fireParameterChanged
        // iterates.
        if (listener == null) {
            throw new NullPointerException("listener");
        }
        _listeners = ArrayUtils.addTo(_listeners, listener);
    }
    
    public void removeListener(DatasetParameterSelectorListener listener) {
        _listeners = ArrayUtils.removeFrom(_listeners, listener);
    }

    /**
     * Holds a testcase name and the dataset chosen for it. On creation it copies the dataset from
     * LAST_ASSISTANT when Utils.equal reports the two testcase names equal. This is what lets
     * initDatasetSelection restore a dataset across selector instances.
     */
    private static final class DatasetSelectionAssistant {
        private final String _testcase_name;
        private String _dataset_name;

        public DatasetSelectionAssistant(ITestcase testcase) {
            _testcase_name = testcase.getName();
            DatasetSelectionAssistant other = LAST_ASSISTANT;
            if (other != null) {
                if (Utils.equal(other._testcase_name, _testcase_name)) {
                    _dataset_name = other._dataset_name;
                }
            }
        }

        public void setSelectedDataset(String dataset) {
            _dataset_name = dataset;
        }
        
        public String getSelectedDataset() {
            return _dataset_name;
        }
    }
    
    /**
     * Starts as an empty array rather than null, so fireParameterChanged can iterate without a
     * check.
     */
    private DatasetParameterSelectorListener[] _listeners = new DatasetParameterSelectorListener[0];
    /**
     * Static, so shared by all selectors. It is written by rememberUserSelection and
     * setAutoRememberUserSelection and read when a DatasetSelectionAssistant is created.
     */
    static DatasetSelectionAssistant LAST_ASSISTANT = null;
}
