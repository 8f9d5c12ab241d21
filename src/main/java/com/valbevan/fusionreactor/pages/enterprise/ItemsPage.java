/*
 * Base for configuration-backed list pages that show a form and a table of items stored as
 * <prefix><index>.<field> with a separate count key. doCommand takes the shared enterprise data
 * lock and dispatches on the cmd parameter: delete compacts the stored items, submit writes the
 * form values, and anything else just renders. Form field keys use "__" for "." and an {id}
 * placeholder that processSubmit replaces with the target index before applyChanges. The presence
 * of an id parameter separates edit mode from add mode across form building, submit and redirects.
 */
package com.valbevan.fusionreactor.pages.enterprise;

import com.valbevan.fusionreactor.config.Validation.ConfigurationInvalidException;
import com.valbevan.fusionreactor.config.osgi.IConfiguration;
import com.valbevan.fusionreactor.core.FusionReactor;
import com.valbevan.fusionreactor.fac.rest.commands.ENT;
import com.valbevan.fusionreactor.pages.PageContributorImpl;
import com.valbevan.fusionreactor.plugin.template.builder.page.PageBuilder;
import com.valbevan.fusionreactor.plugin.template.builder.section.FormSectionBuilder;
import com.valbevan.fusionreactor.plugin.template.builder.section.TableSectionBuilder;
import com.valbevan.fusionreactor.plugin.template.helper.Link;
import com.valbevan.fusionreactor.plugin.template.page.ResponsePage;
import com.valbevan.fusionreactor.plugin.template.sections.form.fields.IField;
import com.valbevan.fusionreactor.plugin.template.sections.table.Row;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

public abstract class ItemsPage extends PageContributorImpl {

	private static final String REMOVE_ID_KEY = "remove_id";
	private static final String FORM_ID_SUFFIX = "_form";
	private static final String TABLE_ID_SUFFIX = "_table";
	private static final String COMMAND_PARAMETER_KEY = "cmd";
	private static final String DELETE_PARAMETER_VALUE = "delete";
	private static final String SUBMIT_PARAMETER_VALUE = "submit";
	private static final String ID_KEY = "id";
	public static final String ID_PLACEHOLDER = "{id}";

	/**
	 * Request parameters that are not configuration values; they are removed before the submitted
	 * map is applied.
	 */
	private static final String[] REMOVE_KEYS = { "arg", "checkid", "_", COMMAND_PARAMETER_KEY, "p", "callback", REMOVE_ID_KEY };

	@Override
	public void doCommand() throws Exception {
		try {
			// Held for the whole command so reading the count and rewriting indexed keys cannot
			// interleave with another request; the finally block always releases it, even on the
			// early returns.
			ENT.enterpriseDataLock.lock();

			if (parameters.containsKey(COMMAND_PARAMETER_KEY)) {
				if (parameters.get(COMMAND_PARAMETER_KEY).equals(DELETE_PARAMETER_VALUE)) {
					ResponsePage deleteResponse = doDelete(parameters);
					PageBuilder pageBuilder = generatePage();
					// A successful delete answers with a redirect to the page without the id,
					// while a failure renders the page with the error.
					if (deleteResponse.isSuccess()) {
						setPageString(Link.redirectCommand(Link.reactorCommand(getPageId())));
						return;
					} else {
						pageBuilder.setResponse(deleteResponse);
						setPageString(pageBuilder.toJSONString());
						return;
					}
				} else if (parameters.get(COMMAND_PARAMETER_KEY).equals(SUBMIT_PARAMETER_VALUE)) {
					doSubmit();
					return;
				}
			}
			setPageString(generatePage().toJSONString());
		} finally {
			ENT.enterpriseDataLock.unlock();
		}
	}

