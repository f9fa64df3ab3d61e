/*
 * Shows and drives one cleanup category in the wizard: a check box, and under it an expandable
 * multi-select list of the entries its CleanupEntrySet supplies. createControls must run before
 * initOptions, reset or any listener method, because these use the widgets it creates. reset
 * reloads the entries and then restoreSelection sends a selection event, so the expander title,
 * the check box and any dependent selector all update. Box and list stay in step: ticking the box
 * selects the default range, unticking clears the list, and choosing items by hand ticks the box
 * whenever at least one item is selected.
 */
package com.dalvinia.plugin.wpicore.wizards.cleanup;

import com.webperfcenter.util.TextFactory;
import com.dalvinia.swt.events.SectionLayoutCollapser;

import java.text.MessageFormat;
import java.util.ArrayList;
import java.util.Collections;
import java.util.ListIterator;

import org.eclipse.swt.SWT;
import org.eclipse.swt.events.SelectionAdapter;
import org.eclipse.swt.events.SelectionEvent;
import org.eclipse.swt.events.SelectionListener;
import org.eclipse.swt.graphics.Point;
import org.eclipse.swt.layout.GridData;
import org.eclipse.swt.widgets.Button;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Event;
import org.eclipse.swt.widgets.List;
import org.eclipse.ui.forms.events.ExpansionEvent;
import org.eclipse.ui.forms.events.IExpansionListener;
import org.eclipse.ui.forms.widgets.ExpandableComposite;
import org.eclipse.ui.forms.widgets.FormToolkit;

class CleanupSelector
{
    Button _enable_prune = null;
    List _entry_names = null;
    private ExpandableComposite _entry_composite = null;
    
    /**
     * Built from the set's expander message; resetExpanderText fills {0} with the selected count
     * and {1} with the default count.
     */
    private final MessageFormat _title_format;

    /**
     * Entries from the last reset; list row i shows _entries.get(i). It is null until reset first
     * runs.
     */
    private java.util.List<CleanupEntry> _entries = null;
    private final CleanupEntrySet _entryset;
    
    
    public CleanupSelector(CleanupEntrySet entryset) {
        _title_format = new MessageFormat(TextFactory.getText(entryset.getEntryNameKey()));
        _entryset = entryset;
    }

    public void createControls(Composite container, FormToolkit toolkit) {
        _enable_prune = new Button(container, SWT.CHECK);
        _enable_prune.setText(TextFactory.getText(_entryset.getButtonTextKey()));
        _enable_prune.setLayoutData(new GridData(SWT.FILL, SWT.BEGINNING, false, false));
        _enable_prune.addSelectionListener(new SelectionAdapter() {
            @Override
            public void widgetSelected(SelectionEvent se)
            {
                // The handler detaches itself during restoreSelection, and finally reattaches it
                // even if that throws, so no selection event raised in between re-enters it.
                _enable_prune.removeSelectionListener(this);
                try {
                    restoreSelection();
                }
                finally {
                    _enable_prune.addSelectionListener(this);
                }
            }
        });
        
        _entry_composite = toolkit.createExpandableComposite(container, ExpandableComposite.TWISTIE | ExpandableComposite.COMPACT);
        _entry_names = new List(_entry_composite, SWT.BORDER | SWT.V_SCROLL | SWT.MULTI);
        _entry_composite.setClient(_entry_names);
        _entry_names.addSelectionListener(new SelectionAdapter() {
            @Override
            public void widgetSelected(SelectionEvent se) {
                // The box is ticked exactly when one or more items are selected, so deselecting
                // every item by hand unticks it.
                resetExpanderText();
                _enable_prune.setSelection(_entry_names.getSelectionCount() > 0);
            }
        });
        
        GridData expander_layout = new GridData(SWT.FILL, SWT.FILL, true, false);
        expander_layout.horizontalIndent = 20;

        // The size of the collapsed expander, measured before any layout, is the minimum height in
        // both states.
        final int base_height = _entry_composite.computeSize(SWT.DEFAULT, SWT.DEFAULT).y;
        expander_layout.minimumHeight = base_height;
        _entry_composite.setLayoutData(expander_layout);

        _entry_composite.addExpansionListener(new SectionLayoutCollapser() {
            @Override
            protected void resetLayoutData(ExpansionEvent ee, GridData gd)
            {
                int height = base_height;
                // Expanding adds room for four list rows. For example, base 20 and row height 17
                // give a minimum of 88.
                if (ee.getState())
                    height += 4 * _entry_names.getItemHeight();

                gd.minimumHeight = height;
                super.resetLayoutData(ee, gd);
            }
        });
    }
    
