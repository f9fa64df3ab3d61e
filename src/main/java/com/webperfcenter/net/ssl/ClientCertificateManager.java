/*
 * Holds one process-wide list of datasets behind a singleton. setDatasets copies the list under
 * the monitor, so later changes to the caller's list are not seen, and null becomes an empty list.
 */
package com.webperfcenter.net.ssl;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import com.webperfcenter.param.DataSet;

/**
 * Knows the datasets a load test's virtual users may take client certificates from, as the load
 * test's start hands them over.
 */
public class ClientCertificateManager {

	private static final ClientCertificateManager INSTANCE = new ClientCertificateManager();

	public static ClientCertificateManager getInstance() {
		return INSTANCE;
	}

	public synchronized void setDatasets(List<DataSet> datasets) {
		_datasets = datasets == null ? Collections.<DataSet>emptyList() : new ArrayList<DataSet>(datasets);
	}

	private List<DataSet> _datasets = Collections.emptyList();
}
