/*
 * Supplies the icon, styled text and tooltip for each node of the navigator tree, and keeps track
 * of which nodes are currently expanded. The JFace viewer calls update for each cell, which builds
 * the label from the parsed resource name and then either a creation date or a duplicate index,
 * and takes the icon from getImage. getImage picks an image from the shared image cache by
 * resource type, adding an error overlay to testcases whose latest replay failed. As a tree
 * listener, the class records expand and collapse events in a shared set and schedules a refresh
 * of that node's label.
 */
package com.peltanor.plugin.wpicore.navigator2;

import com.webperfcenter.trainer.model.HTTPTestCaseReplay;
import com.peltanor.plugin.wpicore.navigator2.resources.NavigatorResource;
import com.dalvinia.realbrowsers.model.testcase.replay.BrowserTestcaseReplay;
import com.dalvinia.swt.WPImageCache;
import com.dalvinia.util.NameManager;
import com.dalvinia.util.StringUtils;

import java.text.DateFormat;
import java.util.Date;
import java.util.HashSet;
import java.util.List;

import org.eclipse.jface.viewers.ITreeViewerListener;
import org.eclipse.jface.viewers.StyledCellLabelProvider;
import org.eclipse.jface.viewers.StyledString;
import org.eclipse.jface.viewers.TreeExpansionEvent;
import org.eclipse.jface.viewers.ViewerCell;
import org.eclipse.swt.graphics.Color;
import org.eclipse.swt.graphics.Image;

public class NavigatorLabelProvider extends StyledCellLabelProvider implements ITreeViewerListener {
	
	/**
	 * Elements currently expanded in the viewer: treeExpanded adds them and treeCollapsed removes
	 * them, matched by the elements' equals and hashCode.
	 */
	private HashSet<Object> _expanded_elements = new HashSet<Object>();
	
	/**
	 * Returns null both for elements that are not navigator resources and for resources without
	 * tooltip text. Otherwise the text is word-wrapped first and then escaped for display in an
	 * SWT tooltip.
	 */
	public String getToolTipText(Object element) {
		if (element instanceof NavigatorResource<?>) {
			NavigatorResource<?> resource = (NavigatorResource<?>) element;
			String tooltip_text = resource.getToolTipText();
			if (tooltip_text == null) {
				return null;
			}
			else {
				return StringUtils.escapeStringForSwtTooltip(StringUtils.poorMansWordWrap(tooltip_text));
			}
		}
		else {
			return null;
		}
	}

	/**
	 * A tooltip shows an image only when it also has text, and the image is the node's own icon.
	 * The tooltip text is therefore computed here only as a presence check.
	 */
	public Image getToolTipImage(Object object) {
		if (getToolTipText(object) == null) {
			return null;
		}
		else {
			return getImage(object);
		}
	}

	/**
	 * Starts from the folder key, so any type not handled in the switch, including the default
	 * case, gets the folder icon. Repository nodes return at once with a writable or read-only
	 * icon. The testcase cases may build an overlay image instead of setting a key, and that image
	 * is preferred at the end.
	 */
	private Image getImage(Object element) {
		if (element instanceof NavigatorResource<?>) {
			NavigatorResource<?> resource = (NavigatorResource<?>) element;
			boolean is_write_enabled = resource.getRepository().isWriteEnabled();
			Image image = null;
			String image_key = (_expanded_elements.contains(element)) ? "16x16/folder.png" : "16x16/folder.png";
			
			switch (resource.getType()) {
			case REPOSITORY:
				if (is_write_enabled) {
					return WPImageCache.getInstance().getImage("16x16/project.png");
				}
				else {
					return WPImageCache.getInstance().getImage("repository-readonly.gif");
				}
			case TESTCASE_REPORTS:
			case BASELINE_REPORTS:
			case LOAD_TEST_REPORTS:
				image_key = "16x16/report.png";
				break;
			case LOAD_TEST_RESULT:
				image_key = "loadtest.png";
				break;
			case TESTCASE:
				HTTPTestCaseReplay replay = null;
				// Only the most recent replay, the last entry in the list, decides the icon. An
				// empty list leaves replay null, so the plain testcase icon is used.
				List<HTTPTestCaseReplay> replays = resource.getTestcase().getReplays();
				if (replays.size() > 0) {
					replay = replays.get(replays.size() - 1);
				}
				// A replay that has no result yet counts as error-free. Only a serious error adds
				// the overlay.
				if (replay != null && replay.getResult() != null && replay.getResult().hasSeriousError()) {
					image = WPImageCache.getInstance().getImageWithOverlay("16x16/testcase.png", "error-icon-overlay.png");
				}
				else {
					image_key = "16x16/testcase.png";
				}
				break;
			case DATASET:
				image_key = "16x16/dataset.png";
				break;
			case LOAD_PROFILE:
				image_key = "16x16/config.png";
				break;
			case BROWSER_TESTCASE:
				BrowserTestcaseReplay rb_replay = resource.getBrowserTestcase().getLastReplay();
				// For browser testcases, any recorded error in the last replay adds the overlay,
				// and having no replay at all gives the plain icon.
				if (rb_replay != null && rb_replay.getErrors().size() > 0) {
					image = WPImageCache.getInstance().getImageWithOverlay("16x16/testcase.png", "error-icon-overlay.png");
				}
				else {
					image_key = "16x16/testcase.png";
				}
				break;
			case TRASH:
				image_key = "garbage_collect.png";
				break;
			default:
				break;
			}
			// An overlay image built in the switch wins over the image key.
			if (image != null) {
				return image;
			}
			else {
				return WPImageCache.getInstance().getImage(image_key);
			}
		}
		else {
			return null;
		}
	}