    void resetExpanderText() {
        // A null default range counts as 0. For example, with 2 of 5 items selected and default
        // Point(0, 5), the title is formatted with 2 and 5.
        Point default_selection = _entryset.getDefaultSelectedEntries(_entries);
        _entry_composite.setText(_title_format.format(new Object[]{
                _entry_names.getSelectionCount(),
                (default_selection == null) ? 0 : default_selection.y,
        }));
    }
    
    public void addSelectionListener(SelectionListener listener) {
        // Listeners go on the list, so they hear both user clicks and the event that
        // restoreSelection sends.
        _entry_names.addSelectionListener(listener);
    }

    public void removeSelectionListener(SelectionListener listener) {
        _entry_names.removeSelectionListener(listener);
    }

    
    public void addExpansionListener(IExpansionListener listener) {
        _entry_composite.addExpansionListener(listener);
    }
    
    public void removeExpansionListener(IExpansionListener listener) {
        _entry_composite.removeExpansionListener(listener);
    }

    boolean isExpanded() {
        return _entry_composite.isExpanded();
    }

    
    
    public void reset() {
        // Unticking first means restoreSelection below clears the list, so after each reload
        // nothing is selected until the user ticks the box.
        _enable_prune.setSelection(false);
        _entries = _entryset.getEntries();

        final String[] names = new String[_entries.size()];
        ListIterator<CleanupEntry> li = _entries.listIterator();
        // nextIndex is read before next advances, so each name lands at the index of its entry.
        while (li.hasNext())
            names[li.nextIndex()] = li.next().toString();
        
        _entry_names.setItems(names);
        restoreSelection();
        
        // An empty category disables its box, its list and its expander.
        _enable_prune.setEnabled(_entry_names.getItemCount() > 0);
        _entry_names.setEnabled(_entry_names.getItemCount() > 0);
        _entry_composite.setEnabled(_entry_names.getItemCount() > 0);
    }

    public void initOptions() {
        // A selection change in the selector this set depends on reloads this list, because these
        // entries can depend on that choice. That selector's createControls must already have run,
        // since its list is used here.
        final CleanupSelector dependancy = _entryset.getDependantSelector();
        if (dependancy != null) {
            dependancy._entry_names.addSelectionListener(new SelectionAdapter() {
                @Override
                public void widgetSelected(SelectionEvent se)
                {
                    reset();
                }});
        }
        
        reset();
    }

    void restoreSelection()
    {
        if (_enable_prune.getSelection())
            restoreDefaultSelection();
        else
            _entry_names.setSelection(new int[] {});
            
        // setSelection raises no event, so a Selection event is sent to the list by hand. The
        // title and box updater and any dependent selectors then see the new selection.
        Event e = new Event();
        e.type = SWT.Selection;
        e.display = _entry_names.getDisplay();
        e.widget = _entry_names;
        _entry_names.notifyListeners(e.type, e);
    }
    
    private void restoreDefaultSelection()
    {
        Point pt = _entryset.getDefaultSelectedEntries(_entries);
        // Without a default range, the list keeps its selection. After a reset the list is empty,
        // so the event below unticks the box again.
        if (pt == null || pt.y <= 0)
            return;
        
        int[] selection = new int[pt.y];
        // This selects y consecutive rows starting at x. For example, Point(3, 2) selects rows 3
        // and 4.
        for (int index = 0; index < selection.length; ++index) {
            selection[index] = index + pt.x; 
        }
        
        _entry_names.setSelection(selection);
    }
    
    
    
    public java.util.List<CleanupEntry> getSelectedEntries() {
        // Before the first reset there are no entries, so nothing counts as selected.
        if (_entries == null)
            return Collections.emptyList();
        
        java.util.List<CleanupEntry> results = new ArrayList<CleanupEntry>(_entries.size());
        
        ListIterator<CleanupEntry> li = _entries.listIterator();
        while (li.hasNext()) {
            CleanupEntry entry = li.next();
            // After next, previousIndex is this entry's index, which matches its row in the list.
            if (_entry_names.isSelected(li.previousIndex()))
                results.add(entry);
        }
        
        return results;
    }
}
