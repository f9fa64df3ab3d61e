/*
 * Turns errors into user-facing explanations, with a title, a description, a long description and
 * a solution, all read from text resources under "DetailedErrorFactory.<kind>". Load-test errors
 * are checked for their own types first; otherwise their underlying exception goes through the
 * preflight mapping. getCommonSolutions stands apart: it gives only advice text, for a few broad
 * failure kinds. Anything that is not recognised gives null.
 */
package com.webperfcenter.trainer.model;

import java.io.IOException;
import java.net.ConnectException;
import java.net.UnknownHostException;

import com.dalvinia.net.http.io.ServerAccessDeniedException;
import com.dalvinia.util.DetailedError;
import com.webperfcenter.param.MissingParameterException;
import com.webperfcenter.param.OutOfDataError;
import com.webperfcenter.util.Error;
import com.webperfcenter.util.TextFactory;

/**
 * Explains the errors that stop a load test or keep it from starting: a title, what happened and
 * what the user can do. Errors it knows nothing about give null, so callers fall back to their
 * own text.
 */
public class DetailedErrorFactory {

	/** The explanation of an error recorded during a load test, or null. */
	public static DetailedError createDetailedLoadtestError(Error error) {
		// The error must be non-null, since it is later asked for its exception.
		if (error instanceof VUOutOfDataError) {
			String dataset = ((VUOutOfDataError) error).getDataset();
			// An out-of-data error that names no dataset has no explanation; it gives null and
			// does not fall through to its exception.
			if (dataset == null)
				return null;
			return create("out_of_data", dataset);
		}
		if (error instanceof ServerTestAccessDeniedError)
			return create("access_denied", ((ServerTestAccessDeniedError) error).getHost());
		// Errors of other types are explained through the exception they carry, using the same
		// mapping as preflight problems.
		if (error.getException() != null)
			return createDetailedTestPreflightError(error.getException());
		return null;
	}

	/** The explanation of a problem found before a test starts, or null. */
	public static DetailedError createDetailedTestPreflightError(Throwable cause) {
		// The subject shown is the dataset for out-of-data, and the exception message for every
		// other kind.
		if (cause instanceof OutOfDataError)
			return create("out_of_data", ((OutOfDataError) cause).getDataset());
		if (cause instanceof MissingParameterException)
			return create("missing_parameter", cause.getMessage());
		if (cause instanceof ServerAccessDeniedException)
			return create("access_denied", cause.getMessage());
		if (cause instanceof UnknownHostException)
			return create("unknown_host", cause.getMessage());
		if (cause instanceof ConnectException)
			return create("connection_refused", cause.getMessage());
		return null;
	}

	/** What the user can try for the error, or null when there is no advice for it. */
	public static String[] getCommonSolutions(Throwable error) {
		if (error instanceof OutOfMemoryError)
			return new String[] { TextFactory.getText("DetailedErrorFactory.out_of_memory.solution") };
		if (error instanceof UnknownHostException || error instanceof ConnectException)
			return new String[] { TextFactory.getText("DetailedErrorFactory.network.solution") };
		// A disk-full IOException is recognised only by its message containing "no space", with
		// case ignored, e.g. "No space left on device".
		if (error instanceof IOException && error.getMessage() != null && error.getMessage().toLowerCase().contains("no space"))
			return new String[] { TextFactory.getText("DetailedErrorFactory.disk_full.solution") };
		return null;
	}

	private static DetailedError create(String kind, String subject) {
		// For example, kind "unknown_host" reads "DetailedErrorFactory.unknown_host.title",
		// ".description" and so on, and the last three receive the subject.
		String prefix = "DetailedErrorFactory." + kind;
		DetailedError error = new DetailedError(TextFactory.getText(prefix + ".title"), TextFactory.getText(prefix + ".description", subject),
				TextFactory.getText(prefix + ".long_description", subject), null, new String[] { TextFactory.getText(prefix + ".solution", subject) });
		// The help file is named after the kind, so every kind needs a matching help entry.
		error.setHelpFile(kind);
		return error;
	}
}
