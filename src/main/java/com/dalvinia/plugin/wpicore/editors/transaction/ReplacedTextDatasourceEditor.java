/*
 * Shows a data source's bytes decoded as text in a read-only source viewer, with an annotation
 * over each region that is already replaced by another data source, and toolbar actions to add,
 * edit and remove such replacements, plus find. Post-selection events drive refreshActions, which
 * enables each action from the annotations that overlap the text selection. setSource decodes the
 * chosen source with RegionReader and rebuilds _annotations and the viewer's annotation model. The
 * add and edit actions call replaceRegion on _current_source, then let AnnotationSynchronizer
 * reconcile the affected annotations with the new source's replacements before fireChangeEvent.
 * _current_source, _annotations, _charset and _name are shared by all of these steps.
 */
package com.dalvinia.plugin.wpicore.editors.transaction;

import com.webperfcenter.util.Debug;
import com.webperfcenter.util.TextFactory;
import com.dalvinia.plugin.wpicore.content.SourceViewerProxy;
import com.dalvinia.swt.WPImageCache;
import com.dalvinia.trainer.playback.datasource.FixedValueSource;
import com.dalvinia.trainer.playback.datasource2.ConcatenatingDataSource;
import com.dalvinia.trainer.playback.datasource2.ConstantDataSource;
import com.dalvinia.trainer.playback.datasource2.DataSource;
import com.dalvinia.trainer.playback.datasource2.DataSourceInitializer;
import com.dalvinia.trainer.playback.datasource2.DataSourceReplacementConflictHandler;
import com.dalvinia.trainer.playback.datasource2.DataSourceReplacementConflictRegionException;
import com.dalvinia.trainer.playback.datasource2.IConstantRegionReplacerDataSource;
import com.dalvinia.trainer.playback.datasource2.IndependantConstantRegion;
import com.dalvinia.trainer.playback.datasource2.PartitionableDataSource;
import com.dalvinia.trainer.playback.datasource2.RegionReplacerDataSource;
import com.dalvinia.util.ConflictListRegion;
import com.dalvinia.util.Coordinates1D;
import com.dalvinia.util.SimpleRegion;

import java.util.ArrayList;
import java.util.Collections;
import java.util.EnumSet;
import java.util.LinkedList;
import java.util.List;
import java.util.ListIterator;

import org.eclipse.jface.action.Action;
import org.eclipse.jface.action.IAction;
import org.eclipse.jface.action.ToolBarManager;
import org.eclipse.jface.text.IRegion;
import org.eclipse.jface.text.ITextSelection;
import org.eclipse.jface.text.Region;
import org.eclipse.jface.text.source.AnnotationPainter;
import org.eclipse.jface.text.source.DefaultAnnotationHover;
import org.eclipse.jface.text.source.IAnnotationModel;
import org.eclipse.jface.text.source.ISourceViewer;
import org.eclipse.jface.viewers.IPostSelectionProvider;
import org.eclipse.jface.viewers.ISelection;
import org.eclipse.jface.viewers.ISelectionChangedListener;
import org.eclipse.jface.viewers.SelectionChangedEvent;
import org.eclipse.jface.window.Window;
import org.eclipse.swt.SWT;
import org.eclipse.swt.layout.GridData;
import org.eclipse.swt.layout.GridLayout;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Control;
import org.eclipse.swt.widgets.ToolBar;
import org.eclipse.ui.texteditor.FindReplaceAction;

/**
 * A datasource editor that displays the datasource's byte stream converted to text and allows
 * the replacement of individual regions with other datasources.
 */
