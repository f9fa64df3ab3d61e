/*
 * Holds a constant base and an ordered list of replacements, each of which swaps a byte region
 * (offset, length) of the base for another source's value. Assembly and printing walk the
 * replacements in list order, copying base bytes between them. This assumes the list is sorted by
 * offset and free of overlaps, which replaceRegion maintains by inserting at the sorted position.
 * The replacements' sources are its references, and the base is not one of them. Each edit returns
 * a new instance built through create, so subclasses keep their own type.
 */
package com.dalvinia.trainer.playback.datasource2;

import com.dalvinia.util.ConflictListRegion;
import com.dalvinia.util.Coordinates1D;

import java.nio.ByteBuffer;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

/**
 * A constant value with some of its byte regions replaced by other sources: the text of a request
 * field in which the user put data sources.
 */
public class ConstantRegionReplacerDataSource<Implementation> extends AbstractCompoundDataSource<Implementation> implements IConstantRegionReplacerDataSource<Implementation> {
	public ConstantRegionReplacerDataSource(DataSourceInitializer init, ConstantDataSource base, List<Replacement> replacements) {
		super(init);
		_base = base;
		// The caller's list is copied, so the source's replacements can't change after
		// construction.
		_replacements = new ArrayList<Replacement>(replacements);
	}

	protected ConstantRegionReplacerDataSource(DataSourceMetaData meta, ConstantDataSource base, List<Replacement> replacements) {
		super(meta);
		_base = base;
		_replacements = new ArrayList<Replacement>(replacements);
	}

	@Override
	public ConstantDataSource getBaseSource() {
		return _base;
	}

	@Override
	public List<Replacement> getReplacements() {
		return Collections.unmodifiableList(_replacements);
	}

	@Override
	public DataSourceList getReferences() {
		DataSourceList result = new DataSourceList();
		// One entry per replacement, in list order; withReferences pairs them back up by index.
		for (Replacement r : _replacements)
			result.add(r.getDataSource());
		return result;
	}

	@Override
	protected AbstractCompoundDataSource<Implementation> withReferences(List<DataSource> references) {
		List<Replacement> replacements = new ArrayList<Replacement>();
		for (int i = 0; i < _replacements.size(); i++) {
			Replacement r = _replacements.get(i);
			// A null reference drops its replacement, and those base bytes show again. The offsets
			// and lengths of the survivors are kept.
			if (references.get(i) != null)
				replacements.add(new Replacement(r.getOffset(), r.getLength(), references.get(i)));
		}
		// A rebuild from references keeps the same metadata, while an edit through replaceRegion
		// marks the metadata as edited by a human.
		return create(getMetaData(), _base, replacements);
	}

	/**
	 * A source of this class over the base with the given replacements.
	 */
	protected ConstantRegionReplacerDataSource<Implementation> create(DataSourceMetaData meta, ConstantDataSource base, List<Replacement> replacements) {
		// Subclasses override this so that edits and rebuilds return their own class rather than
		// this one.
		return new ConstantRegionReplacerDataSource<Implementation>(meta, base, replacements);
	}

	@Override
	public ConflictListRegion<Replacement> getConflicts(int offset, int length) {
		return Coordinates1D.findConflicts(offset, length, _replacements);
	}

	@Override
	public PartitionableDataSource<Implementation> replaceRegion(int offset, int length, DataSource replacement, DataSourceReplacementConflictHandler handler) {
		List<Replacement> conflicts = new ArrayList<Replacement>();
		// The first conflicting index tells the insert handlers where in the list the new entry
		// goes.
		int first = -1;
		for (int i = 0; i < _replacements.size(); i++) {
			// Conflicts are collected in list order, so they run from the lowest offset up.
			if (overlaps(_replacements.get(i), offset, length)) {
				if (first < 0)
					first = i;
				conflicts.add(_replacements.get(i));
			}
		}
		// A handler that declines leaves the source unchanged and returns this very instance.
		if (!handler.canResolve(offset, length, conflicts))
			return this;
		List<Replacement> result = new ArrayList<Replacement>(_replacements);
		if (handler == DataSourceReplacementConflictHandler.INSERT_BEFORE) {
			// Inserts a zero-length replacement at the start of the first conflict, placed ahead
			// of it in the list, so the new value is emitted just before the conflicting region.
			result.add(first, new Replacement(conflicts.get(0).getOffset(), 0, replacement));
		} else if (handler == DataSourceReplacementConflictHandler.INSERT_AFTER) {
			// Inserts a zero-length replacement at the end of the last conflict, placed after it
			// in the list.
			result.add(first + conflicts.size(), new Replacement(conflicts.get(conflicts.size() - 1).getEnd(), 0, replacement));
		} else {
			// Otherwise the new region swallows every conflict. With an existing (5,5) and a new
			// (7,4), start=min(7,5)=5 and end=max(11,10)=11, giving one replacement (5,6).
			result.removeAll(conflicts);
			int start = offset;
			int end = offset + length;
			for (Replacement r : conflicts) {
				start = Math.min(start, r.getOffset());
				end = Math.max(end, r.getEnd());
			}
			// If the replacement equals the base's own bytes over the merged region, no entry is
			// added, so putting the original text back simply removes the earlier replacement.
			if (!isBaseRegion(replacement, start, end - start)) {
				int at = 0;
				// Stepping past entries that start before the new start keeps the list sorted by
				// offset.
				while (at < result.size() && result.get(at).getOffset() < start)
					at++;
				result.add(at, new Replacement(start, end - start, replacement));
			}
		}
		// With nothing replaced, the plain class collapses back to its base constant. A subclass
		// always stays wrapped, so its type is kept.
		if (result.isEmpty() && getClass() == ConstantRegionReplacerDataSource.class)
			return _base;
		// Every edit that goes through creates a new instance whose metadata is marked as edited
		// by a human.
		return create(getMetaData().edited(new HumanDataSourceAuthor()), _base, result);
	}

