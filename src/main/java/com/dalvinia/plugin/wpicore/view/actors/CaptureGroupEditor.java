/*
 * Lays out MAX_BOXES capture-group rows up front and shows only the first n of them, switching
 * hidden rows out of the grid. Plus and minus buttons change n within 1 to MAX_BOXES. Events from
 * every box go through fireEvent, which recounts visible store-mode boxes to decide whether a
 * store item may be removed or changed, then notifies this editor's own listeners. The getters
 * return arrays sized to the visible count, holding null where a box is in a different mode.
 */
package com.dalvinia.plugin.wpicore.view.actors;

import com.webperfcenter.trainer.model.HTTPTestCase;
import com.webperfcenter.util.TextFactory;
import com.dalvinia.plugin.wpicore.view.actors.CaptureGroupEditBox.CaptureGroupMode;
import com.dalvinia.repository.Repository;
import com.dalvinia.swt.WPImageCache;
import com.dalvinia.trainer.playback.datasource2.DataSource;

import java.util.ArrayList;

import org.eclipse.swt.SWT;
import org.eclipse.swt.events.SelectionEvent;
import org.eclipse.swt.events.SelectionListener;
import org.eclipse.swt.layout.GridData;
import org.eclipse.swt.layout.GridLayout;
import org.eclipse.swt.widgets.Button;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Event;
import org.eclipse.swt.widgets.Listener;

