/*
 * Manages server groups as a list page: each group is stored in the configuration under
 * remoting.group.<index>. with name, id and servers keys, counted by remoting.group.count.
 * ItemsPage handles each request and calls back here for the table rows, the add/edit form and the
 * list of keys to shift on delete. The form lists every known server plus a None entry keyed 9999,
 * and doBeforeSubmit strips that entry before the shared submit code writes the servers value.
 * Table links carry the row index as id, which the base class uses as the configuration index when
 * editing and deleting.
 */
package com.valbevan.fusionreactor.pages.enterprise;

import com.valbevan.fusionreactor.config.osgi.IConfiguration;
import com.valbevan.fusionreactor.core.FusionReactor;
import com.valbevan.fusionreactor.federated.IServer;
import com.valbevan.fusionreactor.pages.enterprise.helper.ServersHelper;
import com.valbevan.fusionreactor.plugin.template.helper.Link;
import com.valbevan.fusionreactor.plugin.template.page.controls.ButtonControl;
import com.valbevan.fusionreactor.plugin.template.page.controls.IControl;
import com.valbevan.fusionreactor.plugin.template.sections.form.fields.HiddenField;
import com.valbevan.fusionreactor.plugin.template.sections.form.fields.IField;
import com.valbevan.fusionreactor.plugin.template.sections.form.fields.SelectField;
import com.valbevan.fusionreactor.plugin.template.sections.form.fields.TextField;
import com.valbevan.fusionreactor.plugin.template.sections.table.Cell;
import com.valbevan.fusionreactor.plugin.template.sections.table.Row;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.apache.felix.scr.annotations.Component;
import org.apache.felix.scr.annotations.ConfigurationPolicy;
import org.apache.felix.scr.annotations.Reference;
import org.apache.felix.scr.annotations.ReferenceCardinality;

@Component (immediate = true, policy = ConfigurationPolicy.IGNORE)
public class Groups extends ItemsPage {

	private static final String NAME_INFO = "This is the name of your group.";
	private static final String SERVERS_INFO = "Select which servers you want in this group:";
	private static final String[] HEADERS = { "Name" };
	private static final double[] WIDTHS = { 100 };
	// Spells out getFormIdPrefix() + "{id}" + "__servers", so the base class substitutes the item
	// index into this select's key on submit just as it does for the other form fields.
	private static final String REMOTING_GROUP_SERVERS = "remoting__group__{id}__servers";
	private static final String ID = "id";

	private static final String NAME = "name";
	private static final String SERVERS = "servers";

	private static final String REMOTING_SERVER_COUNT = "remoting.server.count";
	// Key of the None option in the servers select; doBeforeSubmit recognises this string and
	// removes it from the submitted value.
	private static final String NO_SELECTED = "9999";	

	// Injected by the component runtime through bindConfiguration and unbindConfiguration; the
	// base class uses it through getConfiguration for deletes and submits, while this class reads
	// stored values from FusionReactor.configuration.
	@Reference (cardinality = ReferenceCardinality.MANDATORY_UNARY)
	private IConfiguration configuration;

	public IConfiguration getConfiguration() {
		return this.configuration;
	}

	@Override
	public String[] getTableHeaders() {
		return HEADERS;
	}

	@Override
	public double[] getTableWidths() {
		return WIDTHS;
	}

	// Returns one more than the largest stored id, or "0" when no groups exist; for example with a
	// count of 3 and stored ids 0, 4 and 2 it returns "5", so ids stay unique after deletions
	// shift indices.
	public String getNewItemId() {
		//use the highest stored id rather than the count
		int numberOfServers = 0;
		int newId = 0;
		numberOfServers = FusionReactor.configuration.getIntValue(getConfigCountString(), 0);
		if (numberOfServers > 0) {
			int currentId = 0;
			for (int i = 0; i < numberOfServers; i++) {
				int thisId = FusionReactor.configuration.getIntValue(getConfigPrefix() + i + "." + ID);
				if (thisId > currentId) {
					currentId = thisId;
				}
			}
			newId = currentId + 1;
		}
		return String.valueOf(newId);
	}

