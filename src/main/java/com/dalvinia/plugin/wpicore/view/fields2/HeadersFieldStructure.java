/*
 * Builds the root rows of a field tree from the first selected HTTP message. For a request it adds
 * the URL's path and query components, each only when it has children. For a request or a response
 * it then adds the header set. build collects these roots through addField, which also fills each
 * root's subtree through the inherited addChildren. It then stores the array in _roots and marks
 * the monitor done.
 */
package com.dalvinia.plugin.wpicore.view.fields2;

import com.webperfcenter.trainer.model.HTTPTestCase;
import com.dalvinia.trainer.playback.fields.ComponentFieldFacade;
import com.dalvinia.trainer.playback.fields.FieldFacade;
import com.dalvinia.trainer.playback.fields.HttpMessageFieldFacade;
import com.dalvinia.trainer.playback.fields.HttpRequestFieldFacade;

import java.util.ArrayList;

import org.eclipse.core.runtime.IProgressMonitor;
import org.eclipse.jface.viewers.IStructuredSelection;

public class HeadersFieldStructure extends FullHierarchyFieldStructure {

	public HeadersFieldStructure(IStructuredSelection selection, HTTPTestCase testcase, FieldViewerCustomizeData customizations, FieldViewerContext context) {
		super(selection, testcase, customizations, context);
	}

	@Override
    public void build(final IProgressMonitor monitor) {
		// The selection must hold at least one element, and its first element must be an HTTP
		// message facade; any further selected elements are ignored.
		HttpMessageFieldFacade field_facade = (HttpMessageFieldFacade) _selection.iterator().next();

		ArrayList<FieldElement> children = new ArrayList<FieldElement>();
		if (field_facade instanceof HttpRequestFieldFacade) {
			HttpRequestFieldFacade request_facade = (HttpRequestFieldFacade) field_facade;
			// Path and query are looked up by key under the URL's PATHQUERY component, which this
			// code expects to exist and to be a component facade.
			ComponentFieldFacade pathquery = (ComponentFieldFacade) request_facade.getUrl().getComponents().get("PATHQUERY");

			FieldFacade path = pathquery.getComponents().get("PATH");
			// A missing or childless path gets no root, so a request without a query yields only
			// path and header roots.
			if (path != null && path.getChildren().size() > 0)
				addField(children, new FieldElement(this, null, path));

			FieldFacade query = pathquery.getComponents().get("QUERY");
			if (query != null && query.getChildren().size() > 0)
				addField(children, new FieldElement(this, null, query));
		}
		// The header set is always the last root, for requests and responses alike.
		addField(children, new FieldElement(this, null, field_facade.getHeaderSet()));

		_roots = children.toArray(new FieldElement[children.size()]);
		monitor.done();
	}



	/**
	 * Appends the root and expands its whole subtree before returning, so the roots keep the order
	 * path, query, headers.
	 */
	private void addField(ArrayList<FieldElement> list, FieldElement element) {
		list.add(element);
		addChildren(element);
	}
}
