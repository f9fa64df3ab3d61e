/*
 * Offers the repository's datasets in a combo and builds an identity from the selected dataset's
 * columns. Each of username, password and domain starts from the hint's source. It is replaced by
 * a source reading a dataset column when a column with a matching name is found.
 */
package com.dalvinia.plugin.wpicore.wizards.authentication2;

import com.webperfcenter.param.DataSet;
import com.webperfcenter.param.ParamID;
import com.webperfcenter.util.TextFactory;
import com.dalvinia.net.http.auth.FixedIdentity;
import com.dalvinia.net.http.auth.Identity;
import com.dalvinia.net.http.auth.SimpleIdentity;
import com.dalvinia.plugin.wpicore.wizards.composite.ProRequirementSynchronizer2;
import com.dalvinia.repository.Repository;
import com.dalvinia.trainer.playback.datasource.DatasetParameterSource;
import com.dalvinia.trainer.playback.datasource2.AutomatedDataSourceAuthor;
import com.dalvinia.trainer.playback.datasource2.DataSource;
import com.dalvinia.trainer.playback.datasource2.DataSourceInitializer;

import java.util.List;

import org.eclipse.core.runtime.Assert;

public class DatasetCredentialOption extends CredentialChoiceOption<DataSet>
{
	public DatasetCredentialOption(Repository repo, ProRequirementSynchronizer2 requires_pro, ProRequirementSynchronizer2.Key key)
	{
		super("AuthenticationWizard.share.reuse_dataset", requires_pro, key);
		Assert.isNotNull(repo);
		_repo = repo;
	}

	@Override
	protected List<DataSet> getChoices()
	{
		return _repo.getDatasetList();
	}

	/**
	 * Returns the first field whose name matches case-insensitively, or -1 when none does.
	 */
	private static int findField(DataSet dataset, String name)
	{
		for (int i = 0; i < dataset.getNumberFields(); ++i)
		{
			if (name.equalsIgnoreCase(dataset.getField(i)))
				return i;
		}
		return -1;
	}

	@Override
	public Identity suggestIdentity(FixedIdentity bestid)
	{
		DataSet ds = getSelection();
		// The username, password and domain sources all share this one initializer context.
		DataSourceInitializer dsinit = DataSourceInitializer.createNewContext(AutomatedDataSourceAuthor.AuthenticationWizard);

		DataSource username = null;
		if (bestid != null)
			username = bestid.getUsernameSource();
		// Username lookup tries the literal "username", then the localized Name text, then the
		// localized Username text.
		int namefield = findField(ds, "username");
		//look for a better default setting.
		if (namefield < 0)
			namefield = findField(ds, TextFactory.getText("Name"));
		if (namefield < 0)
			namefield = findField(ds, TextFactory.getText("Username"));
		// Example: fields "User" and "PASSWORD" with no localized match for "User" keep the hint's
		// username source, while "password" matches index 1 regardless of case.
		if (namefield >= 0)
			username = (DataSource)new DatasetParameterSource(dsinit,
				new ParamID(ds.getName(), ds.getField(namefield)));

		DataSource password = null;
		if (bestid != null)
			password = bestid.getPasswordSource();
		int passwordfield = findField(ds, "password");
		if (passwordfield < 0)
			passwordfield = findField(ds, TextFactory.getText("Password"));
		if (passwordfield >= 0)
			password = (DataSource)new DatasetParameterSource(dsinit,
				new ParamID(ds.getName(), ds.getField(passwordfield)));

		DataSource domain = null;
		if (bestid != null)
			domain = bestid.getDomainSource();
		int domainfield = findField(ds, "domain");
		if (domainfield < 0)
			domainfield = findField(ds, TextFactory.getText("Domain"));
		if (domainfield >= 0)
			domain = (DataSource)new DatasetParameterSource(dsinit,
				new ParamID(ds.getName(), ds.getField(domainfield)));
		// A part stays null when neither the hint nor a matching column provides a source for it.
		return new SimpleIdentity(username, password, domain, null);
	}

	private final Repository _repo;
}