	@Override
	public List<IField> getFormFields(String idPlaceholder) {

		String name = "";
		boolean newGroup = true;
		if (!isAdd()) {
			name = FusionReactor.configuration.getStringValue(getConfigPrefix() + getCurrentItemId() + "." + NAME, "");
			newGroup = false;
		}

		List<IField> fields = new ArrayList<IField>();

		TextField tf = new TextField(getFormIdPrefix() + idPlaceholder + "__" + NAME, "Name", name, NAME_INFO);
		tf.addKnownValidation(IControl.Validation.isRequired).addKnownValidation(IControl.Validation.isNotWhiteSpace);
		fields.add(tf);

		// Only a new group gets an id field; an edited group keeps the id already stored at its
		// index.
		if (isAdd()) {
			fields.add(new HiddenField(getFormIdPrefix() + idPlaceholder + "__" + ID, getNewItemId()));
		}

		// With no servers configured the selection field is left out entirely.
		int numberOfServers = ServersHelper.getCount();
		if (numberOfServers > 0) {
			ArrayList<String> selected = new ArrayList<String>();
			Map<Integer, String> values = new HashMap<Integer, String>();
			values.put(9999, "None");
			String serverList = FusionReactor.configuration.getStringValue(getConfigPrefix() + getCurrentItemId() + "." + SERVERS, "");
			// Stored value is a comma list of server ids; an empty stored string splits into a
			// single empty element, which the check below treats as nothing selected.
			String[] serverArray = serverList.split(",");
			Collections.addAll(selected, serverArray);

			for (IServer server : ServersHelper.getServers()) {
				values.put(server.getId(), server.getName());
			}

			StringBuilder selectedString = new StringBuilder();

			// For an existing group with stored servers "2,5" the list is joined back into "2,5"
			// to preselect those options; a new group or an empty list preselects "9999" (None).
			if (!newGroup && !(selected.size() == 1 && selected.get(0).equals(""))) {
				String[] selectedValues = selected.toArray(new String[selected.size()]);
				selectedString = new StringBuilder();
				if (selectedValues.length > 0) {
					selectedString.append(selectedValues[0]);
					for (int i = 1; i < selectedValues.length; i++) {
						selectedString.append(',').append(selectedValues[i]);
					}
				}
			} else {
				selectedString.append(NO_SELECTED);
			}

			SelectField sf = new SelectField(REMOTING_GROUP_SERVERS, "Servers", values, selectedString.toString(), SERVERS_INFO, "Hold ctrl to select multiple Groups");
			sf.setMultiple(true);
			fields.add(sf);
		}

		return fields;
	}

	@Override
	public List<Row> getTableRows() {
		List<Row> rows = new ArrayList<Row>();
		// The row index i, not the stored id field, becomes the item id in the edit and delete
		// links.
		for (int i = 0; i < FusionReactor.configuration.getIntValue(getConfigCountString(), 0); i++) {
			String name = FusionReactor.configuration.getStringValue(getConfigPrefix() + i + "." + NAME, "");
			Row row = new Row(String.valueOf(i));
			row.addCell(new Cell(name));

			ButtonControl edit = new ButtonControl("groups_edit", "Edit", Link.reactorCommand(getPageId(), "&id=" + i), IControl.Icon.edit, "backgroundCmd");
			row.addAction(edit);

			// The delete button is only added while the page is in add mode, that is when no id
			// parameter is present.
			if (isAdd()) {
				ButtonControl delete = new ButtonControl("groups_delete", "Delete", Link.reactorCommand(getPageId(), "&cmd=delete&id=" + i), IControl.Icon.trash, "backgroundCmd");
				row.addAction(delete);
			}
			rows.add(row);
		}
		return rows;
	}

	@Override
	public List<String> getDeleteParameters(String idPlaceholder) {
		List<String> params = new ArrayList<String>();
		params.add(getFormIdPrefix() + idPlaceholder + "__" + NAME);
		params.add(getFormIdPrefix() + idPlaceholder + "__" + SERVERS);
		params.add(getFormIdPrefix() + idPlaceholder + "__" + ID);
		return params;
	}

	@Override
	public Map doBeforeSubmit(Map parameters) throws ItemsPage.SubmitException {
		if (parameters.containsKey(REMOTING_GROUP_SERVERS)) {
			String servers = (String) parameters.get(REMOTING_GROUP_SERVERS);
			if (servers.equals(NO_SELECTED)) {
				parameters.put(REMOTING_GROUP_SERVERS, "");
			} else if (servers.contains(NO_SELECTED)) {
				servers = servers.replaceAll(NO_SELECTED, "");
				servers = servers.replaceAll(",,", ",");
				while (servers.startsWith(",")) {
					servers = servers.substring(1);
				}
				while (servers.endsWith(",")) {
					servers = servers.substring(0, servers.length() - 1);
				}
				parameters.put(REMOTING_GROUP_SERVERS, servers);
			}
		}
		return parameters;
	}

	@Override
	public String getPageTitle() {
		return "Manage Groups";
	}

	@Override
	public String getPageId() {
		return "groups";
	}

	public String getPageParent() {
		return "Enterprise";
	}

	@Override
	public String getPageParentId() {
		return "enterprise";
	}

	@Override
	public String getFormTitle() {
		if (isAdd()) {
			return "Add New Group";
		} else {
			return "Edit Group";
		}
	}

	@Override
	public String getFormSubmitButtonLabel() {
		if (isAdd()) {
			return "Add Group";
		} else {
			return "Save Group";
		}
	}

	@Override
	public String getTableTitle() {
		return "Current Server Groups";
	}

	@Override
	public String getConfigCountString() {
		return "remoting.group.count";
	}

	@Override
	public String getEmptyMessage() {
		return "There are currently no Server Groups defined";
	}

	@Override
	public String getConfigPrefix() {
		return "remoting.group.";
	}

	@Override
	protected String getEditionRequiredKey() {
		return "enterprise_edition";
	}

	@Override
	protected String getRequiredUserLevel() {
		return "manager";
	}

	// Called by the component runtime; unbind clears the field only when the instance being
	// removed is the one currently bound.
	protected void bindConfiguration(IConfiguration configuration) {
		this.configuration = configuration;
	}

	protected void unbindConfiguration(IConfiguration configuration) {
		if (this.configuration == configuration) {
			this.configuration = null;
		}
	}
}
