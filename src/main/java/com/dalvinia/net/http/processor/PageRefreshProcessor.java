/*
 * Runs its extractor on a finished transaction's request and response together with the user's
 * state and the transaction. The units and the two download flags are only held here and read
 * through the getters; process itself never uses them.
 */
package com.dalvinia.net.http.processor;

import com.dalvinia.net.http.HttpTransaction;
import com.dalvinia.net.http.UserState;
import com.dalvinia.net.http.extractor.EditableHttpExtractor;
import com.dalvinia.net.http.extractor.ExtractorSourceNotFoundException;
import com.dalvinia.util.Duration.Unit;
import com.webperfcenter.util.Debug;
import com.webperfcenter.util.TextFactory;

/**
 * Finds the page-refresh delay in the response (with its extractor, for example from a META
 * REFRESH tag), so that the replay waits that long and loads the page again. The extracted
 * number counts the given units.
 */
public class PageRefreshProcessor extends TransactionProcessor {

	private static final long serialVersionUID = 1L;

	public PageRefreshProcessor(EditableHttpExtractor extractor, Unit units, boolean continue_download, boolean reload_resources) {
		_extractor = extractor;
		_units = units;
		_continue_download = continue_download;
		_reload_resources = reload_resources;
	}

	public EditableHttpExtractor getExtractor() {
		return _extractor;
	}

	public Unit getResultUnits() {
		return _units;
	}

	/** True when the page's other resources keep downloading while the delay runs. */
	public boolean willContinueDownloadDuringDelay() {
		return _continue_download;
	}

	/** True when the refresh loads the page's resources again too. */
	public boolean willReloadResourcesOnRefresh() {
		return _reload_resources;
	}

	@Override
	public void process(HttpTransaction txn, UserState state) {
		try {
			_extractor.extractData(txn.getRequest(), txn.getResponse(), state, txn);
		} catch (ExtractorSourceNotFoundException e) {
			Debug.log.out("PageRefreshProcessor: no refresh delay in " + txn, e);
		}
	}

	@Override
	public CharSequence getDescription() {
		// The description joins the extractor's own description with the units that the extracted
		// number counts.
		return TextFactory.getText("PageRefreshProcessor.description", _extractor.getDescription(), _units);
	}

	private final EditableHttpExtractor _extractor;
	private final Unit _units;
	private final boolean _continue_download;
	private final boolean _reload_resources;
}
