/*
 * A field structure that holds no fields unless a subclass fills it in: the public constructor
 * sets an empty selection and zero roots, so the viewer shows nothing, and build only marks the
 * progress monitor done. The protected constructor stores the selection, test case, customizations
 * and context for subclasses to use. Accessors hand back these stored values, updateElements does
 * nothing, and findElement searches the roots depth first.
 */
package com.dalvinia.plugin.wpicore.view.fields2;

import com.webperfcenter.trainer.model.HTTPTestCase;
import com.dalvinia.trainer.playback.fields.FieldFacade;

import java.util.Collection;

import org.eclipse.core.runtime.IProgressMonitor;
import org.eclipse.jface.viewers.IStructuredSelection;
import org.eclipse.jface.viewers.StructuredSelection;
import org.eclipse.jface.viewers.TreeViewer;

/**
 * Empty field structure
 */
public class EmptyStructure implements FieldStructure {
	
	/**
	 * Constructor to create empty structure
	 */
	public EmptyStructure() {
        _testcase = null;
        _selection = new StructuredSelection();
        _roots = new FieldElement[0];
    }

    /**
     * Unlike the public constructor, this one does not assign _roots, so getRoots returns null
     * until a subclass sets it.
     */
    protected EmptyStructure(IStructuredSelection selection, HTTPTestCase testcase, FieldViewerCustomizeData customizeData, FieldViewerContext context) {
        _selection = selection;
        _testcase = testcase;
		_customizations = customizeData;
		_context = context;
    }

    @Override
    public FieldElement[] getRoots() {
        return this._roots;
    }

    @Override
    public HTTPTestCase getTestcase() {
        return this._testcase;
    }

    @Override
    public FieldViewerCustomizeData getCustomizations() {
        return this._customizations;
    }

    public FieldViewerContext getContext() {
        return this._context;
    }

    @Override
    public int estimateWorkSize() {
        // The work estimate is the number of selected items, which is zero for the public
        // constructor's empty selection.
        return _selection.size();
    }

    @Override
	public void build(IProgressMonitor monitor) {
        // Nothing is built, but done() is still called so the monitor's task is finished.
        monitor.done();
    }

    protected IStructuredSelection _selection;
    protected HTTPTestCase _testcase;
    protected FieldViewerCustomizeData _customizations = null;
	protected FieldViewerContext _context = null;
	protected FieldElement[] _roots;

	@Override
    public IStructuredSelection getFields() {
        return _selection;
    }

	@Override
    public void updateElements(Collection<FieldChange> changes, TreeViewer viewer) {
        // empty hierarchy structure requires no updates
    }

	@Override
	public FieldElement findElement(FieldFacade child_facade) {
		// Checks each root itself, then that root's descendants, before moving on to the next
		// root; returns null when no element's field equals the facade.
		for (FieldElement element : _roots) {
			// Return if match found
			if (element.getField().equals(child_facade))
                return element;
            
			// Look in children
            FieldElement child_element = element.findElement(child_facade);
            if (child_element != null)
                return child_element;
			}
		return null;
    }
    }