	private ResponsePage doDelete(Map parameters) throws Exception {
		// subclasses may handle the deletion themselves
		ResponsePage page = doOverrideDelete(parameters);

		//if we haven't been overriden and there is at least one entry then do something
		if (page == null && getConfiguration().getIntValue(getConfigCountString(), 0) != 0) {
			// Items after the deleted one are shifted down one index; with a count of 3 and id 1,
			// index 0 is rewritten from config index 0, index 1 from config index 2, then index 2
			// is marked __DELETE__ and the count becomes 2.
			int id = Integer.valueOf(this.parameters.get(ID_KEY));
			int newId = 0;
			for (int i = 0; i < getConfiguration().getIntValue(getConfigCountString(), 0); i++) {
				//if the id is different then it doesn't match the one we're deleting so construct its parameters again
				if (i != id) {
					for (String s : getDeleteParameters(ID_PLACEHOLDER)) {
						String paramId = s.replace(ID_PLACEHOLDER, String.valueOf(newId));
						String configId = s.replaceAll("__", ".").replace(ID_PLACEHOLDER, String.valueOf(i));
						String paramValue = getConfiguration().getStringValue(configId, "");
						parameters.put(paramId, paramValue);
					}
					newId++;
				}
			}

			//mark the now unused last entry for deletion
			for (String s : getDeleteParameters(ID_PLACEHOLDER)) {
				String paramId = s.replace(ID_PLACEHOLDER, String.valueOf(newId));
				String paramValue = "__DELETE__";
				parameters.put(paramId, paramValue);
			}

			// Count is read again here, before applyChanges, so it is still the pre-delete value.
			parameters.put(getConfigCountString(), String.valueOf(getConfiguration().getIntValue(getConfigCountString(), 0) - 1));

			try {
				getConfiguration().applyChanges(parameters);
				page = ResponsePage.successResponse("Saved");
			} catch (ConfigurationInvalidException e) {
				page = ResponsePage.errorResponse(e.getMessage());
			}
		}
		// Removing the id returns the page to add mode for the redirect or error render.
		this.parameters.remove(ID_KEY);
		return page;
	}

	/**
	 * Subclasses return a non-null response to replace the default index-shifting delete.
	 */
	protected ResponsePage doOverrideDelete(Map parameters) {
		return null;
	}

	/**
	 * Default field keys shifted on delete; subclasses whose items have other fields override this
	 * list.
	 */
	protected List<String> getDeleteParameters(String idPlaceholder) {
		String prefix = getConfigPrefix().replaceAll("\\.", "__");
		List<String> parameters = new ArrayList<String>();
		parameters.add(prefix + idPlaceholder + "__string");
		parameters.add(prefix + idPlaceholder + "__regex");
		parameters.add(prefix + idPlaceholder + "__prepend_hostname");
		parameters.add(prefix + idPlaceholder + "__append_parameters");
		return parameters;
	}

	private void doSubmit() throws Exception {
		try {
			// A SubmitException from the subclass answers with just an error response and writes
			// nothing.
			parameters = doBeforeSubmit(parameters);
		} catch (SubmitException se) {
			setPageString(ResponsePage.errorResponse(se.getMessage()).toJSONString());
			return;
		}
		processSubmit(parameters);

		for (String key : REMOVE_KEYS) {
			parameters.remove(key);
		}

		ResponsePage page;
		try {
			//apply the changes to the configuration and set the response ready to display our page with the changes
			getConfiguration().applyChanges(parameters);
			page = ResponsePage.successResponse("Saved");
		} catch (Exception e) {
			page = ResponsePage.exceptionResponse(e);
		}

		//drop the id so the page is rebuilt in add mode
		parameters.remove(ID_KEY);

		// Rebuilt after the id removal, so the response shows the add form with the updated table.
		PageBuilder pageBuilder = generatePage();

		pageBuilder.setResponse(page);
		setPageString(pageBuilder.toJSONString());
	}


	/**
	 * For a prefix such as "remoting.group." this gives "remoting__group__".
	 */
	public String getFormIdPrefix() {
		return getConfigPrefix().replaceAll("\\.", "__");
	}

	private void processSubmit(Map parameters) {
		if (!ENT.enterpriseDataLock.isHeldByCurrentThread())
			FusionReactor.log("Warning:  Attempt to manipulate ED server and group data without holding the appropriate lock!");

		String id;
		// In edit mode the form's hidden remove_id field names the index being saved; otherwise
		// the item is appended at index count, for example 2 when two items exist.
		if (parameters.containsKey(REMOVE_ID_KEY)) {
			id = (String) parameters.get(REMOVE_ID_KEY);
		} else {
			id = String.valueOf(getConfiguration().getIntValue(getConfigCountString(), 0));
		}
		//The parameter keys contain the {id} placeholder so replace it with the item id
		Object[] keys = parameters.keySet().toArray();
		// Iterates over a copy of the keys because the loop removes and re-adds entries in the
		// map.
		for (Object o : keys) {
			String key = (String) o;
			String value = (String) parameters.get(key);
			if (!key.contains(ID_PLACEHOLDER)) {
				parameters.put(key, value);
			} else {
				parameters.remove(key);
				key = key.replace(ID_PLACEHOLDER, id);
				parameters.put(key, value);
				// Adding sets the count key to the stored count plus one; it is put once per
				// placeholder key but always with the same value, since the configuration is not
				// changed until applyChanges.
				if (isAdd() && getConfigCountString() != null && !getConfigCountString().equals("")) {
					parameters.put(getConfigCountString(), String.valueOf(getConfiguration().getIntValue(getConfigCountString(), 0) + 1));
				}
			}
		}
	}

