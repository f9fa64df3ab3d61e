package com.dalvinia.plugin.wpicore.editors.testcase.transfer;

import com.webperfcenter.net.WebPage;
import com.dalvinia.net.http.HttpTransaction;

import org.eclipse.swt.dnd.Clipboard;
import org.eclipse.swt.dnd.Transfer;
import org.eclipse.swt.dnd.TransferData;

/**
 * An enum that can find the best {@link Transfer} source type for incoming data; can be used to handle 
 * source conversions, or drop validation
 *
 */
enum CopySourceFactory {
		WEBPAGE_SOURCE(WebPage.class, TestcaseElementCopyManager.WEB_PAGE_TRANSFER) {
			@Override
			public ElementSource convertToSource(Object data) {
				// The incoming data must be an array of the matching element type, or the cast
				// throws ClassCastException.
				return new WebPageSource((WebPage[])data,true);
			}
		},
		TRANSACTION_SOURCE(HttpTransaction.class,TestcaseElementCopyManager.TRANSACTION_TRANSFER) {
			@Override
			public ElementSource convertToSource(Object data) {
				return new TransactionSource((HttpTransaction[])data,true);
			}
		};
		private final Class<?> _incoming_type;
		private final Transfer _clipboard_transfer;
		
		
		CopySourceFactory(Class<?> type, 
							Transfer transfer) {
			_incoming_type = type;
			_clipboard_transfer = transfer;
		}
		
		public abstract ElementSource convertToSource(Object data);
		
		public Class<?> getElementType() {
			return _incoming_type;
		}
		
		/**
		 * Reads only this factory's transfer from the clipboard.
		 */
		public ElementSource getSource(Clipboard clippy) {
			return convertToSource(clippy.getContents(_clipboard_transfer));
		}
		
		public boolean isValidFor(TransferData data) {
			return _clipboard_transfer.isSupportedType(data);
		}
		
		public Transfer getTransfer() {
			return _clipboard_transfer;
		}
		
		/**
		 * False for an empty list of types.
		 */
		public boolean isValidForAny(TransferData... data) {
			for(TransferData td : data) {
				if(isValidFor(td)) {
					return true;
				}
			}
			return false;
		}
		
		/**
		 * Return the "best" {@link CopySourceFactory} to handle incoming data; if no valid type
		 * exits, the method will return <code>null</code>
		 * @param datatypes the available transfer data types
		 * @return the first factory supporting any of the types, or <code>null</code>
		 */
		public static CopySourceFactory getBestFactory(TransferData... datatypes) {
			//right now, list shouldn't be long enough to warrent a hash table
			for(CopySourceFactory factory : CopySourceFactory.values()) {
				if(factory.isValidForAny(datatypes)) {
					return factory;
				}

			}
			return null;
		}
		
		/**
		 * Matches on both the transfer type and the runtime element type of the data array.
		 * Non-array data returns null; null data throws NullPointerException.
		 */
		public static CopySourceFactory getBestFactory(TransferData datatype, Object data) {
			Class<?> elementtype = data.getClass().getComponentType();
			if(elementtype==null) {
				return null;
			}
			
			//right now, list shouldn't be long enough to warrent a hash table
			for(CopySourceFactory factory : CopySourceFactory.values()) {
				if(factory._clipboard_transfer.isSupportedType(datatype) 
						&& factory._incoming_type.isAssignableFrom(elementtype)) {
					return factory;
				}

			}
			return null;
		}

	}
