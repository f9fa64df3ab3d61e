/*
 * Undoable command: execute adds the given profile to the repository and undo removes that same
 * profile object, so the two are meant to run as a pair.
 */
package com.webperfcenter.trainer.command;

import com.dalvinia.repository.Repository;
import com.webperfcenter.command.Command;
import com.webperfcenter.trainer.model.LoadProfile;

/**
 * Adds a load profile to a repository.
 */
public class AddProfileCommand implements Command {

	public AddProfileCommand(Repository repository, LoadProfile profile) {
		_repository = repository;
		_profile = profile;
	}

	public void execute() {
		_repository.addProfile(_profile);
	}

	public void undo() {
		_repository.removeProfile(_profile);
	}

	private final Repository _repository;
	private final LoadProfile _profile;
}