	public boolean isAdd() {
		// without an id in the command a new item is being added
		return !parameters.containsKey(ID_KEY);
	}

	private String getInformationMessage() {
		StringBuilder message = new StringBuilder();
		message.append("<b>Important Information</b><br><br>");
		message.append("Since FusionReactor 8.7.8, the user password system has been changed, resulting in usage changes which you need to be aware of.<br><br>");
		message.append("1. If changes are made to the password of the admin user on an FR instance with a version of 8.7.8 or above, an FR instance with a version 8.7.7 or below can no longer monitor said instance.<br>");
		message.append("2. When adding a server with an FR instance with a version of 8.7.8 or above, ensure the server is online and reachable to make the process more reliable.");
		return message.toString();
	}

	private PageBuilder generatePage() {
		PageBuilder pageBuilder = new PageBuilder(getPageId(), getPageTitle());
		//the warning banner, then the form, then the table
		pageBuilder.addTextSection(getInformationMessage(), " center alert alert-warn");
		FormSectionBuilder formSectionBuilder = pageBuilder.addFormSection(getPageId() + FORM_ID_SUFFIX, getFormTitle());
		if (isAdd())
			formSectionBuilder.setClass("collapsible");

		// In edit mode the submit link carries the id so the submit request stays out of add mode.
		formSectionBuilder.setSubmitButton(getFormSubmitButtonLabel(),
				Link.reactorCommand(getPageId(), "&" + COMMAND_PARAMETER_KEY + "=" + SUBMIT_PARAMETER_VALUE +
						(isAdd() ? "" : "&" + ID_KEY + "=" + parameters.get(ID_KEY))),
				FormSectionBuilder.Position.Bottom, "submitFormStatic");
		List<IField> fields = getFormFields(ID_PLACEHOLDER);
		for (IField f : fields) {
			formSectionBuilder.getSection().addField(f);
		}

		// Passes the edited item's index to processSubmit through the remove_id parameter.
		if (!isAdd()) {
			formSectionBuilder.addHiddenTextField(REMOVE_ID_KEY, getCurrentItemId());
		}
		buildTable(pageBuilder);

		return pageBuilder;
	}

	public String getCurrentItemId() {
		return parameters.get(ID_KEY);
	}

	public void buildTable(PageBuilder pageBuilder) {
		TableSectionBuilder tableSectionBuilder = pageBuilder.addTableSection(getPageId() + TABLE_ID_SUFFIX, getTableTitle(), getTableHeaders(), getTableWidths());
		tableSectionBuilder.setEmptyMessage(getEmptyMessage());

		for (Row r : getTableRows()) {
			tableSectionBuilder.getSection().addRowToTable(r);
		}
	}

	protected abstract String getTableTitle();

	protected abstract String getPageTitle();

	protected abstract List<Row> getTableRows();

	protected abstract String getEmptyMessage();

	protected abstract String[] getTableHeaders();

	protected abstract double[] getTableWidths();

	protected abstract List<IField> getFormFields(String id);

	protected abstract String getFormSubmitButtonLabel();

	protected abstract String getFormTitle();

	protected abstract String getPageParentId();

	protected abstract String getConfigCountString();

	protected abstract IConfiguration getConfiguration();

	protected abstract String getConfigPrefix();

	protected abstract Map doBeforeSubmit(Map parameters) throws SubmitException;

	/**
	 * Thrown from doBeforeSubmit to reject a submit; its message becomes the error response.
	 */
	public class SubmitException extends Exception {

		public SubmitException(String message) {
			super(message);
		}
	}
}
