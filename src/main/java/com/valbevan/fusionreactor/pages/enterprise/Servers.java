/*
 * Provides the administration page that lists the FusionReactor instances this server monitors,
 * and lets a manager add, edit, delete and connection-test them. The inherited page framework
 * calls the table methods to render one row per server from ServersHelper, with action buttons.
 * Only the server whose id arrives as the checkid parameter is tested, through
 * RemoteMetricsFactory. The form methods build the add/edit fields and pre-select group membership
 * from the remoting.group configuration keys. On submit, doBeforeSubmit validates input, hashes
 * any newly typed password using information fetched from the remote instance, and returns a map
 * of remoting__server__ entries and group updates. OSGi supplies the HTTP fetcher, configuration
 * and optional help provider through the bind and unbind methods.
 */
package com.valbevan.fusionreactor.pages.enterprise;

import com.valbevan.fusionreactor.capi.http.HttpException;
import com.valbevan.fusionreactor.capi.http.IHttpFetcherService;
import com.valbevan.fusionreactor.capi.http.IHttpRequest;
import com.valbevan.fusionreactor.capi.http.IHttpRequestBuilder;
import com.valbevan.fusionreactor.capi.http.IHttpResponse;
import com.valbevan.fusionreactor.config.Validation.ConfigurationInvalidException;
import com.valbevan.fusionreactor.config.convention.Encoder;
import com.valbevan.fusionreactor.config.osgi.IConfiguration;
import com.valbevan.fusionreactor.core.FusionReactor;
import com.valbevan.fusionreactor.federated.IServer;
import com.valbevan.fusionreactor.metrics.MetricsGenerationException;
import com.valbevan.fusionreactor.metrics.RemoteMetricsFactory;
import com.valbevan.fusionreactor.pages.commands.ServiceCommand;
import com.valbevan.fusionreactor.pages.enterprise.helper.GroupsHelper;
import com.valbevan.fusionreactor.pages.enterprise.helper.ServersHelper;
import com.valbevan.fusionreactor.plugin.template.helper.Link;
import com.valbevan.fusionreactor.plugin.template.page.ResponsePage;
import com.valbevan.fusionreactor.plugin.template.page.controls.ButtonControl;
import com.valbevan.fusionreactor.plugin.template.page.controls.IControl;
import com.valbevan.fusionreactor.plugin.template.sections.form.fields.HiddenField;
import com.valbevan.fusionreactor.plugin.template.sections.form.fields.IField;
import com.valbevan.fusionreactor.plugin.template.sections.form.fields.PasswordField;
import com.valbevan.fusionreactor.plugin.template.sections.form.fields.SelectField;
import com.valbevan.fusionreactor.plugin.template.sections.form.fields.TextField;
import com.valbevan.fusionreactor.plugin.template.sections.table.Row;
import com.valbevan.help.linked.ILinkedHelpProvider;

import java.io.IOException;
import java.net.MalformedURLException;
import java.net.URL;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

import org.apache.felix.scr.annotations.Component;
import org.apache.felix.scr.annotations.ConfigurationPolicy;
import org.apache.felix.scr.annotations.Reference;
import org.apache.felix.scr.annotations.ReferenceCardinality;
import org.apache.felix.scr.annotations.ReferencePolicy;

/**
 * This page is used for adding/editing and removing Servers
 */
@SuppressWarnings( { "unchecked", "rawtypes" })
@Component( immediate = true, policy = ConfigurationPolicy.IGNORE )
public class Servers extends ItemsPage
{
	// Used only by getRemoteServerPasswordInfo and generateRemoteServerPasswordInfoRequest, to ask
	// the remote instance how its password should be hashed.
	@Reference(cardinality = ReferenceCardinality.MANDATORY_UNARY)
	private IHttpFetcherService httpFetcherService;
	// Sent with the value "true" on the fService.cfm request built in
	// generateRemoteServerPasswordInfoRequest.
	public static final String AUTH_INFO_REQUEST_HEADER_KEY = "Authorization-Request";

