/*
 * A slot is the byte container that field offsets point into. RequestPart reads and writes one
 * numbered part of a transaction's request, always going through the transaction, so every read
 * sees the last write. Fixed wraps constant bytes and refuses writes. getBase gives the recorded
 * bytes that parsers split, independent of any edits.
 */
package com.dalvinia.trainer.playback.fields;

import com.dalvinia.net.http.HttpTransaction;
import com.dalvinia.trainer.playback.datasource2.ConstantDataSource;
import com.dalvinia.trainer.playback.datasource2.DataSource;
import com.dalvinia.trainer.playback.datasource2.IConstantRegionReplacerDataSource;
import com.dalvinia.trainer.playback.datasource2.PartitionableDataSource;
import com.dalvinia.trainer.playback.datasource2.RequestDataSource;

import java.nio.ByteBuffer;

/**
 * The part of a message that fields are regions of: a part of a transaction's request source
 * (editable), or fixed bytes of a message (read only).
 */
abstract class FieldSlot {
	/**
	 * The source of the part.
	 */
	abstract DataSource getSource();

	abstract void setSource(PartitionableDataSource source);

	abstract boolean isEditable();

	HttpTransaction getTransaction() {
		return null;
	}

	/**
	 * The recorded bytes of the part, which fields are found in.
	 */
	byte[] getBase() {
		DataSource source = getSource();
		ByteBuffer value;
		// For a source with replaced regions, the base source's value is used, so edits do not
		// move field offsets. Constants give their own value, and any other source yields no bytes
		// and thus no fields.
		if (source instanceof IConstantRegionReplacerDataSource)
			value = ((IConstantRegionReplacerDataSource)source).getBaseSource().getValue();
		else if (source instanceof ConstantDataSource)
			value = ((ConstantDataSource)source).getValue();
		else
			return new byte[0];
		byte[] bytes = new byte[value.remaining()];
		// Reading through a duplicate leaves the source buffer's position as it was; the array is
		// a new copy each call.
		value.duplicate().get(bytes);
		return bytes;
	}

	/**
	 * A part of the request of a transaction.
	 */
	static class RequestPart extends FieldSlot {
		RequestPart(HttpTransaction txn, int part) {
			_txn = txn;
			_part = part;
		}

		static RequestDataSource getRequest(HttpTransaction txn) {
			RequestDataSource request = txn.getRequestDataSource();
			// A transaction with no request source yet is read as its recorded request.
			return request != null ? request : RequestDataSource.createRecorded(txn.getRequest());
		}

		@Override
		DataSource getSource() {
			return getRequest(_txn).getPart(_part);
		}

		@Override
		void setSource(PartitionableDataSource source) {
			// The whole request source is rebuilt with this one part swapped in and stored on the
			// transaction, where the next getSource finds it.
			_txn.setRequestDataSource(getRequest(_txn).withPart(_part, source));
		}

		@Override
		boolean isEditable() {
			return true;
		}

		@Override
		HttpTransaction getTransaction() {
			return _txn;
		}

		private final HttpTransaction _txn;
		private final int _part;
	}

	/**
	 * Bytes of a message that are only read.
	 */
	static class Fixed extends FieldSlot {
		Fixed(ConstantDataSource source) {
			_source = source;
		}

		@Override
		DataSource getSource() {
			return _source;
		}

		@Override
		void setSource(PartitionableDataSource source) {
			throw new UnsupportedOperationException("the fields of this message are read only");
		}

		@Override
		boolean isEditable() {
			return false;
		}

		private final ConstantDataSource _source;
	}
}
