/*
 * Eclipse view that shows the statistics of a test result: createView builds a TestStatsPanel,
 * showSelection passes it the result of a ResultsSelection, and clearSel empties it. Any other
 * kind of selection is refused, and validateId shows the no-display message for it.
 */
package com.dalvinia.plugin.wpicore.view.statistics;

import com.webperfcenter.util.TextFactory;
import com.dalvinia.plugin.wpicore.selections.ResultsSelection;
import com.dalvinia.plugin.wpicore.view.selection.WPSelectionView;
import com.dalvinia.util.LengthyOperationException;

import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Control;

/**
 * the Statistics (numbers) view
 */
//-------------------
public class StatisticsView extends WPSelectionView
//-------------------
{
	//---==~<  Class-level Attributes  >~==-------------------------------------
	public static final String ID = "com.dalvinia.plugin.wpicore.view.statistics.StatisticsView";

	//---==~<  Instance Attributes  >~==----------------------------------------

	//----------------------
	public String getHelpContextId()
	//----------------------
	{
		return "com.dalvinia.analyzer.help.metrics_view";
	}

	//---==~<  'Protected' Methods  >~===============================================
	//----------------------
	public String getToolTipForTitle()
	//----------------------
	{
		return _title_tooltip;
	}

	//----------------------
	public Control createView(Composite parent)
	//----------------------
	{
		// The panel is kept in a field because showSelection and clearSel use the same panel, so
		// both depend on createView having run first.
		_test_stats_panel = new TestStatsPanel(parent);
		return _test_stats_panel;
	}

	//----------------------
	public String getUpdatePendingMessage()
	//----------------------
	{
		return "<error>";
	}

	/** Shows the results of a ResultsSelection; returns false for any other selection.
	 */
	//----------------------
	public boolean showSelection(Object selection) throws LengthyOperationException
	//----------------------
	{
		// Returning false tells the caller that the selection was not shown.
		if (!(selection instanceof ResultsSelection)) return false;
		_test_stats_panel.setTestResults(((ResultsSelection) selection).getResult());
		return true;
	}

	//----------------------
	public String getNoDisplayMessage()
	//----------------------
	{
		return _no_display_message;
	}

	//----------------------
	public boolean validateId(Object result)
	//----------------------
	{
		// Rejecting a selection also puts the no-display message into the view.
		boolean good_id = result instanceof ResultsSelection;
		if (!good_id)
			showMessage(_no_display_message);
		return good_id;
	}

	/** clear the selection.
	 */
	//----------------------
	public void clearSel()
	//----------------------
	{
		// The base class clears its own state before the panel is emptied.
		super.clearSel();
		_test_stats_panel.clearSelection();
	}

	//---==~<  Public Methods  >~==----------------------------------------------
	//---==~<  'Private' Methods  >~===============================================
	//---==~<  Instance variables  >~==------------------------------------------
	private final String _no_display_message = TextFactory.getText("StatisticsView.message.nodisplay");
	/**
	 * The tooltip text is resolved once per view through TextFactory.
	 */
	private final String _title_tooltip = TextFactory.getText("StatisticsView.tooltip.title");
	public TestStatsPanel _test_stats_panel;
	//---==~<  Constructors/Initializers  >~==-----------------------------------
}