	private static final String NAME_INFO = "This is the local name (or alias) for this server.";
	private static final String URL_INFO = "This is the URL of an instance of FusionReactor. It should look something like this: "
			+ "http://127.0.0.1:8088/fusionreactor";
	private static final String PASSWORD_INFO = "Enter the Administrator password for this instance of FusionReactor.";
	private static final String SCRIPT_INFO = "This script will be launched if the Monitored Server Instance goes down, comes up or becomes unresponsive (based on the FR heartbeat timeout/poll settings).<br/>";

	private static final String STATUS_INFO = "Is this server currently being monitored?";
	private static final String GROUP_INFO = "Select which groups this server should be added to.";

	// Suffixes for form field ids, built as getFormIdPrefix() + "__" + suffix; doBeforeSubmit
	// reads the same keys back, so both sides must change together. ID, NAME and SERVERS also end
	// the per-group configuration keys.
	private static final String ID = "id";
	private static final String NAME = "name";
	private static final String URL = "url";
	private static final String ONLINE = "online";
	private static final String SCRIPT = "script";
	private static final String PASSWORD = "password";

	// Groups are indexed 0 to count-1, each stored under remoting.group.<i>.id, .name and
	// .servers.
	private static final String REMOTING_GROUP_COUNT = "remoting.group.count";
	private static final String REMOTING_GROUP = "remoting.group.";
	private static final String REMOTING_GROUP_FORMS = "remoting__group__";

	private static final String SERVERS = "servers";
	private static final String GROUPS = "groups";
	// Option value of the "None" entry in the groups select; doBeforeSubmit strips it from the
	// submitted selection before updating groups.
	private static final String NO_GROUPS = "-9999";

	// Pairs by position with WIDTHS, six entries each; each row supplies five text cells, and its
	// buttons are set separately through setActions.
	private static final String[] HEADERS =
	{
			"Name", "URL", "Script", "Monitoring", "Status", ""
	};
	private static final double[] WIDTHS =
	{
			16, 20, 8, 14, 12, 30
	};

	@Reference( cardinality = ReferenceCardinality.MANDATORY_UNARY)
	private IConfiguration configuration;
	// Optional and dynamic, so OSGi may set it to null at any time; getFormFields checks for null
	// before building the help link.
	@Reference( cardinality = ReferenceCardinality.OPTIONAL_UNARY, policy = ReferencePolicy.DYNAMIC)
	private volatile ILinkedHelpProvider help;

	@Override
	public IConfiguration getConfiguration()
	{
		return configuration;
	}

	@Override
	public String getFormTitle()
	{
		// isAdd comes from the parent page and selects the wording of the form's title and its
		// submit button.
		return isAdd() ? "Add New Server" : "Edit Server";
	}

	@Override
	public String getFormSubmitButtonLabel()
	{
		return isAdd() ? "Add Server" : "Save Server";
	}

	@Override
	public String getTableTitle()
	{
		return "Current Servers";
	}

	@Override
	public String getConfigCountString()
	{
		return "";
	}

	@Override
	public String getEmptyMessage()
	{
		return "There are currently no Servers Defined";
	}

	@Override
	public String getConfigPrefix()
	{
		return "remoting.server.";
	}

	@Override
	public String getPageTitle()
	{
		return "Manage Servers";
	}

	@Override
	public String getPageId()
	{
		return SERVERS;
	}

	public String getPageParent()
	{
		return "Enterprise";
	}

	@Override
	public String getPageParentId()
	{
		return "enterprise";
	}

	@Override
	public String[] getTableHeaders()
	{
		return HEADERS;
	}

	@Override
	public double[] getTableWidths()
	{
		return WIDTHS;
	}

