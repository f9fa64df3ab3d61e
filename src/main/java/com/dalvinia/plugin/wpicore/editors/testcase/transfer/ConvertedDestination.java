/*
 * Wraps another destination and passes elements through a converter before storing them. rollback,
 * the sequential-view hint and getStoredElements delegate to the wrapped destination, so the
 * stored elements are the converted ones rather than the originals.
 */
package com.dalvinia.plugin.wpicore.editors.testcase.transfer;

import com.webperfcenter.model.iComposite;

/**
 * A wrapper for another destination which only stores elements after transforming its source list
 * with a supplied converter
 *
 */
class ConvertedDestination implements ElementDestination {

	private final ElementDestination _destination;
	private final ElementHeirarchyConverter _converter;
	
	public ConvertedDestination(ElementDestination destination,
								  ElementHeirarchyConverter converter) {
		_destination = destination;
		_converter = converter;
	}
	
	@Override
	public void storeElements(iComposite[] txns) {
		_destination.storeElements(_converter.convert(txns));

	}

	@Override
	public void rollback() {
		_destination.rollback();
	}

	

	@Override
	public boolean isSequentialViewRecommended() {
		return _destination.isSequentialViewRecommended();
	}

	@Override
	public iComposite[] getStoredElements() {
		return _destination.getStoredElements();
	}

	@Override
	public Class<?> getChildType() {
		// The child type comes from the converter, not from the wrapped destination.
		return _converter.getChildType();
	}

}
