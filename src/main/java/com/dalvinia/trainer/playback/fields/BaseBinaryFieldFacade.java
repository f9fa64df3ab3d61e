/*
 * Represents one field as the byte range from offset to offset+length of a slot's base bytes, and
 * links that range to the source that now fills it. Reads take the raw bytes from the base and,
 * for URL-encoded fields, decode them. getCurrentSource inspects the slot's part source to find
 * what replaces the range. setSource wraps a new source in the encoding unless raw is asked,
 * splices it into the part with replaceRegion and writes the result back to the slot. getChildren
 * parses the raw value into child facades whose ranges are shifted into the same slot, so parent
 * and children edit one shared part.
 */
package com.dalvinia.trainer.playback.fields;

import com.dalvinia.net.http.HttpTransaction;
import com.dalvinia.trainer.playback.datasource2.AutomatedDataSourceAuthor;
import com.dalvinia.trainer.playback.datasource2.ByteArrayDataSource;
import com.dalvinia.trainer.playback.datasource2.ConstantDataSource;
import com.dalvinia.trainer.playback.datasource2.ConstantRegionReplacerDataSource;
import com.dalvinia.trainer.playback.datasource2.DataSource;
import com.dalvinia.trainer.playback.datasource2.DataSourceInitializer;
import com.dalvinia.trainer.playback.datasource2.DataSourceReplacementConflictHandler;
import com.dalvinia.trainer.playback.datasource2.DataSourceReplacementConflictRegionException;
import com.dalvinia.trainer.playback.datasource2.IConstantRegionReplacerDataSource;
import com.dalvinia.trainer.playback.datasource2.PartitionableDataSource;
import com.dalvinia.trainer.playback.datasource2.RegionReplacerDataSource.Replacement;
import com.dalvinia.trainer.playback.datasource2.Transform;
import com.dalvinia.trainer.playback.datasource2.TransformedDataSource;
import com.dalvinia.trainer.playback.datasource2.UrlEncoding;
import com.dalvinia.trainer.playback.fields.parsers.Parser;
import com.dalvinia.trainer.playback.fields.parsers.ParserPreferences;
import com.dalvinia.trainer.playback.fields.parsers.ParserRegistry;

import java.nio.charset.Charset;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.EnumSet;
import java.util.HashSet;
import java.util.List;

/**
 * A field whose value is a region of bytes of a message part. Giving it a source replaces that
 * region of the part's source. When the field is encoded (such as a URL-encoded parameter), its
 * value is shown decoded, and a source given to it is encoded.
 */
public class BaseBinaryFieldFacade extends BaseFieldFacade {
	/**
	 * offset and length are positions in the slot's base bytes, not in the parent's value.
	 */
	BaseBinaryFieldFacade(FieldFacade parent, String name, int index, EnumSet<FieldType> types, FieldSlot slot, int offset, int length, Transform encoding, String charset) {
		super(parent, name, index, types);
		_slot = slot;
		_offset = offset;
		_length = length;
		_encoding = encoding;
		_charset = charset;
	}

	@Override
	public BaseBinaryFieldFacade asBinaryField() {
		return this;
	}

	/**
	 * An encoded field carries both the decoded bytes and the raw bytes, together with its
	 * encoding.
	 */
	public BinaryValueFieldData getField() {
		byte[] raw = getRawValue();
		if (_encoding == null)
			return new BinaryValueFieldData(raw);
		return new EncodedBinaryFieldData(decode(raw), raw, _encoding);
	}

	/**
	 * The character set of the field's text, or null when not known.
	 */
	public String getTextCharsetName() {
		return _charset;
	}

	@Override
	public String getDisplayValue() {
		// Example: the raw value "a+b%26" of a URL-encoded field shows as "a b&", whereas
		// getStringValue would show the raw text.
		byte[] raw = getRawValue();
		return new String(_encoding == null ? raw : decode(raw), charset());
	}

	@Override
	public String getStringValue() {
		return new String(getRawValue(), charset());
	}