	@Override
	public List<Row> getTableRows()
	{
		List<Row> rows = new ArrayList<>();

		// An absent checkid becomes -1, so normally no row is tested. For example, checkid=3 tests
		// only server 3. A non-numeric value makes Integer.valueOf throw NumberFormatException.
		int checkId = Integer.valueOf(parameters.get("checkid") == null ? "-1" : parameters.get("checkid"));

		Iterator<IServer> iter = ServersHelper.getServers().iterator();
		while (iter.hasNext())
		{
			IServer server = iter.next();

			String status = "";
			String rowClass = "";
			// only test the connection of the server that was asked for
			if (checkId == server.getId())
			{
				status = getStatus(server);
				// Any status other than "OK", including an error message text, gives the row the
				// rowError style.
				rowClass = (status.equals("OK") ? "rowOk" : "rowError");
			}

			String url = server.getUrl();
			if (!url.endsWith("/") && !url.endsWith("\\"))
			{
				url += "/";
			}

			Row row = new Row(new String[]
					{
							// The base name alias to display
							server.getName(),
							// link to the server's FusionReactor page
							"<a href='" + url + "findex.htm' target='_blank'>" + server.getUrl() + "</a>",
							// script
							server.getScript(),
							// if it is currently being monitored
							server.isOnline() ? "Yes" : "No",
							// status of the connection
							status
					}, rowClass);

			row.setActions(getActions(server.getId()));
			rows.add(row);
		}

		return rows;
	}

	/**
	 * Get the actions for a row.
	 *
	 * @param id The id of the server
	 * @return An array of Buttons used to modify the row.
	 */
	private ButtonControl[] getActions(int id)
	{
		// In add mode every row offers Delete, Edit and Test. While a server is being edited, no
		// row offers Delete.
		if (isAdd())
		{
			return new ButtonControl[]
					{
							// Delete
							new ButtonControl("servers_delete", "Delete", Link.reactorCommand(getPageId(), "&cmd=delete&id=" + id), IControl.Icon.trash, "backgroundCmd"),
							// Edit
							new ButtonControl("servers_edit", "Edit", Link.reactorCommand(getPageId(), "&id=" + id), IControl.Icon.edit, "backgroundCmd"),
							new ButtonControl("servers_test", "Test", Link.reactorCommand(getPageId(), "&checkid=" + id), IControl.Icon.lock, "backgroundCmd")
					};
		}
		else
		{
			return new ButtonControl[]
					{
							// Edit
							new ButtonControl("servers_edit", "Edit", Link.reactorCommand(getPageId(), "&id=" + id), IControl.Icon.edit, "backgroundCmd"),
							new ButtonControl("servers_test", "Test", Link.reactorCommand(getPageId(), "&checkid=" + id), IControl.Icon.lock, "backgroundCmd")
					};
		}
	}

	/**
	 * Get the status of the server.
	 *
	 * @param server The server to get the status for
	 * @return a String to represent the status of the check
	 */
	private String getStatus(IServer server)
	{
		// testConnection reports failure by returning an exception rather than throwing it, and
		// this method maps that exception to a label. Only MalformedURLException from creating the
		// factory is caught here.
		String status;
		RemoteMetricsFactory mf;
		try
		{
			mf = (RemoteMetricsFactory) RemoteMetricsFactory.getInstance(server.getUrl(), null,
				FusionReactor.dashboardCredential(server.getPassword()),
				25000L);
			Exception e = mf.testConnection();
			if (e != null)
			{
				if (e instanceof MetricsGenerationException)
				{
					MetricsGenerationException mge = (MetricsGenerationException) e;
					Throwable causingThrowable = mge.getCause();
					if (causingThrowable instanceof RemoteMetricsFactory.UnauthorizedException)
					{
						status = "Incorrect Password";
					}
					else if (causingThrowable instanceof RemoteMetricsFactory.NotFoundException)
					{
						RemoteMetricsFactory.NotFoundException nfe = (RemoteMetricsFactory.NotFoundException) causingThrowable;
						// The response body must equal "FR not ready" exactly to get the "FR Not
						// Ready" label; any other body is reported as not found.
						if (nfe.getBody().equals("FR not ready"))
						{
							status = "FR Not Ready";
						}
						else
						{
							status = "FR Not Found";
						}
					}
					else
					{
						status = "Failed";
					}
				}
				else if (e instanceof IOException)
				{
					// The exception message is shown as the status text as-is.
					status = e.getMessage();
				}
				else
				{
					if (e instanceof RemoteMetricsFactory.LicenseException)
					{
						RemoteMetricsFactory.LicenseException lex = (RemoteMetricsFactory.LicenseException) e;
						String license_status = lex.getStatus();
						// The license status is matched exactly, including the square brackets;
						// unrecognised values fall through to "License Failed".
						if (license_status.equals("[INACTIVE]"))
						{
							status = "No License/License Inactive";
						}
						else if (license_status.equals("[NOT_ENT]"))
						{
							status = "No Enterprise License";
						}
						else
						{
							status = "License Failed";
						}
					}
					else
					{
						status = "Failed";
					}
				}
			}
			else
			{
				status = "OK";
			}
		}
		catch (MalformedURLException e)
		{
			status = "Bad URL";
		}

		return status;
	}

