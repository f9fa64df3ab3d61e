/*
 * Turns the command and parameter of a content link into an object the GUI can run, and builds
 * such links. createLink and parseLink are inverses only for commands without '?' and parameter
 * names without '='.
 */
package com.dalvinia.report.builder;

/**
 * An action the report cannot run itself and passes to its GUI: a command and its parameter, as in
 * a content link "action:help?helpid=think_time".
 */
public class GuiPassthroughAction extends ReportAction
{
	public static final String LINK_PREFIX = "action:";

	public GuiPassthroughAction(String command, String param)
	{
		_command = command;
		_param = param;
	}

	/**
	 * Reads a link of the form "action:command?name=param"; null when the link is no action link.
	 */
	public static GuiPassthroughAction parseLink(String link)
	{
		if (link == null || !link.startsWith(LINK_PREFIX))
			return null;
		String rest = link.substring(LINK_PREFIX.length());
		// Only the first '?' and the first '=' after it split the link, and the parameter name is
		// dropped. Examples: "action:refresh" gives command "refresh" and a null param,
		// "action:help?helpid=a=b" gives "help" and "a=b", and "action:x?abc" gives param "abc".
		int query = rest.indexOf('?');
		if (query < 0)
			return new GuiPassthroughAction(rest, null);
		String param = rest.substring(query + 1);
		int equals = param.indexOf('=');
		return new GuiPassthroughAction(rest.substring(0, query), equals < 0 ? param : param.substring(equals + 1));
	}

	/**
	 * The link that parseLink reads back into this action.
	 */
	public static String createLink(String command, String param_name, String param)
	{
		// Nothing is encoded, so a command holding '?' or a name holding '=' does not read back
		// the same.
		return LINK_PREFIX + command + "?" + param_name + "=" + param;
	}

	public String getCommand()
	{
		return _command;
	}

	public String getParam()
	{
		return _param;
	}

	private final String _command;
	private final String _param;
}
