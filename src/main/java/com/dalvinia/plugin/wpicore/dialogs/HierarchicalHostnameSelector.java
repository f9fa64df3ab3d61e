/*
 * Checkbox tree for choosing hostnames, backed entirely by a HostnamePreferences object. The
 * content, label and check-state providers read the hierarchy, highlighting and selection from the
 * preferences, and checking an item writes the change back into them. After each change the
 * registered listeners are called and the check-state provider is replaced, so every item's
 * checked and grayed state is recomputed. getSelection and getInverseSelection return the
 * preference sets, so callers read the current result when a listener fires.
 */
package com.dalvinia.plugin.wpicore.dialogs;

import com.webperfcenter.util.TextFactory;
import com.dalvinia.plugin.wpicore.dialogs.HostnamePreferences.Hostname;
import com.dalvinia.plugin.wpicore.utils.StringStyles;
import com.dalvinia.util.StringUtils;

import java.util.ArrayList;
import java.util.List;
import java.util.Set;

import org.eclipse.jface.viewers.CheckStateChangedEvent;
import org.eclipse.jface.viewers.CheckboxTreeViewer;
import org.eclipse.jface.viewers.ColumnViewerToolTipSupport;
import org.eclipse.jface.viewers.IBaseLabelProvider;
import org.eclipse.jface.viewers.ICheckStateListener;
import org.eclipse.jface.viewers.ICheckStateProvider;
import org.eclipse.jface.viewers.ITreeContentProvider;
import org.eclipse.jface.viewers.StyledCellLabelProvider;
import org.eclipse.jface.viewers.StyledString;
import org.eclipse.jface.viewers.Viewer;
import org.eclipse.jface.viewers.ViewerCell;
import org.eclipse.jface.viewers.ViewerSorter;
import org.eclipse.swt.SWT;
import org.eclipse.swt.layout.GridData;
import org.eclipse.swt.layout.GridLayout;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Control;
import org.eclipse.swt.widgets.Event;
import org.eclipse.swt.widgets.Listener;

public class HierarchicalHostnameSelector {

    public HierarchicalHostnameSelector(HostnamePreferences prefs) {
        _preferences = prefs;
    }

    /**
     * Creates the viewer; until this runs _viewer is null and refresh does nothing.
     */
    public Control createControl(Composite parent) {
        _control = new Composite(parent, SWT.NONE);

        _control.setLayout(new GridLayout(1, false));
        _viewer = new CheckboxTreeViewer(_control, SWT.BORDER);
        _viewer.getTree().setLayoutData(new GridData(SWT.FILL, SWT.FILL, true, true));
        // Tooltips are enabled here so that the label provider's getToolTipText is used.
        ColumnViewerToolTipSupport.enableFor(_viewer);

        _viewer.setContentProvider(createContentProvider());
        _viewer.setLabelProvider(createLabelProvider());
        _viewer.setCheckStateProvider(createCheckStateProvider());
        _viewer.addCheckStateListener(createCheckStateListener());
        // Ordering at every level of the tree is delegated to Hostname.compareTo.
        _viewer.setSorter(new ViewerSorter() {
            @Override
            public int compare(Viewer viewer, Object e1, Object e2) {
                return ((Hostname) e1).compareTo((Hostname) e2);
            }
        });
        // The input object only triggers loading; getElements ignores it and asks the preferences
        // for the top-level items.
        _viewer.setInput(_preferences.getHostnames());

        return _control;
    }

    private ITreeContentProvider createContentProvider() {
        return new ITreeContentProvider() {
            @Override
            public void inputChanged(Viewer viewer, Object oldInput, Object newInput) {

            }

            @Override
            public void dispose() {

            }

            @Override
            public Object[] getElements(Object inputElement) {
                return _preferences.getTopLevelElements().toArray();
            }

            @Override
            public Object[] getChildren(Object parentElement) {
                Hostname parent = (Hostname) parentElement;
                Set<Hostname> result = _preferences.getChildren(parent);
                return result.toArray();
            }

            @Override
            public Object getParent(Object element) {
                Hostname child = (Hostname) element;
                // The parent comes from the preferences' grouping, which the viewer uses to locate
                // an item in the tree.
                return _preferences.getGroupedParent(child);
            }

            @Override
            public boolean hasChildren(Object element) {
                // Only hostnames in the groups set are expandable.
                return _preferences.getGroups().contains(element);
            }
        };
    }

