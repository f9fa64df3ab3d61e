/*
 * Exposes a selected load test in a repository: its load profile, its result, the older
 * ProfileTest results, and the source string of the selection.
 */
package com.dalvinia.plugin.wpicore.selections;

import com.webperfcenter.trainer.model.LoadProfile;
import com.webperfcenter.trainer.model.ProfileTest;
import com.dalvinia.datamodel.metrics.loadtest.LoadtestResult;
import com.dalvinia.repository.Repository;

public interface iLoadtestSelection extends IRepositoryElementSelection
{
	Repository getRepository();
	ProfileTest getOldResults();
	LoadProfile getLoadProfile();
	LoadtestResult getResult();		
	String getSource();
}