	@Override
	public DataSource getRecordedSource() {
		byte[] raw = getRawValue();
		// The recorded value is given decoded, so it matches the text a user sees and enters.
		return new ByteArrayDataSource<Object>(DataSourceInitializer.createNewContext(AutomatedDataSourceAuthor.Recorded), _encoding == null ? raw : decode(raw));
	}

	@Override
	public DataSource getCurrentSource(boolean decoded) {
		// Which case applies depends on the kind of source currently in the slot.
		DataSource part = _slot.getSource();
		DataSource result;
		if (part instanceof IConstantRegionReplacerDataSource) {
			result = sourceOfRegion((IConstantRegionReplacerDataSource)part);
		} else if (part instanceof ConstantDataSource) {
			// A constant part holds no replacements, so the field still has its recorded value.
			result = getRecordedSource();
			// the recorded source of an encoded field is its decoded value
			return decoded || _encoding == null ? result : new TransformedDataSource<Object>(DataSourceInitializer.createNewContext(AutomatedDataSourceAuthor.Recorded), result, _encoding);
		} else {
			// Any other part can't be split into regions, so it is this field's source only when
			// the field spans the whole base.
			return _offset == 0 && _length == getBase().length ? part : null;
		}
		// Undoes the wrapping that setSource adds: with decoded set, a Transformed(x, URL) on a
		// URL-encoded field yields x itself.
		if (decoded && _encoding != null && result instanceof TransformedDataSource && ((TransformedDataSource)result).getTransformation().equals(_encoding))
			return ((TransformedDataSource)result).getSource();
		return result;
	}

	/**
	 * The replacing source when one replaces the region exactly; else the part itself when the
	 * field is the whole part; else the recorded value when no replacement touches the region, the
	 * region with the replacements inside it when all lie inside, and null when one overlaps it
	 * partly.
	 */
	private DataSource sourceOfRegion(IConstantRegionReplacerDataSource<?> part) {
		List<Replacement> inside = new ArrayList<Replacement>();
		int end = _offset + _length;
		for (Replacement r : part.getReplacements()) {
			// A zero-length replacement (an insertion) touches the field anywhere from its start
			// to its end inclusive; any other replacement must overlap it. Example: for offset 10
			// and length 5, an insertion at 15 touches, but a replacement at 15 of length 2 does
			// not.
			boolean touches = r.getLength() == 0 ? r.getOffset() >= _offset && r.getOffset() <= end : r.getOffset() < end && r.getEnd() > _offset;
			if (!touches)
				continue;
			// An exact match returns at once, before the whole-part check below.
			if (r.getOffset() == _offset && r.getLength() == _length && r.getLength() > 0)
				return r.getDataSource();
			// Example: a field covering 10 to 15 and a replacement covering 8 to 12 overlap
			// partly, so no single source describes the field.
			if (r.getOffset() < _offset || r.getEnd() > end)
				return null;
			// Shifts the replacement into the field's own coordinates, so one at 12 of length 2
			// becomes offset 2.
			inside.add(new Replacement(r.getOffset() - _offset, r.getLength(), r.getDataSource()));
		}
		if (_offset == 0 && _length == getBase().length)
			return part;
		if (inside.isEmpty())
			return _encoding == null ? getRecordedSource() : new TransformedDataSource<Object>(DataSourceInitializer.createNewContext(AutomatedDataSourceAuthor.Recorded), getRecordedSource(), _encoding);
		// The inner replacements are laid over the field's raw bytes, forming a source for just
		// this field.
		ConstantDataSource base = new ByteArrayDataSource<Object>(DataSourceInitializer.createNewContext(AutomatedDataSourceAuthor.Recorded), getRawValue());
		return new ConstantRegionReplacerDataSource<Object>(DataSourceInitializer.createUserInitiatedContext(), base, inside);
	}