public class CaptureGroupEditor {
    public CaptureGroupEditor(Composite parent, Repository repo, HTTPTestCase testcase) {
        _parent = new Composite(parent, SWT.NONE);
        _parent.setLayout(new GridLayout(2, false));
        _boxes = new CaptureGroupEditBox[MAX_BOXES];
        // Boxes are numbered from 0, so their labels read "0." upward.
        for (int i = 0; i < _boxes.length; ++i) {
            _boxes[i] = new CaptureGroupEditBox(_parent, i, repo, testcase);
            // Each box spans both grid columns; setNumberOfVisibleBoxes later casts this GridData
            // to set exclude.
            _boxes[i].getControl().setLayoutData(new GridData(SWT.FILL, SWT.BEGINNING, true, false, 2, 1));
        }
        Composite button_box = new Composite(_parent, SWT.NONE);
        button_box.setLayoutData(new GridData(SWT.CENTER, SWT.CENTER, false, false, 2, 1));
        button_box.setLayout(new GridLayout(2, false));
        // The two buttons fill the two columns of the row after the boxes and the button_box row.
        _minus = new Button(_parent, SWT.PUSH);
        _plus = new Button(_parent, SWT.PUSH);
        _plus.setImage(WPImageCache.getInstance().getImage("add_button.gif"));
        _minus.setImage(WPImageCache.getInstance().getImage("delete_button.gif"));
        _plus.addSelectionListener(new SelectionListener() {
            @Override
            public void widgetSelected(SelectionEvent e) {
                // Clamped in setNumberOfVisibleBoxes, so pressing plus at 20 stays at 20.
                setNumberOfVisibleBoxes(_num_visible_boxes + 1);
            }
            @Override
            public void widgetDefaultSelected(SelectionEvent e) {
            }
        });
        _minus.addSelectionListener(new SelectionListener() {
            @Override
            public void widgetSelected(SelectionEvent e) {
                setNumberOfVisibleBoxes(_num_visible_boxes - 1);
            }
            @Override
            public void widgetDefaultSelected(SelectionEvent e) {
            }
        });
        _plus.setToolTipText(TextFactory.getText("CaptureGroupEditor.add_remove_capture_group"));
        _minus.setToolTipText(TextFactory.getText("CaptureGroupEditor.add_remove_capture_group"));
        Listener fire_event_listener = new Listener() {
            @Override
            public void handleEvent(Event event) {
                fireEvent(event);
            }
        };
        // Every box forwards its combo selections and filtered text edits to fireEvent.
        for (CaptureGroupEditBox box : _boxes) {
            box.addListener(fire_event_listener);
        }
    }
    public void setNumberOfVisibleBoxes(int n) {
        // Clamps to the range 1 to 20: 25 becomes 20, and 0 (for example an empty list passed to a
        // setter) becomes 1.
        if (n > MAX_BOXES) n = MAX_BOXES;
        if (n < 1) n = 1;
        _plus.setEnabled(n < MAX_BOXES);
        // Recomputed at once by setCanRemoveStoreToUserStateVariableItem, which adds a further
        // condition.
        _minus.setEnabled(n > 1);
        _num_visible_boxes = n;
        for (int i=0; i<_boxes.length; ++i) {
            if (i < n) {
                // Setting exclude as well as hiding the control keeps hidden boxes from taking
                // grid space.
                _boxes[i].getControl().setVisible(true);
                ((GridData)_boxes[i].getControl().getLayoutData()).exclude = false;
            }
            else {
                _boxes[i].getControl().setVisible(false);
                ((GridData)_boxes[i].getControl().getLayoutData()).exclude = true;
            }
        }
        // The set of counted boxes changed, so store-item permissions are recounted.
        setCanRemoveStoreToUserStateVariableItem(hasMoreThanOneStoreToUserStateVariableItem());
        layoutAncestors();
        // make sure the parent viewer layout is updated after moving nubs
        // and let controls know that values in boxes could have changed.
        fireEvent(null);
    }
    /**
     * Lays out this composite and then each ancestor up to the top, where getParent returns null.
     */
    private void layoutAncestors() {
        Composite ctrl = _parent;
        do {
            ctrl.layout();
        } while((ctrl = ctrl.getParent()) != null);
    }
    public Composite getControl() {
        return _parent;
    }
    /**
     * Example: three visible boxes in store, match and unused modes give {name, null, null}.
     */
    public String[] getVariableNames() {
        String[] result = new String[_num_visible_boxes];
        for (int i=0; i<_num_visible_boxes; ++i) {
            if (_boxes[i].getCaptureGroupMode() == CaptureGroupMode.STORE_USER_STATE_VARIABLE)
                result[i] = _boxes[i].getUserStateVariableName();
        }
        return result;
    }
    public DataSource[] getDatasources() {
        DataSource[] result = new DataSource[_num_visible_boxes];
        for (int i=0; i<_num_visible_boxes; ++i) {
            if (_boxes[i].getCaptureGroupMode() == CaptureGroupMode.MATCH_DATASOURCE)
                result[i] = _boxes[i].getDataSource();
        }
        return result;
    }
    public void addListener(Listener listener) {
        _listeners.add(listener);
    }
    /**
     * A visible store-mode box whose name is empty or only spaces makes this false; boxes in other
     * modes are not checked.
     */
    public boolean verifyVariableNamesFilled() {
        for (int i=0; i<_num_visible_boxes; ++i) {
            if (_boxes[i].getCaptureGroupMode() == CaptureGroupMode.STORE_USER_STATE_VARIABLE
                    && _boxes[i].getUserStateVariableName().trim().isEmpty()) {
                return false;
            }
        }
        return true;
    }
    public void setVariableNames(ArrayList<String> variable_names) {
        // Fills at most min(20, size) boxes; each non-null name switches its box to store mode,
        // and a null leaves that box as it was.
        for (int i=0; i<_boxes.length && i< variable_names.size(); ++i) {
            if (variable_names.get(i) != null)
                _boxes[i].setUserStateVariableName(variable_names.get(i));
        }
        // The visible count follows the list size, clamped; a three-entry list with a null middle
        // shows three boxes with box 1 keeping its mode.
        setNumberOfVisibleBoxes(variable_names.size());
    }
    /**
     * True when at least two visible boxes are in store mode.
     */
    private boolean hasMoreThanOneStoreToUserStateVariableItem() {
        int total = 0;
        for (int i=0; i<_num_visible_boxes; ++i) {
            if (_boxes[i].getCaptureGroupMode() == CaptureGroupMode.STORE_USER_STATE_VARIABLE)
                ++total;
        }
        if (total >= 2)
            return true;
        return false;
    }
    private void setCanRemoveStoreToUserStateVariableItem(boolean can_remove_user_state_variable_item) {
        for (CaptureGroupEditBox box : _boxes)
            box.setCanRemoveStoreToUserStateVariableItem(can_remove_user_state_variable_item);
        // Minus stays disabled when the last visible box is the only store-mode box, so hiding it
        // cannot drop that variable; with store then match, minus is enabled.
        _minus.setEnabled((_num_visible_boxes > 1) &&
                (can_remove_user_state_variable_item ||
                _boxes[_num_visible_boxes-1].getCaptureGroupMode() != CaptureGroupMode.STORE_USER_STATE_VARIABLE));
    }
    /**
     * @param variable_names The list of data sources to set. null entries leave their box unchanged.
     */
    public void setDataSources(ArrayList<DataSource> variable_names) {
        // Same as setVariableNames but each non-null entry switches its box to match mode.
        for (int i=0; i<_boxes.length && i< variable_names.size(); ++i) {
            if (variable_names.get(i) != null)
                _boxes[i].setDatasource(variable_names.get(i));
        }
        setNumberOfVisibleBoxes(variable_names.size());
    }
    /**
     * Changes every box, visible or not, but neither recounts permissions nor fires listeners.
     */
    public void setAllUnused() {
        for (CaptureGroupEditBox box : _boxes)
            box.setCaptureGroupMode(CaptureGroupMode.DONOT_USE);
    }
    /**
     * Recounts first so permissions are current before listeners run, then notifies them in the
     * order they were added.
     */
    private void fireEvent(Event e) {
        setCanRemoveStoreToUserStateVariableItem(hasMoreThanOneStoreToUserStateVariableItem());
        for (Listener l : _listeners) {
            l.handleEvent(e);
        }
    }
    /**
     * Only setNumberOfVisibleBoxes applies this count to the boxes and buttons.
     */
    private int _num_visible_boxes = 1;
    private final Composite _parent;
    private final Button _plus;
    private final Button _minus;
    private final CaptureGroupEditBox[] _boxes;
    private final ArrayList<Listener> _listeners = new ArrayList<Listener>();
    /**
     * Fixed number of boxes built in the constructor; the visible count never goes past it.
     */
    private static final int MAX_BOXES = 20;
}