	private static Color getBackground(Object element) {
		return null;
	}

	private static Color getForeground(Object element) {
		return null;
	}

	private static NameManager.ParsedName getParsedName(Object element) {
		if (element instanceof NavigatorResource<?>) {
			NavigatorResource<?> root = (NavigatorResource<?>) element;
			return NameManager.parseName(root.getName());
		}
		else {
			return null;
		}
	}

	private static String getDateText(Object element) {
		// Elements without metadata get no date text.
		if (element instanceof NavigatorResource<?>) {
			NavigatorResource<?> root = (NavigatorResource<?>) element;
			// The date appears only when the resource also sorts by timestamp. The creation
			// timestamp is read as epoch milliseconds.
			if (root.getMetadata() != null && root.getSortOrder() == NavigatorResource.SortOrder.WITH_TIMESTAMP) {
				return getNavigatorDateFormat().format(new Date(root.getMetadata().getCreationTimestamp()));
			}
		}
		return null;
	}

	/**
	 * Creates a new locale-dependent formatter with short date and short time on every call.
	 * DateFormat instances are not thread-safe, so none is shared between calls.
	 */
	public static DateFormat getNavigatorDateFormat() {
		return DateFormat.getDateTimeInstance(DateFormat.SHORT, DateFormat.SHORT);
	}

	/**
	 * Builds the label as base name, then tags, then either " " plus the date or " [index]", with
	 * everything but the base name in qualifier style. For example, base name "Login", no tags, no
	 * date and index 2 give "Login [2]". The style ranges come from the same StyledString, so
	 * their offsets match the text that is set.
	 */
	@Override
	public void update(ViewerCell cell) {
		NameManager.ParsedName parsed_name = getParsedName(cell.getElement());
		String date_string = getDateText(cell.getElement());

		StyledString string = new StyledString();
		string.append(parsed_name.getBaseName());
		string.append(parsed_name.getTags(), StyledString.QUALIFIER_STYLER);

		// When both a date and an index exist, only the date is shown. An index of 0 adds no
		// marker.
		if(date_string != null) {
			string.append(" ");
			string.append(date_string, StyledString.QUALIFIER_STYLER);
		}
		else if (parsed_name.getIndex() != 0) {
			// Add duplicate number
			string.append(" ");
			string.append("[" + parsed_name.getIndex() + "]", StyledString.QUALIFIER_STYLER);
		}

		cell.setImage(getImage(cell.getElement()));
		cell.setText(string.getString());
		cell.setStyleRanges(string.getStyleRanges());
		cell.setBackground(getBackground(cell.getElement()));
		cell.setForeground(getForeground(cell.getElement()));
	}

	@Override
	public void treeCollapsed(final TreeExpansionEvent event) {
		// The set is updated before the refresh is scheduled, so the refreshed label sees the new
		// state.
		_expanded_elements.remove(event.getElement());
		updateImage(event);
	}

	@Override
	public void treeExpanded(final TreeExpansionEvent event) {
		_expanded_elements.add(event.getElement());
		updateImage(event);
	}

	/**
	 * asyncExec runs the refresh on the display thread after the expansion event has been handled.
	 * Passing null properties to update asks the viewer to refresh that one element's whole label.
	 */
	private static void updateImage(final TreeExpansionEvent event) {
		// refresh the element's label later on the UI thread
		event.getTreeViewer().getControl().getDisplay().asyncExec(new Runnable() {
			@Override
			public void run() {
				event.getTreeViewer().update(event.getElement(), null);
			}
		});
	}
}
