package com.dalvinia.plugin.wpicore.editors.testcase.transfer;

import com.dalvinia.plugin.wpicore.editors.testcase.TestcaseEditorPane;

import org.eclipse.swt.dnd.TransferData;

/**
 * A derivative of the incoming transit context that verifies incoming data is from
 * a testcase element transfer type
 */
class CopyDropContext extends IncomingDropContext {
	private final CopySourceFactory _copy_factory;

	public CopyDropContext(TestcaseEditorPane editor,
							CopySourceFactory factory) {
		super(editor,factory.getElementType());
		_copy_factory = factory;
		
	}

	/**
	 * Accepts only data types supported by this factory's transfer; other testcase element types
	 * are rejected.
	 */
	@Override
	public boolean validateWithType(TransferData data) {
		if(_copy_factory.isValidFor(data)) {
			return true;
		} else {
			return false;
		}
		
	}

	/**
	 * The factory casts the data to its own array type, so data must come from this factory's
	 * transfer.
	 */
	@Override
	protected ElementSource createSource(Object data) {
		return _copy_factory.convertToSource(data);
	}

	@Override
	protected String getOperationKey() {
		return "Copy_X";
	}
	
}
