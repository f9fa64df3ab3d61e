/*
 * Wraps a read-only, single-selection combo whose entries are
 * AmiDescriptorEditDialog.INSTANCE_TYPES, shown through their toString text, and exposes the
 * chosen entry as a String.
 */
package com.dalvinia.plugin.wpicore.prefs;

import org.eclipse.jface.viewers.ArrayContentProvider;
import org.eclipse.jface.viewers.ComboViewer;
import org.eclipse.jface.viewers.ISelection;
import org.eclipse.jface.viewers.IStructuredSelection;
import org.eclipse.jface.viewers.LabelProvider;
import org.eclipse.jface.viewers.StructuredSelection;
import org.eclipse.swt.SWT;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Control;

class InstanceTypeSelector {

  InstanceTypeSelector(Composite parent) {
    _viewer = new ComboViewer(parent, SWT.SINGLE|SWT.READ_ONLY);
    _viewer.setContentProvider(ArrayContentProvider.getInstance());
    _viewer.setLabelProvider(new LabelProvider());
    _viewer.setInput(AmiDescriptorEditDialog.INSTANCE_TYPES);
  }

  /**
   * Returns null when nothing is selected or when the first selected element is not a String.
   * Otherwise it returns the selected type.
   */
  public String getSelectedType() {
    ISelection selection = _viewer.getSelection();
    if (!(selection instanceof IStructuredSelection)) {
      return null;
    }
    Object element = ((IStructuredSelection)selection).getFirstElement();
    if (!(element instanceof String)) {
      return null;
    }
    return (String)element;
  }

  /**
   * A null type clears the selection. Any other value is wrapped as a one-element selection.
   */
  public void setSelectedType(String type) {
    IStructuredSelection selection =
        (type == null) ? StructuredSelection.EMPTY : new StructuredSelection(type);
    _viewer.setSelection(selection);
  }

  public Control getControl() {
    return _viewer.getControl();
  }

  private final ComboViewer _viewer;
}