	@Override
	public List<IField> getFormFields(String idPlaceholder)
	{
		List<IField> fields = new ArrayList<>();
		TextField f;

		String password = "";
		// A new server's id comes from ServersHelper.getNextServerId; the edit branch below
		// replaces it with the stored id.
		int serverId = Integer.valueOf(getNewItemId());
		boolean newServer = true;
		String name = "";
		String url = "";
		String status = "true";
		String script = "";

		// If this is an edit rather than an add we need to retrieve the info from config
		if (!isAdd())
		{
			// Edit mode loads the stored server through the current item id and pre-fills every
			// field from it.
			IServer server = ServersHelper.getServer(Integer.valueOf(getCurrentItemId()));
			// Mask the true password
			password = "********";
			newServer = false;
			serverId = server.getId();
			name = server.getName();
			url = server.getUrl();
			status = String.valueOf(server.isOnline());
			script = server.getScript();
		}

		// name
		f = new TextField(getFormIdPrefix() + "__" + NAME, "Name", name, "", NAME_INFO);
		f.addKnownValidation(IControl.Validation.isNotWhiteSpace).addKnownValidation(IControl.Validation.isRequired);
		fields.add(f);
		// id
		fields.add(new HiddenField(getFormIdPrefix() + "__" + ID, String.valueOf(serverId)));
		// url
		f = new TextField(getFormIdPrefix() + "__" + URL, "URL", url, "", URL_INFO);
		f.addKnownValidation(IControl.Validation.isNotWhiteSpace).addKnownValidation(IControl.Validation.isRequired);
		// just in case when we are adding
		if (url.equals(""))
		{
			// The default value matches the example given in URL_INFO.
			f.setValue("http://127.0.0.1:8088/fusionreactor");
		}
		f.addKnownValidation(IControl.Validation.isUrl);
		fields.add(f);
		// password (masked)
		fields.add(new PasswordField(getFormIdPrefix() + "__" + PASSWORD, "Password", password, PASSWORD_INFO));
		// script
		String info;
		if (help != null)
		{
			// Appends a help link to the script info text when the help provider is bound.
			info = SCRIPT_INFO + "<a href='" + help.getURL("enterprise.using.scripts").toString() + "'>" +
			help.getDisplayText("enterprise.using.scripts") + "</a>";
		}
		else
		{
			info = SCRIPT_INFO;
		}
		fields.add(new TextField(getFormIdPrefix() + "__" + SCRIPT, "Script", script, "", info));
		// status
		Map values = new HashMap();
		values.put("false", "Do Not Monitor");
		values.put("true", "Monitor");

		fields.add(new SelectField(getFormIdPrefix() + "__" + ONLINE, "Status", values, status, STATUS_INFO));

		// The groups select is shown only when at least one group is configured.
		int numberOfGroups = configuration.getIntValue(REMOTING_GROUP_COUNT, 0);
		// groups
		if (numberOfGroups > 0)
		{
			values = new HashMap();
			values.put(-9999, "None");
			// Iterate through the groups finding those that this server
			// is listed for
			List<String> selected = new ArrayList<>();
			for (int i = 0; i < numberOfGroups; i++)
			{
				// Each group's servers value is a comma-separated list of ids. For example,
				// "1,4,7" with serverId 4 adds that group's id to the selected list.
				String serverList = configuration.getStringValue(REMOTING_GROUP + i + '.' + SERVERS, "");
				String[] serverArray = serverList.split(",");
				for (String server : serverArray)
				{
					if (server.equals(String.valueOf(serverId)))
					{
						selected.add(configuration.getStringValue(REMOTING_GROUP + i + '.' + ID, ""));
					}
				}
				// Each option's key is the group id and its label is the group name; "None" uses
				// the integer -9999 as its key.
				values.put(configuration.getIntValue(REMOTING_GROUP + i + '.' + ID, 0),
						configuration.getStringValue(REMOTING_GROUP + i + '.' + NAME, ""));
			}
			StringBuilder selectedString = new StringBuilder();
			// A new server, or one that belongs to no group, gets "-9999" so that "None" is
			// preselected. Otherwise the ids are joined, so ["2","5"] becomes "2,5".
			if (newServer || selected.isEmpty())
			{
				selectedString.append(NO_GROUPS);
			}
			else
			{
				String[] selectedValues = selected.toArray(new String[selected.size()]);

				selectedString = new StringBuilder();
				if (selectedValues.length > 0)
				{
					selectedString.append(selectedValues[0]);
					for (int i = 1; i < selectedValues.length; i++)
					{
						selectedString.append(',').append(selectedValues[i]);
					}
				}
			}
			// This field id is fixed as "remoting__server__groups" and is not built from
			// getFormIdPrefix().
			SelectField sf = new SelectField("remoting__server__" + GROUPS, "Groups", values, selectedString.toString(), GROUP_INFO);
			sf.setMultiple(true);
			sf.setSpecial("Hold ctrl to select multiple Groups");
			fields.add(sf);
		}

		return fields;
	}