public class ReplacedTextDatasourceEditor
extends DatasourceEditor
{
	/**
	 * Lays out a right-aligned toolbar above a viewer that fills the rest of the body; the find
	 * action is built only after the viewer exists, because it needs the viewer's find/replace
	 * target.
	 */
	public ReplacedTextDatasourceEditor(
		DatasourceEditorInitializationContext context,
		Composite parent)
	{
		super(context, parent);

		_body = new Composite(parent, SWT.NONE);
		_body.setLayout(new GridLayout());

		ToolBarManager toolbar = new ToolBarManager(SWT.FLAT|SWT.HORIZONTAL);
		WPImageCache images = WPImageCache.getInstance();

		// The id is the anchor that lets the find action be inserted ahead of this item.
		_edit_sources.setId(ID_EDIT);
		_edit_sources.setImageDescriptor(images.getImageDescriptor("edit.gif"));
		toolbar.add(_edit_sources);

		_add_sources.setImageDescriptor(images.getImageDescriptor("add_button.gif"));
		toolbar.add(_add_sources);

		_remove_sources.setImageDescriptor(images.getImageDescriptor("delete_button.gif"));
		toolbar.add(_remove_sources);

		ToolBar toolbar_control = toolbar.createControl(_body);
		GridData layout = new GridData(SWT.END, SWT.FILL, false, false);
		toolbar_control.setLayoutData(layout);

		_viewer = SourceViewerProxy.createProxy(
			_body,
			SWT.READ_ONLY | SWT.V_SCROLL | SWT.H_SCROLL,
			DATASOURCE_INSERTION_ANNOTATION_TYPE,
			DATASOURCE_REGION_ANNOTATION_TYPE);
		initViewer();

		Control code = _viewer.getControl();
		layout = new GridData(SWT.FILL, SWT.FILL, true, true);
		code.setLayoutData(layout);

		_find_action = new FindReplaceAction(
			TextFactory.getDefaultFactory().getUnifiedBundle(),
			"ReplacedTextDatasourceEditor.Find.",
			parent.getShell(),
			_viewer.getViewer().getFindReplaceTarget());
		_find_action.setImageDescriptor(images.getImageDescriptor("find.gif"));
		// Placed ahead of the edit item, so find comes first in the toolbar.
		toolbar.insertBefore(ID_EDIT, _find_action);

		// Pushes the find item, added after the toolbar control was created, into that control.
		toolbar.update(false);

		hookActionListeners();
		// A null selection disables add, edit and remove until a text selection arrives.
		refreshActions(null);
	}

	/**
	 * Insertion-type annotations are drawn by DataSourceInsertionPainter, which the painter finds
	 * through the TextInsertion strategy id.
	 */
	private void initViewer()
	{
		AnnotationPainter painter = _viewer.getPainter();
		painter.addDrawingStrategy(TEXT_INSERTION_DRAWING_STRATEGY_ID, new DataSourceInsertionPainter());
		painter.addAnnotationType(DATASOURCE_INSERTION_ANNOTATION_TYPE, TEXT_INSERTION_DRAWING_STRATEGY_ID);

		ISourceViewer sourceviewer = _viewer.getViewer();
		sourceviewer.setAnnotationHover(new DefaultAnnotationHover());
		sourceviewer.setEditable(false);
		// The viewer stays empty until setSource supplies a document.
		_viewer.setDocument(""); // blank for now
	}

	/**
	 * Only insert-before and insert-after are offered when adding over existing replacements; a
	 * new set is built on each call because callers prune it in place.
	 */
	static EnumSet<DataSourceReplacementConflictHandler> getConflictHandlersOnAdd()
	{
		return EnumSet.of(
			DataSourceReplacementConflictHandler.INSERT_BEFORE,
			DataSourceReplacementConflictHandler.INSERT_AFTER);
	}

	/**
	 * Both a null selection and a read-only context leave annotations null, which disables all
	 * three actions; remove needs at least one overlapping annotation.
	 */
	void refreshActions(ITextSelection selection)
	{
		List<AnnotationAssignment> annotations = null;
		if (selection != null && !_init_context._read_only)
			annotations = getAffectedAnnotations(selection);

		_remove_sources.setEnabled(
			(annotations != null && !annotations.isEmpty()));
		_edit_sources.setEnabled(
			(annotations != null && canEdit(selection, annotations)));
		_add_sources.setEnabled(
			(annotations != null && canAddInto(selection, annotations)));
	}

	/**
	 * One overlapping annotation can always be edited; several only when the selection starts at
	 * the first one's offset and ends at the last one's end. With annotations at 10..15 and
	 * 20..30, a selection at offset 10 of length 20 ends at 30 and is accepted, but one at offset
	 * 12 is not.
	 */
	boolean canEdit(ITextSelection selection, List<AnnotationAssignment> annotations)
	{
		switch (annotations.size())
		{
			case 0:
				return false;
			case 1:
				return true;
			default:
				if (annotations.get(0).getOffset() == selection.getOffset()
				&& annotations.get(annotations.size()-1).getEnd() == selection.getOffset()+selection.getLength())
					return true;
				else
					return false;
		}
	}

	/**
	 * An empty overlap always allows adding; otherwise the insert handlers are pruned against a
	 * conflict built from the selection and its overlapping annotations, and adding is allowed
	 * only if one survives.
	 */
	private static boolean canAddInto(ITextSelection selection, List<AnnotationAssignment> affectedannotations)
	{
		if (affectedannotations.isEmpty())
			return true;

		EnumSet<DataSourceReplacementConflictHandler> handlers = getConflictHandlersOnAdd();
		DataSourceConflictResolutionPrompt.refineValidHandlers(
			new DataSourceReplacementConflictRegionException(
				null, new SimpleRegion(selection.getOffset(), selection.getLength()), affectedannotations),
			handlers);

		return !handlers.isEmpty();
	}

	/**
	 * Post-selection events arrive after the selection settles; a selection that is not a text
	 * selection becomes null and disables the actions.
	 */
	private void hookActionListeners()
	{
		ISourceViewer viewer = _viewer.getViewer();

		if (viewer instanceof IPostSelectionProvider)
		{
			((IPostSelectionProvider)viewer).addPostSelectionChangedListener(
				new ISelectionChangedListener()
				{
					@Override
					public void selectionChanged(SelectionChangedEvent event)
					{
						ISelection selection = event.getSelection();
						ITextSelection textselect = null;
						if (selection instanceof ITextSelection)
							textselect = (ITextSelection)selection;

						refreshActions(textselect);
					}
				});
		}
	}

	/**
	 * Passing the source that is already shown returns early, keeping the current document and
	 * annotations.
	 */
	@Override
	public void setSource(DatasourceEditorSelectionContext context)
	{
		DataSource source = context.getSource();
		if (source == _current_source)
			return;

		_name = context.getName();
		if (source instanceof IConstantRegionReplacerDataSource)
		{
			IConstantRegionReplacerDataSource replacer = (IConstantRegionReplacerDataSource)source;

			ConstantDataSource basesource = replacer.getBaseSource();
			// The charset comes from the base source when it is a FixedValueSource, otherwise from
			// the context.
			if (basesource instanceof FixedValueSource)
				_charset = ((FixedValueSource)basesource).getCharsetName();
			else
				_charset = context.getTextCharsetName();

			RegionReader reader = new RegionReader(_name, replacer, _charset);
			reader.decode();
			_annotations = reader.getAnnotations();

			// The model is filled before it is handed to the viewer with the decoded text.
			IAnnotationModel annotationmodel = _viewer.createAnnotationModel();

			addAnnotations(annotationmodel);
			_viewer.setDocument(reader.getDecodedContent().toString(), annotationmodel);
			_current_source = replacer;
		}
		else
		{
			// Without replacements, the context's text source is decoded and stored as the current
			// source, and no annotations exist.
			ConstantDataSource datasource = context.getTextSource();
			if (datasource instanceof FixedValueSource)
				_charset = ((FixedValueSource)datasource).getCharsetName();
			else
				_charset = context.getTextCharsetName();

			RegionReader reader = new RegionReader(_name, datasource, _charset);
			reader.decode();

			_viewer.setDocument(reader.getDecodedContent().toString());
			_annotations = new LinkedList<AnnotationAssignment>();
			_current_source = datasource;
		}

		refreshActions(null);
		// Lets the find action re-check its enablement against the new document.
		_find_action.update();
	}

	@Override
	public DataSource getSource()
	{
		// Returns whatever setSource or the last applied action stored, cast to DataSource.
		return (DataSource)_current_source;
	}

	void addAnnotations(IAnnotationModel model)
	{
		for (AnnotationAssignment assignment : _annotations)
			model.addAnnotation(assignment.getAnnotation(), assignment.getPosition());
	}

	List<AnnotationAssignment> getAffectedAnnotations()
	{
		return getAffectedAnnotations(_viewer.getSelection());
	}

	/**
	 * A null selection gives an immutable empty list, so callers must not add to or clear it;
	 * otherwise the result holds the assignments whose ranges overlap the selection.
	 */
	List<AnnotationAssignment> getAffectedAnnotations(ITextSelection textselect)
	{
		if (textselect == null)
			return Collections.emptyList();

		return Coordinates1D.findConflicts(
			textselect.getOffset(), textselect.getLength(), _annotations).getConflicts();
	}

	@Override
	public Control getControl()
	{
		return _body;
	}

	/**
	 * Clearing the passed list also drops the entries from any list it is a view of, as when
	 * update passes a subList.
	 */
	void removeAnnotations(List<AnnotationAssignment> affected_assignments)
	{
		IAnnotationModel model = _viewer.getViewer().getAnnotationModel();
		for (AnnotationAssignment aa : affected_assignments)
			model.removeAnnotation(aa.getAnnotation());

		affected_assignments.clear();
	}

	/**
	 * One assignment per replaced region of the current document, rebuilt by each setSource.
	 */
	List<AnnotationAssignment> _annotations = new LinkedList<AnnotationAssignment>();
	/**
	 * An empty fixed source, so getSource and the actions have a non-null source before setSource
	 * is first called.
	 */
	PartitionableDataSource _current_source = new FixedValueSource(DataSourceInitializer.createUserInitiatedContext(), "");
	/** The character encoding used by the current source. */
	String _charset;
	String _name;

	/**
	 * Reconciles the assignments that overlapped an edited selection with the replacements found,
	 * after replaceRegion, in the new source's binary region. It must be built after
	 * _current_source is updated, since the constructor queries that source; a source with no
	 * replacer yields an empty list, so update then removes every affected assignment.
	 */
	class AnnotationSynchronizer
	{
		public AnnotationSynchronizer(int expected_text_offset, int expected_text_length, IRegion binaryposition, List<AnnotationAssignment> assignments)
		{
			_expected_text_offset = expected_text_offset;
			_expected_text_length = expected_text_length;
			_expected_replacement_region = binaryposition;
			_affected_assignments = assignments;

			if (_current_source instanceof IConstantRegionReplacerDataSource)
			{
				_new_replacements = ((IConstantRegionReplacerDataSource)_current_source)
					.getConflicts(_expected_replacement_region.getOffset(), _expected_replacement_region.getLength())
					.getConflicts();
			}
			else
				_new_replacements = Collections.emptyList();
		}

		/**
		 * Walks both lists in step. Equal entries are kept; on a mismatch, an expected replacement
		 * still found further on means the found one is new and is inserted, otherwise the
		 * assignment's replacement is gone and it is deleted. Old [A,B] against new [A,N,B]
		 * inserts N before B; old [A,B] against new [A] removes B once the replacements run out.
		 */
		public void update()
		{
			_replacement_iterator = _new_replacements.listIterator();
			_assignment_updates = _affected_assignments.listIterator();

			while (_assignment_updates.hasNext())
			{
				// Every assignment still unvisited has no matching replacement, so the rest are
				// removed together.
				if (!_replacement_iterator.hasNext())
				{
					removeAnnotations(_affected_assignments.subList(
						_assignment_updates.nextIndex(), _affected_assignments.size()));
					return;
				}

				AnnotationAssignment assignment = _assignment_updates.next();
				RegionReplacerDataSource.Replacement expected = assignment.getReplacementRegion();
				RegionReplacerDataSource.Replacement found = _replacement_iterator.next();
				if (expected.equals(found))
					continue;

				if (isReplacementAhead(expected))
				{
					// Stepping back makes the insertion land before this assignment, and the next
					// pass compares it again.
					_assignment_updates.previous();
					foundInsertion(found);
				}
				else
				{
					// Stepping back offers the same found replacement to the next assignment.
					_replacement_iterator.previous();
					foundDeletion(assignment);
				}
			}

			while (_replacement_iterator.hasNext())
				foundInsertion(_replacement_iterator.next());
		}

		/**
		 * Only a replacement that covers exactly the expected binary region is annotated, at the
		 * text range given to the constructor; any other is logged and left without an annotation.
		 */
		private void foundInsertion(RegionReplacerDataSource.Replacement found)
		{
			if (found.getOffset() != _expected_replacement_region.getOffset()
			|| found.getLength() != _expected_replacement_region.getLength())
			{
				Debug.log.out(
					"ReplacedTextDatasourceEditor - expected replacement at "
					+_expected_replacement_region+", but found "+found);
				return;
			}

			AnnotationAssignment insertion =
				new AnnotationAssignment(found, _expected_text_offset, _expected_text_length);
			_assignment_updates.add(insertion);
			_viewer.getViewer().getAnnotationModel()
				.addAnnotation(insertion.getAnnotation(), insertion.getPosition());
		}

		/**
		 * remove() is allowed here because the last call on this iterator was next().
		 */
		private void foundDeletion(AnnotationAssignment assignment)
		{
			_viewer.getViewer().getAnnotationModel()
				.removeAnnotation(assignment.getAnnotation());
			_assignment_updates.remove();
		}

		/**
		 * Searches only the replacements not yet consumed by the walk.
		 */
		private boolean isReplacementAhead(RegionReplacerDataSource.Replacement ahead)
		{
			return _new_replacements.subList(
				_replacement_iterator.nextIndex(), _new_replacements.size()).contains(ahead);
		}

		private final List<RegionReplacerDataSource.Replacement> _new_replacements;
		private ListIterator<RegionReplacerDataSource.Replacement> _replacement_iterator;
		private final List<AnnotationAssignment> _affected_assignments;
		private ListIterator<AnnotationAssignment> _assignment_updates;
		private final int _expected_text_offset;
		private final int _expected_text_length;
		private final IRegion _expected_replacement_region;
	}

	/**
	 * Annotation type for replaced regions, handed to the viewer proxy.
	 */
	public static final String DATASOURCE_REGION_ANNOTATION_TYPE = "com.dalvinia.plugin.wpicore.datasource.region";
	public static final String DATASOURCE_INSERTION_ANNOTATION_TYPE = "com.dalvinia.plugin.wpicore.datasource.insertion";
	/**
	 * Links the insertion annotation type to DataSourceInsertionPainter.
	 */
	private static final String TEXT_INSERTION_DRAWING_STRATEGY_ID = "TextInsertion";

	/**
	 * Replaces the selected text with a data source built in a dialog, inserting next to existing
	 * replacements when the user picks how.
	 */
	private final Action _add_sources = new Action(
		TextFactory.getText("Add..."),
		IAction.AS_PUSH_BUTTON)
	{
		@Override
		public void run()
		{
			ITextSelection selection = _viewer.getSelection();
			if (selection == null)
				return;

			ConstantDataSource basesource;
			// Bytes are taken from the constant source itself or from the replacer's base; any
			// other source makes the action do nothing.
			if (_current_source instanceof ConstantDataSource)
				basesource = (ConstantDataSource)_current_source;
			else if (_current_source instanceof IConstantRegionReplacerDataSource)
				basesource = ((IConstantRegionReplacerDataSource)_current_source).getBaseSource();
			else
				return;

			// Starts with NEVER_REPLACE and keeps prompting until the chosen handler can resolve
			// the overlap; cancelling the prompt returns null and aborts.
			DataSourceReplacementConflictHandler conflict_handler
				= DataSourceReplacementConflictHandler.NEVER_REPLACE;
			ConflictListRegion<AnnotationAssignment> conflicts
				= Coordinates1D.findConflicts(
					selection.getOffset(), selection.getLength(), _annotations);
			List<AnnotationAssignment> assignments = conflicts.getConflicts();

			for (;;)
			{
				if (conflict_handler.canResolve(selection.getOffset(), selection.getLength(), assignments))
					break;

				conflict_handler = DataSourceConflictResolutionPrompt.promptForHandler(
					getControl().getShell(),
					new DataSourceReplacementConflictRegionException(
						null, new SimpleRegion(selection.getOffset(), selection.getLength()), assignments),
					getConflictHandlersOnAdd(),
					TextFactory.getText("ReplacedTextDatasourceEditor.conflict.help"));
				if (conflict_handler == null)
					return;
			}

			// Maps the text selection to a byte range of the base source using the current
			// charset.
			IRegion binaryregion = new RegionReader(_name, basesource, _charset).
				measureBinaryRegion(selection, _viewer.getViewer().getDocument());

			// The dialog starts from the selected bytes of the base source, split off without
			// upstream references.
			DataSource initsource = (DataSource)IndependantConstantRegion.removeUpstreamReferencesAndPartition(
				DataSourceInitializer.createUserInitiatedContext(),
				basesource, binaryregion.getOffset(), binaryregion.getLength(), false);

			DatasourceEditDialog dialog = new DatasourceEditDialog(getControl().getShell(), _init_context, initsource);
			dialog.setBlockOnOpen(true);
			int rc = dialog.open();
			if (rc != Window.OK)
				return;

			DataSource replacementsource = dialog.getDataSource();

			PartitionableDataSource oldsource = _current_source;
			// The same instance coming back means the replacement was not applied, which the next
			// check detects.
			_current_source = oldsource.replaceRegion(
				binaryregion.getOffset(), binaryregion.getLength(),
				replacementsource, conflict_handler);

			if (oldsource == _current_source)
				return; // replacement wasn't approved

			// The new annotation covers the selection's text range.
			new AnnotationSynchronizer(selection.getOffset(), selection.getLength(), binaryregion, assignments).update();
			refreshActions(selection);
			fireChangeEvent();
		}
	};

	/**
	 * Restores the original bytes under every replacement that overlaps the selection.
	 */
	private final Action _remove_sources = new Action(
		TextFactory.getText("Remove"),
		IAction.AS_PUSH_BUTTON)
	{
		@Override
		public void run()
		{
			if (!(_current_source instanceof IConstantRegionReplacerDataSource))
				return;

			ITextSelection selection = _viewer.getSelection();
			if (selection == null)
				return;

			IConstantRegionReplacerDataSource region_replacer = (IConstantRegionReplacerDataSource)_current_source;

			List<AnnotationAssignment> affected = getAffectedAnnotations(selection);
			if (affected.isEmpty())
				return;

			int offset = affected.get(0).getReplacementRegion().getOffset();
			// The range spans from the first replacement's start to the last one's end;
			// replacements at 100..110 and 130..140 give offset 100, length 40.
			int length = affected.get(affected.size()-1).getReplacementRegion().getEnd() - offset;

			// The base source's own bytes over that range are put back with REPLACE_ALL.
			_current_source = region_replacer.replaceRegion(offset, length,
				(DataSource)region_replacer.getBaseSource().getSourceAt(offset, length),
				DataSourceReplacementConflictHandler.REPLACE_ALL);

			removeAnnotations(affected);
			refreshActions(selection);
			fireChangeEvent();
		}
	};

	/**
	 * Edits the replacements under the selection as one source and puts the result back over their
	 * combined byte range.
	 */
	private final Action _edit_sources = new Action(
		TextFactory.getText("Edit..."),
		IAction.AS_PUSH_BUTTON)
	{
		@Override
		public void run()
		{
			ITextSelection selection = _viewer.getSelection();
			if (selection == null)
				return;

			List<AnnotationAssignment> assignments = getAffectedAnnotations(selection);
			if (!canEdit(selection, assignments))
				return;

			int source_count = assignments.size();
			DataSource editme;

			// Several replacements are joined, in list order, into one concatenating source so
			// they are edited as a whole.
			if (source_count != 1)
			{
				List<DataSource> sources = new ArrayList<DataSource>(source_count);
				for (AnnotationAssignment assignment : assignments)
					sources.add(assignment.getSource());

				editme = (DataSource)new ConcatenatingDataSource(
					DataSourceInitializer.createUserInitiatedContext(),
					sources);
			}
			else
				editme = assignments.get(0).getSource();

			DataSource edited = showEditor(editme);
			// A cancelled or unchanged edit leaves everything as is.
			if (edited == null || edited == editme)
				return;

			int binary_region_start = assignments.get(0).getReplacementRegion().getOffset();
			int binary_region_length = assignments.get(assignments.size()-1).getReplacementRegion().getEnd()-binary_region_start;
			PartitionableDataSource oldreplacer = _current_source;
			// REPLACE_EXACT_MATCH is used because the range matches the edited replacements'
			// combined bounds.
			_current_source = oldreplacer.replaceRegion(
				binary_region_start,
				binary_region_length,
				edited,
				DataSourceReplacementConflictHandler.REPLACE_EXACT_MATCH);

			if (_current_source == oldreplacer)
				return; // replacement wasn't approved

			// The text span from the first annotation's start to the last one's end becomes the
			// position of the resulting annotation.
			int highlight_start = assignments.get(0).getOffset();
			int highlight_end = assignments.get(assignments.size()-1).getEnd();
			new AnnotationSynchronizer(
				highlight_start,
				highlight_end-highlight_start,
				new Region(binary_region_start, binary_region_length), assignments).update();
			fireChangeEvent();
		}
	};

	/**
	 * Bound to the viewer's find/replace target in the constructor.
	 */
	final FindReplaceAction _find_action;

	private final Composite _body;
	final SourceViewerProxy _viewer;

	/**
	 * Toolbar id of the edit item, used as the anchor for inserting the find action.
	 */
	private static final String ID_EDIT = "edit";
}