	@Override
	@SuppressWarnings("unchecked")
	public void setSource(DataSource source, boolean raw, DataSourceReplacementConflictHandler handler) throws DataSourceReplacementConflictRegionException {
		// A read-only slot fails before anything is computed.
		if (!_slot.isEditable())
			throw new UnsupportedOperationException(getDisplayName() + " is read only");
		// For an encoded field the new source is wrapped so that its value is encoded on assembly,
		// unless raw says the source already yields encoded bytes.
		DataSource replacement;
		// Clearing the source, or passing back a recorded source authored as Recorded, restores
		// the bytes. Raw bytes are used here because the recorded source holds the decoded value.
		if (source == null || (source.equals(getRecordedSource()) && AutomatedDataSourceAuthor.Recorded.equals(source.getMetaData() == null ? null : source.getMetaData().getInitialAuthor())))
			// back to the recorded bytes
			replacement = new ByteArrayDataSource<Object>(DataSourceInitializer.createNewContext(AutomatedDataSourceAuthor.Recorded), getRawValue());
		else if (_encoding != null && !raw)
			replacement = new TransformedDataSource<Object>(DataSourceInitializer.createUserInitiatedContext(), source, _encoding);
		else
			replacement = source;
		DataSource part = _slot.getSource();
		// Only a partitionable part can have one region replaced.
		if (!(part instanceof PartitionableDataSource))
			throw new UnsupportedOperationException(getDisplayName() + " is inside a source that cannot be split");
		PartitionableDataSource partitionable = (PartitionableDataSource)part;
		PartitionableDataSource result = partitionable.replaceRegion(_offset, _length, replacement, handler);
		// An unchanged part means replaceRegion did not apply the replacement. Any overlapping
		// replacements are reported as a conflict; with none, the call ends and the slot stays as
		// it was.
		if (result == partitionable) {
			List<Replacement> conflicts = conflicts(part);
			if (!conflicts.isEmpty())
				throw new DataSourceReplacementConflictRegionException(source, new Replacement(_offset, _length, replacement), conflicts);
			return;
		}
		// replaceRegion's result is a separate source, so the slot changes only here.
		_slot.setSource(result);
	}

	private List<Replacement> conflicts(DataSource part) {
		List<Replacement> result = new ArrayList<Replacement>();
		if (!(part instanceof IConstantRegionReplacerDataSource))
			return result;
		int end = _offset + _length;
		for (Replacement r : ((IConstantRegionReplacerDataSource<?>)part).getReplacements()) {
			// Collects replacements that overlap the field without matching it exactly, since an
			// exact match would be replaced rather than conflict. Example: for a field covering 10
			// to 15, a replacement at 14 of length 3 conflicts.
			if (r.getOffset() < end && r.getEnd() > _offset && !(r.getOffset() == _offset && r.getLength() == _length))
				result.add(r);
		}
		return result;
	}

	/**
	 * The fields this one holds, found by the parser the user chose for it or by its default
	 * parser; null when the value is not in the parser's format.
	 */
	@Override
	public List<? extends FieldFacade> getChildren() {
		Parser parser = getParser();
		// No parser means no children: an empty list, unlike the null returned when parsing fails.
		if (parser == null)
			return new ArrayList<FieldFacade>();
		try {
			// The child encoding applies only to fields found by the default parser; children from
			// a parser the user chose get no encoding.
			return createChildren(parser.parse(getRawValue()), parser.getFieldType(), parser == getDefaultParser() ? getChildEncoding() : null);
		} catch (IllegalArgumentException e) {
			return null;
		}
	}

	/**
	 * The parser for this field's value: the user's choice when the field respects it, else the
	 * default.
	 */
	Parser getParser() {
		// Preferences are kept per transaction. A field that doesn't respect preferences, or whose
		// slot has no transaction, uses the default parser.
		if (respectsParserPreferences()) {
			HttpTransaction txn = _slot.getTransaction();
			ParserPreferences prefs = txn == null ? null : txn.getParserPreferences();
			// A preference that resolves to no parser falls back to the default too.
			if (prefs != null && prefs.peekPreferredParser(this) != null) {
				Parser preferred = prefs.getPreferredParser(this, new HashSet<Object>());
				if (preferred != null)
					return preferred;
			}
		}
		return getDefaultParser();
	}

