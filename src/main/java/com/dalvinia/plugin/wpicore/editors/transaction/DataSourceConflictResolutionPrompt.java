/*
 * Asks the user how to resolve a data-source replacement conflict and returns the chosen handler,
 * or null. The caller's handler set is first narrowed in place by refineValidHandlers. Each
 * remaining handler then gets one button in a question dialog, and the pressed button's index is
 * mapped back to its handler. The region overload only wraps its arguments in a conflict exception
 * and takes the same path.
 */
package com.dalvinia.plugin.wpicore.editors.transaction;

import com.webperfcenter.util.Debug;
import com.webperfcenter.util.TextFactory;
import com.dalvinia.trainer.playback.datasource2.DataSourceReplacementConflictHandler;
import com.dalvinia.trainer.playback.datasource2.DataSourceReplacementConflictRegionException;
import com.dalvinia.trainer.playback.datasource2.DataSourceReplacementException;
import com.dalvinia.util.Region;

import java.util.EnumSet;
import java.util.Iterator;
import java.util.List;

import org.eclipse.jface.dialogs.IDialogConstants;
import org.eclipse.jface.dialogs.MessageDialog;
import org.eclipse.swt.widgets.Shell;

public class DataSourceConflictResolutionPrompt
{
	/**
	 * Edits the given set in place, so the caller's set ends up holding only the surviving
	 * handlers. The two pruning steps must run in this order: with all three replace handlers
	 * valid, REPLACE_ALL goes first, then COMPLETELY_OVERLAPPED, leaving only REPLACE_EXACT_MATCH.
	 */
	public static void refineValidHandlers(DataSourceReplacementException exception,
										   final EnumSet<DataSourceReplacementConflictHandler> handlers)
	{
		for (Iterator<DataSourceReplacementConflictHandler> it = handlers.iterator(); it.hasNext();)
		{
			DataSourceReplacementConflictHandler handler = it.next();

			if (!handler.canResolve(exception))
			{
				it.remove();
			}
		}

		// when a more specific replacement handler applies, drop the more general one
		if (handlers.contains(DataSourceReplacementConflictHandler.REPLACE_COMPLETELY_OVERLAPPED))
		{
			handlers.remove(DataSourceReplacementConflictHandler.REPLACE_ALL);
		}

		if (handlers.contains(DataSourceReplacementConflictHandler.REPLACE_EXACT_MATCH))
		{
			handlers.remove(DataSourceReplacementConflictHandler.REPLACE_COMPLETELY_OVERLAPPED);
		}
	}

	public static DataSourceReplacementConflictHandler promptForHandler(Shell shell,
																		Region region,
																		List<? extends Region> conflicts,
																		EnumSet<DataSourceReplacementConflictHandler> validhandlers,
																		String message_detail)
	{
		// The exception is built only to carry the region and its conflicts; its first argument is
		// passed as null.
		return promptForHandler(shell,
								new DataSourceReplacementConflictRegionException(null, region, conflicts),
								validhandlers,
								message_detail);
	}

	public static DataSourceReplacementConflictHandler promptForHandler(Shell shell,
																		DataSourceReplacementException ex,
																		EnumSet<DataSourceReplacementConflictHandler> validhandlers,
																		String message_detail)
	{
		// Narrows validhandlers in place, so the caller's set is changed by this call.
		refineValidHandlers(ex, validhandlers);

		final String title = TextFactory.getText("DataSourceConflictResolutionPrompt.title");

		if (validhandlers.isEmpty())
		{
			Debug.log.out("DataSourceConflictResolutionPrompt - unresolvable conflict detected:", ex);
			MessageDialog.openWarning(shell, title, TextFactory.getText("DataSourceConflictResolutionPrompt.message_no_replace"));
			return null;
		}

		// One button per handler in the set's iteration order, plus a trailing Cancel. After the
		// loop, index equals the handler count, so Cancel is both the last button and the default.
		final String[] buttons = new String[validhandlers.size()+1];

		int index = 0;

		for (DataSourceReplacementConflictHandler handler : validhandlers)
		{
			buttons[index++] = handler.getShortDescription();
		}

		buttons[index] = IDialogConstants.CANCEL_LABEL;

		String message;
		if (ex instanceof DataSourceReplacementConflictRegionException)
		{
			DataSourceReplacementConflictRegionException regionex = ((DataSourceReplacementConflictRegionException) ex);
			// The conflict count is passed as the argument of the message text.
			message = TextFactory.getText("DataSourceConflictResolutionPrompt.message", regionex._conflicts.size());
		}
		else
		{
			message = TextFactory.getText("DataSourceConflictResolutionPrompt.message_generic");
		}

		if (message_detail != null)
		{
			message += '\n'+message_detail;
		}

		MessageDialog dialog = new MessageDialog(shell,
                title,
												 null,
												 message,
												 MessageDialog.QUESTION,
												 buttons,
												 index);

		int result = dialog.open();

		// Walks the handlers in button order, decrementing result until it reaches zero. For
		// example, with handlers {A, B}, result 1 skips A and returns B. Cancel (result 2) or a
		// negative result matches no handler and falls through to null.
		if (result >= 0)
		{
			for (DataSourceReplacementConflictHandler handler : validhandlers)
			{
				if (result-- == 0)
				{
					return handler;
				}
			}
		}

		return null;
	}


}