	public String getNewItemId()
	{
		return ServersHelper.getNextServerId();
	}

	@Override
	public ResponsePage doOverrideDelete(Map parameters)
	{
		return deleteServer(parameters);
	}

	// Splits the stored servers into those kept and the one whose id matches. It removes the
	// server from its groups first; if that fails, it returns an error and saves no servers. If no
	// id matches, deleted stays null and every server is kept.
	public ResponsePage deleteServer(Map parameters)
	{
		List<IServer> servers = ServersHelper.getServers();
		// The id parameter must be numeric; a missing or non-numeric value makes Integer.valueOf
		// throw NumberFormatException.
		int id = Integer.valueOf((String) parameters.get(ID));
		List<IServer> toSave = new ArrayList<>();
		IServer deleted = null;
		for (IServer server : servers)
		{
			if (server.getId() != id)
			{
				toSave.add(server);
			}
			else
			{
				deleted = server;
			}
		}
		try
		{
			GroupsHelper.deleteServerFromGroups(id, parameters);
		}
		catch (ConfigurationInvalidException e)
		{
			return ResponsePage.errorResponse(e.getMessage());
		}
		return ServersHelper.saveServers(toSave, deleted);
	}

	@Override
	public Map doBeforeSubmit(Map parameters) throws SubmitException
	{
		// Name, URL and script must not contain commas, because the server is stored as a single
		// comma-joined record further down.
		String rsid = (String) parameters.get(getFormIdPrefix() + "__" + ID);
		String name = (String) parameters.get(getFormIdPrefix() + "__" + NAME);
		checkValidity(name, "Name");
		String url = (String) parameters.get(getFormIdPrefix() + "__" + URL);
		checkValidity(url, "URL");
		try
		{
			// The URL is only parsed to validate it, and the parsed object is discarded; nothing
			// is fetched at this point.
			new URL(url);
		}
		catch (MalformedURLException e)
		{
			throw new SubmitException("The given URL is not valid.");
		}
		String password = (String) parameters.get(getFormIdPrefix() + "__" + PASSWORD);
		String script = (String) parameters.get(getFormIdPrefix() + "__" + SCRIPT);
		checkValidity(script, "Script");
		String online = (String) parameters.get(getFormIdPrefix() + "__" + ONLINE);

		// The mask text means the password was left unchanged. Any other value is treated as a new
		// password and hashed before it is stored.
		if (!password.equals("********"))
		{
			String remoteServerPasswordInfo = getRemoteServerPasswordInfo(url);
			// null means the remote server gave no password info, so fall back to MD5 instead of PBKDF2
			if (remoteServerPasswordInfo == null)
			{
				password = FusionReactor.md5(password);
			}
			else
			{
				try
				{
					password = Encoder.generatePBKDF2HashString(remoteServerPasswordInfo, password);
				}
				catch (Exception e)
				{
					throw new SubmitException("There was an error generating a password hash for the remote server.");
				}
			}
		}

		// fill in the remoting.group. settings with appropriate info
		String groupsTheServerWantsToBeIn = this.parameters.get(getFormIdPrefix() + GROUPS);
		// If no groups have been selected in a multiple select form
		if (groupsTheServerWantsToBeIn == null)
		{
			groupsTheServerWantsToBeIn = NO_GROUPS;
		}
		// Removes the "None" value from the selection. For example, "2,-9999,5" becomes "2,,5" and
		// then "2,5".
		if (groupsTheServerWantsToBeIn.contains(NO_GROUPS))
		{
			groupsTheServerWantsToBeIn = groupsTheServerWantsToBeIn.replace(NO_GROUPS, "");
			groupsTheServerWantsToBeIn = groupsTheServerWantsToBeIn.replaceAll(",,", ",");
		}

		Map params = new HashMap();
		// The current count of the servers
		int count = ServersHelper.getCount();
		if (!isAdd())
		{
			IServer server = ServersHelper.getServer(Integer.valueOf(rsid).intValue());
			// If we are not in 'add' mode then use the stored count.
			count = server.getCount();
			// In addition set the modified server Id
			// so that we know which server has been recently modified
			params.put("remoting.server.modified.id", String.valueOf(server.getId()));
			// Restore the password from configuration
			if (password.equals("********"))
			{
				password = server.getPassword();
			}
		}

		// The record order is id, name, url, online, password, which is why the checks above
		// reject commas in these fields.
		params.put("remoting__server__" + count, rsid + "," + name + "," + url + "," + online + "," + password);
		// manually add the checkid for when the user edits a server
		params.put("checkid", String.valueOf(rsid));

		if (script != null && !script.equals(""))
		{
			params.put("remoting__server__" + count + "__script", script);
		}
		else
		{
			// The script has been deleted
			params.put("remoting__server__" + count + "__script", "__DELETE__");
		}

		// add the server to the right groups
		GroupsHelper.doGroupUpdate(rsid, groupsTheServerWantsToBeIn, params);

		return params;
	}

