/*
 * Flattens container elements into their direct children, so that a destination expecting
 * contained items can accept whole containers. getChildType reports the container type and
 * getTargetType the contained type.
 */
package com.dalvinia.plugin.wpicore.editors.testcase.transfer;

import com.webperfcenter.model.iComposite;
import com.webperfcenter.model.iFilteredComposite;

import java.util.ArrayList;
import java.util.Enumeration;
import java.util.List;

import org.eclipse.core.runtime.Assert;

/**
 * A converter that can convert a container to its contents.
 * 
 */
class ContentsOnlyConverter implements ElementHeirarchyConverter {

	private final Class<? extends iComposite> _container_type;
	private final Class<?> _contained_type;
	public ContentsOnlyConverter(Class<? extends iComposite> containertype,
								  Class<?> containedtype) {
		// Both types must be non-null, otherwise the Assert fails.
		Assert.isNotNull(containertype);
		_container_type = containertype;
		Assert.isNotNull(containedtype);
		_contained_type = containedtype;
	}
	
	
	
	
	/**
	 * Filtered containers supply their children through getAllElements(false), others through
	 * getChildren. The children of all elements are concatenated in input order, and an empty
	 * input yields an empty array.
	 */
	public iComposite[] convert(iComposite[] elements) {
		List<iComposite> children = new ArrayList<iComposite>();
		for(iComposite element : elements) {
			if(! (element instanceof iFilteredComposite)) {
				Enumeration<? extends iComposite> en = element.getChildren();
				while(en.hasMoreElements()) {
					children.add(en.nextElement());
				}
			} else {
				children.addAll(((iFilteredComposite)element).getAllElements(false));
			}
		}
		return children.toArray(new iComposite[children.size()]);
	}
	
	public Class<?> getChildType() {
		return _container_type;
	}




	@Override
	public Class<?> getTargetType() {
		return _contained_type;
	}
	
}