    private IBaseLabelProvider createLabelProvider() {

        return new StyledCellLabelProvider() {
            @Override
            public String getToolTipText(Object element) {
                String result = ((Hostname) element).toString();
                // A name of exactly ten lowercase letters that is also unfamiliar gets an extra
                // note, and the unfamiliar check below then adds a second note; for example an
                // unfamiliar abcdefghij gets both, while abc.defghij does not match because of the
                // dot.
                if (((Hostname) element).toString().matches("[a-z]{10}") && _preferences.isUnfamiliar(((Hostname) element))) {
                    result += "\n\n" + TextFactory.getText("HierarchicalHostnameSelector.10letters");
                }
                if (isUnfamiliar(((Hostname) element))) {
                    result += "\n\n" + TextFactory.getText("HierarchicalHostnameSelector.unfamiliar");
                }

                // The combined text is wrapped before display so long tooltips stay narrow.
                return StringUtils.poorMansWordWrap(result);
            }

            @Override
            public boolean isLabelProperty(Object element, String property) {
                // Returning true makes any property change relabel the element.
                return true;
            }

            private boolean isUnfamiliar(Hostname d) {
                return _preferences.isUnfamiliar(d);
            }

            @Override
            public void update(ViewerCell element) {
                Hostname d = (Hostname) element.getElement();
                StyledString result = new StyledString();

                String primary = d.primaryName();
                String begin = d.toString().substring(0, d.toString().indexOf(primary));
                String end = d.toString().substring(begin.length() + primary.length());

                StyledString.Styler normal = null;
                if (isUnfamiliar(d)) {
                    // Unfamiliar names get the highlight style on every segment, and the primary
                    // part combines it with bold.
                    normal = StringStyles.makeHighlightedStyler(normal);
                }

                // Grouped entries get a leading *. and a counter-styled note naming all
                // subdomains.
                if (d._grouped) {
                    result.append("*.");     // Add grouping star to the pre-dot portion
                }

                result.append(begin, normal);
                result.append(primary, StringStyles.makeBoldStyler(normal));
                result.append(end, normal);

                if (d._grouped) {
                    result.append(" (" + TextFactory.getText("All_subdomains_of_X", d.toString()) + ")", StyledString.COUNTER_STYLER);
                }

                // Text and style ranges come from the same StyledString, so their offsets line up.
                element.setText(result.getString());
                element.setStyleRanges(result.getStyleRanges());
            }
        };
    }

    private ICheckStateListener createCheckStateListener() {
        return new ICheckStateListener() {
            @Override
            public void checkStateChanged(CheckStateChangedEvent event) {
                Hostname d = (Hostname) event.getElement();
                // The new state is stored in the preferences first, so listeners already see it;
                // they receive a null event.
                _preferences.setSelection(d, event.getChecked());
                notifyListeners(null);
                // A refresh follows because checking a group or a child can change other items'
                // checked or grayed states.
                refresh();
            }
        };
    }

    private ICheckStateProvider createCheckStateProvider() {
        return new ICheckStateProvider() {

            @Override
            public boolean isChecked(Object element) {
                return _preferences.getSelection((Hostname) element);
            }

            @Override
            public boolean isGrayed(Object element) {
                // A parent whose children have mixed selections is drawn gray.
                return _preferences.hasMixedChildSelections((Hostname) element);
            }
        };
    }

    public Control getControl() {
        return _control;
    }

    public Set<String> getSelection() {
        return _preferences.getSelection();
    }

    public Set<String> getInverseSelection() {
        return _preferences.getInverseSelection();
    }

    public void addListener(Listener listener) {
        // Listeners are called in the order they were added, and a listener added twice is called
        // twice.
        _listeners.add(listener);
    }

    public void notifyListeners(Event event) {
        for (Listener listener : _listeners) {
            listener.handleEvent(event);
        }
    }

    public void refresh() {
        if (_viewer != null) {
            // Resetting the check state provider forces a refresh
            _viewer.setCheckStateProvider(createCheckStateProvider());
        }
    }

    /**
     * Null until createControl runs.
     */
    private CheckboxTreeViewer _viewer;
    private final List<Listener> _listeners = new ArrayList<Listener>();
    private final HostnamePreferences _preferences;
    private Composite _control;
}