	/**
	 * Check the validity of the input fields disallowing ','
	 * @param name The value to check
	 * @param text The name of the field to put in the exception message
	 * @throws SubmitException if the value contains a comma
	 */
	private void checkValidity(String name, String text) throws SubmitException
	{
		// Only commas are rejected; other characters pass through unchanged.
		if (name.contains(","))
		{
			throw new SubmitException(text + " cannot contain commas (,)");
		}
	}

	@Override
	protected String getEditionRequiredKey()
	{
		return "enterprise_edition";
	}

	@Override
	protected String getRequiredUserLevel()
	{
		// Both adding and editing servers on this page require the manager user level.
		return "manager";
	}
	
	// Fetches the remote fService.cfm and returns the decoded body only when the response has an
	// isMD5 header whose first value is "false". Any other response, or an HttpException or
	// IOException, yields null, which doBeforeSubmit treats as the MD5 fallback.
	private String getRemoteServerPasswordInfo(String urlString)
	{
		String body = null;
		IHttpResponse response = null;
		try
		{
			response = httpFetcherService.execute(generateRemoteServerPasswordInfoRequest(urlString));
			body = response.entityToString();
		}
		catch (HttpException | IOException e)
		{
		}
		finally
		{
			try
			{
				if (response != null)
				{
					response.close();
					List<String> isMD5Header = response.header("isMD5");
					if (body != null && isMD5Header != null && !isMD5Header.isEmpty() && isMD5Header.get(0).equals("false"))
					{
						return new String(ServiceCommand.decode(body.toCharArray()));
					}
				}
			}
			catch (IOException e)
			{
			}
		}
		return null;
	}
	