	@Override
	public ByteBuffer assemble(DataSourceAssembler assembler) {
		ByteBuffer base = _base.getValue();
		// Offsets in the replacements count from the buffer's position, so every base read adds
		// that start.
		int start = base.position();
		java.io.ByteArrayOutputStream out = new java.io.ByteArrayOutputStream();
		int at = 0;
		for (Replacement r : _replacements) {
			// Copies base bytes from the end of the previous region up to this one. A gap of zero,
			// as with back-to-back regions, is skipped by write.
			write(out, base, start + at, r.getOffset() - at);
			ByteBuffer value = r.getDataSource().assemble(assembler);
			write(out, value, value.position(), value.remaining());
			// Zero-length insertions leave at unchanged, so no base bytes are skipped. For
			// example, base "a=1&b=2" with (2,1) replaced by "42" gives "a=" then "42", then
			// "&b=2" from offset 3.
			at = r.getEnd();
		}
		// Writes the tail after the last region up to the limit.
		write(out, base, start + at, base.limit() - start - at);
		return ByteBuffer.wrap(out.toByteArray()).asReadOnlyBuffer();
	}

	@Override
	public boolean equals(Object o) {
		if (o == null || o.getClass() != getClass())
			return false;
		ConstantRegionReplacerDataSource other = (ConstantRegionReplacerDataSource)o;
		// Equality needs the exact class, the same base and the same list of replacements in the
		// same order.
		return other._base.equals(_base) && other._replacements.equals(_replacements);
	}

	@Override
	public int hashCode() {
		return _base.hashCode() * 31 + _replacements.hashCode();
	}

	@Override
	public String toString() {
		StringBuilder result = new StringBuilder();
		ByteBuffer base = _base.getValue();
		int at = 0;
		for (Replacement r : _replacements) {
			// The printed text shows each replaced region as {source}, with the base bytes between
			// regions decoded as UTF-8.
			result.append(decode(base, at, r.getOffset() - at)).append('{').append(r.getDataSource()).append('}');
			at = r.getEnd();
		}
		// Because getValue is positioned at its start, remaining() is the full length and the tail
		// runs from at to the end.
		return result.append(decode(base, at, base.remaining() - at)).toString();
	}

	/**
	 * Two regions conflict when they share a byte. An empty region (an insertion point) conflicts
	 * with a region that holds it strictly inside, with a region whose bounds hold it, and with
	 * another insertion at the same point.
	 */
	private static boolean overlaps(Replacement r, int offset, int length) {
		// Cases: two insertions conflict only at the same offset. An existing insertion at 10
		// conflicts with a new region (5,5), since its bounds include 10. A new insertion at 10
		// does not conflict with an existing (5,5), but one at 7 does. Two non-empty regions
		// conflict when they share a byte.
		int end = offset + length;
		if (r.getLength() == 0 && length == 0)
			return r.getOffset() == offset;
		if (r.getLength() == 0)
			return r.getOffset() >= offset && r.getOffset() <= end;
		if (length == 0)
			return offset > r.getOffset() && offset < r.getEnd();
		return r.getOffset() < end && r.getEnd() > offset;
	}

	/**
	 * Whether the replacement is the base's own bytes of that region: putting it back removes
	 * the replacement.
	 */
	private boolean isBaseRegion(DataSource replacement, int offset, int length) {
		if (!(replacement instanceof ConstantDataSource))
			return false;
		// Compares bytes through ByteBuffer.equals. A non-constant source is never treated as the
		// base's own text, even if it would produce the same bytes.
		return ((ConstantDataSource)replacement).getValue().equals(_base.getSourceAt(offset, length).getValue());
	}

	private static void write(java.io.ByteArrayOutputStream out, ByteBuffer buffer, int from, int length) {
		// A zero or negative length writes nothing, so touching regions and an empty tail need no
		// special case.
		if (length <= 0)
			return;
		// Reading from a duplicate leaves the shared buffer's position untouched, which keeps
		// later reads of the base from drifting.
		ByteBuffer slice = buffer.duplicate();
		slice.position(from);
		byte[] bytes = new byte[length];
		slice.get(bytes);
		out.write(bytes, 0, length);
	}

	private static String decode(ByteBuffer buffer, int from, int length) {
		java.io.ByteArrayOutputStream out = new java.io.ByteArrayOutputStream();
		// The requested range is counted from the buffer's position, matching how assemble
		// measures offsets.
		write(out, buffer, buffer.position() + from, length);
		return new String(out.toByteArray(), java.nio.charset.StandardCharsets.UTF_8);
	}

	private final ConstantDataSource _base;
	private final List<Replacement> _replacements;
	private static final long serialVersionUID = 1L;
}