	/**
	 * The parser used when the user chose none; null when the value is not split.
	 */
	Parser getDefaultParser() {
		// The base field is a leaf; subclasses such as ValueFacade override this.
		return null;
	}

	/**
	 * The encoding of the values of the fields the default parser finds.
	 */
	Transform getChildEncoding() {
		return null;
	}

	List<FieldFacade> createChildren(List<Parser.ParsedField> parsed, FieldType type, Transform encoding) {
		List<FieldFacade> result = new ArrayList<FieldFacade>(parsed.size());
		// index numbers the children in parse order.
		int index = 0;
		for (Parser.ParsedField f : parsed) {
			// Parser offsets are relative to this field's value, and adding _offset places them in
			// the slot's base: a name at 4 in a field at 20 sits at 24. A negative name offset
			// marks a plain value, which is named after the parser's field type.
			if (f._name_offset >= 0)
				result.add(new NameValueFieldFacade(this, index++, EnumSet.of(FieldType.NameValuePair, type), _slot,
					_offset + f._offset, f._length, _offset + f._name_offset, f._name_length, _offset + f._value_offset, f._value_length, encoding, _charset));
			else
				result.add(new ValueFacade(this, type.name(), index++, EnumSet.of(type), _slot, _offset + f._offset, f._length, encoding, _charset));
		}
		return result;
	}

	byte[] getBase() {
		return _slot.getBase();
	}

	byte[] getRawValue() {
		byte[] base = getBase();
		// A range past the end of the base gives an empty value instead of an exception, for
		// example offset 10 and length 5 on a 12-byte base.
		if (_offset + _length > base.length)
			return new byte[0];
		return Arrays.copyOfRange(base, _offset, _offset + _length);
	}

	FieldSlot getSlot() {
		return _slot;
	}

	int getOffset() {
		return _offset;
	}

	int getLength() {
		return _length;
	}

	String getCharset() {
		return _charset;
	}

	private Charset charset() {
		try {
			// An unknown or malformed charset name falls back to UTF-8, the same as no name at
			// all.
			return _charset == null ? StandardCharsets.UTF_8 : Charset.forName(_charset);
		} catch (IllegalArgumentException e) {
			return StandardCharsets.UTF_8;
		}
	}

	private byte[] decode(byte[] raw) {
		// Only URL encoding is decoded; a field with any other transform shows its raw bytes.
		return _encoding == UrlEncoding.URL_ENCODING ? UrlEncoding.decode(raw) : raw;
	}

	/**
	 * A value found by a parser: the user may choose a parser for it, and a value that looks like
	 * JSON or XML is split as such.
	 */
	static class ValueFacade extends BaseBinaryFieldFacade {
		ValueFacade(FieldFacade parent, String name, int index, EnumSet<FieldType> types, FieldSlot slot, int offset, int length, Transform encoding, String charset) {
			super(parent, name, index, types, slot, offset, length, encoding, charset);
		}

		@Override
		public boolean respectsParserPreferences() {
			// Values let the user pick their parser, unlike the base field.
			return true;
		}

		@Override
		Parser getDefaultParser() {
			// Chosen from the current raw bytes on each call, so the children follow the value now
			// in the base; a null from the registry leaves the value without children.
			return ParserRegistry.getValueParser(getRawValue());
		}
	}

	/**
	 * The slot supplies both the base bytes that offsets index into and the part source that
	 * setSource edits.
	 */
	private final FieldSlot _slot;
	private final int _offset;
	private final int _length;
	/**
	 * Null when the field's bytes are used as they are, with no decoding or encoding.
	 */
	private final Transform _encoding;
	/**
	 * Null means UTF-8 is used when converting to text.
	 */
	private final String _charset;
}
