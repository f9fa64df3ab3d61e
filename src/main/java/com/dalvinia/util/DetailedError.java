/*
 * Holds everything needed to show an error to the user. The constructor takes the texts, and
 * setters add the title, help page, image and link buttons later. It is Serializable, so it can be
 * passed or stored with its actions.
 */
package com.dalvinia.util;

import java.io.Serializable;
import java.net.URL;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

/**
 * An error as it is shown to the user: a title, a short description, a longer one, the technical
 * details, the solutions to try, an optional help page and banner image, and links the user may
 * follow.
 */
public class DetailedError implements Serializable {
	private static final long serialVersionUID = 1L;

	/**
	 * A link offered with the error, shown as a button.
	 */
	public static class ExternalAction implements Serializable {
		private static final long serialVersionUID = 1L;

		private final String _description;
		private final URL _destination;

		public ExternalAction(String description, URL destination) {
			_description = description;
			_destination = destination;
		}

		public String getDescription() {
			return _description;
		}

		public URL getDestination() {
			return _destination;
		}
	}

	private String _title;
	private String _description;
	private String _long_description;
	private String _detailed_description;
	private String[] _solutions;
	private String _help_file;
	private String _image_name;
	private String _image_url;
	private String _image_tip;
	/**
	 * Grows only through addAction; it is final, so the list itself is never replaced.
	 */
	private final List<ExternalAction> _actions = new ArrayList<ExternalAction>();

	public DetailedError(String description) {
		// Leaves the title null, so toString shows "null: " followed by the description until
		// setTitle is called.
		this(null, description, null, null, null);
	}

	public DetailedError(String title, String description, String long_description, String detailed_description,
			String[] solutions) {
		_title = title;
		_description = description;
		_long_description = long_description;
		_detailed_description = detailed_description;
		// A null solutions array becomes an empty one, so getSolutions never returns null after
		// construction.
		_solutions = solutions == null ? new String[0] : solutions;
	}

	public String getTitle() {
		return _title;
	}

	public void setTitle(String title) {
		_title = title;
	}

	public String getDescription() {
		return _description;
	}

	public String getLongDescription() {
		return _long_description;
	}

	public void setLongDescription(String long_description) {
		_long_description = long_description;
	}

	public String getDetailedDescription() {
		return _detailed_description;
	}

	public void setDetailedDescription(String detailed_description) {
		_detailed_description = detailed_description;
	}

	/**
	 * @return the solutions; none is an empty array.
	 */
	public String[] getSolutions() {
		// Returns the held array itself, so writing into it changes this error.
		return _solutions;
	}

	/**
	 * Replaces the solutions with this one.
	 */
	public void setSolution(String solution) {
		// Discards all earlier solutions; a null solution gives an array of one null entry.
		_solutions = new String[] { solution };
	}

	/**
	 * @return the help page of the error, or null when it has none.
	 */
	public String getHelpFile() {
		return _help_file;
	}

	public void setHelpFile(String help_file) {
		_help_file = help_file;
	}

	/**
	 * Sets the banner image shown with the error, the page it links to and its tooltip.
	 */
	public void setImage(String image_name, String image_url, String image_tip) {
		_image_name = image_name;
		_image_url = image_url;
		_image_tip = image_tip;
	}

	public String getImageName() {
		return _image_name;
	}

	public String getImageUrl() {
		return _image_url;
	}

	public String getImageTip() {
		return _image_tip;
	}

	public void addAction(ExternalAction action) {
		_actions.add(action);
	}

	public List<ExternalAction> getActions() {
		// A read-only view, so actions added later still show in a view taken earlier.
		return Collections.unmodifiableList(_actions);
	}

	@Override
	public String toString() {
		// Null fields print as "null".
		return _title + ": " + _description;
	}
}