	private IHttpRequest generateRemoteServerPasswordInfoRequest(String url)
	{
		IHttpRequestBuilder builder = null;
		try
		{
			builder = httpFetcherService.builder(url + (url.endsWith("/") ? "fService.cfm" : "/fService.cfm"));
		}
		catch (MalformedURLException e)
		{
		}
		// The proxy is used only when both flags are true. The auth type is upper-cased to match
		// the enum constant names, and an unknown name makes valueOf throw
		// IllegalArgumentException.
		if (FusionReactor.configuration.getBooleanValue("fr.http.proxy.enabled")
				&& FusionReactor.configuration.getBooleanValue("fr.http.proxy.enabled.ed"))
		{
			builder.enableProxy(FusionReactor.configuration.getStringValue("fr.http.proxyHost"),
					FusionReactor.configuration.getIntValue("fr.http.proxyPort"),
					IHttpRequestBuilder.Auth.valueOf(FusionReactor.configuration.getStringValue("fr.http.proxyAuthType").toUpperCase()),
					FusionReactor.configuration.getStringValue("fr.http.proxyUser"),
					FusionReactor.configuration.getEncodedValue("fr.http.proxyPassword"),
					FusionReactor.configuration.getStringValue("fr.http.proxyWorkstation"),
					FusionReactor.configuration.getStringValue("fr.http.proxyDomain"));
		}
		
		builder.withHeader(AUTH_INFO_REQUEST_HEADER_KEY, "true");
		
		return builder.build();
	}
	
	@SuppressWarnings("unused") //managed by OSGi
	protected void bindHttpFetcherService(IHttpFetcherService httpFetcherService) 
	{
		this.httpFetcherService = httpFetcherService;
	}
	
	@SuppressWarnings("unused") //managed by OSGi
	protected void unbindHttpFetcherService(IHttpFetcherService service) {
		// Clears the field only if it still holds the service being unbound, so a late unbind of a
		// replaced service cannot clear its successor.
		if (this.httpFetcherService == service)
		{
			this.httpFetcherService = null;
		}
	}
	
	@SuppressWarnings("unused") //managed by OSGi
	protected void bindConfiguration(IConfiguration configuration)
	{
		this.configuration = configuration;
	}
	
	@SuppressWarnings("unused") //managed by OSGi
	protected void unbindConfiguration(IConfiguration configuration) {
		if (this.configuration == configuration)
		{
			this.configuration = null;
		}
	}
	
	@SuppressWarnings("unused") //managed by OSGi
	protected void bindHelp(ILinkedHelpProvider help) 
	{
		this.help = help;
	}

	@SuppressWarnings("unused") // managed by OSGi
	protected void unbindHelp(ILinkedHelpProvider provider ) 
	{
		// Compares by identity, so the help field is cleared only when the provider going away is
		// the one currently bound.
		if( this.help == provider )
		{
			this.help = null;
		}
	}
}
