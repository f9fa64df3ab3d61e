/*
 * Contract for a tree of FieldElement nodes built from a field selection and test case, which lets
 * a viewer find the element for a field facade and apply FieldChange updates to a TreeViewer.
 */
package com.dalvinia.plugin.wpicore.view.fields2;

import com.webperfcenter.trainer.model.HTTPTestCase;
import com.dalvinia.trainer.playback.fields.FieldFacade;

import java.util.Collection;

import org.eclipse.core.runtime.IProgressMonitor;
import org.eclipse.jface.viewers.IStructuredSelection;
import org.eclipse.jface.viewers.TreeViewer;

public interface FieldStructure {

	public int estimateWorkSize();

	public void build(IProgressMonitor monitor);

	public FieldElement[] getRoots();

	public HTTPTestCase getTestcase();

	public IStructuredSelection getFields();

	public FieldViewerCustomizeData getCustomizations();

	public FieldElement findElement(FieldFacade ff);

	public void updateElements(Collection<FieldChange> collection, final TreeViewer tviewer);

}
