package com.valbevan.fusionreactor.pages.enterprise;

import com.valbevan.fusionreactor.config.osgi.IConfiguration;
import com.valbevan.fusionreactor.pages.PageContributorImpl;
import com.valbevan.fusionreactor.plugin.api.IODLicenseService;
import com.valbevan.fusionreactor.plugin.template.builder.page.PageBuilder;
import com.valbevan.fusionreactor.plugin.template.builder.section.CustomSectionBuilder;
import com.valbevan.fusionreactor.plugin.template.helper.Link;
import com.valbevan.fusionreactor.plugin.template.page.ResponsePage;
import com.valbevan.fusionreactor.plugin.template.page.controls.ButtonControl;
import com.valbevan.fusionreactor.plugin.template.page.controls.SearchControl;
import com.valbevan.fusionreactor.plugin.template.sections.form.fields.SelectField;

import java.util.HashMap;
import java.util.Map;

import org.apache.felix.scr.annotations.Component;
import org.apache.felix.scr.annotations.ConfigurationPolicy;
import org.apache.felix.scr.annotations.Reference;
import org.apache.felix.scr.annotations.ReferenceCardinality;

/**
 * <b>Action Code:</b> {@code ed}
 * <p/>
 * The page implementation for the enterprise dashboard page that is rendered within the FusionReactor interface.
 */
@Component(immediate = true, policy = ConfigurationPolicy.IGNORE)
public class EnterpriseDashboard extends PageContributorImpl {
    @Reference(cardinality = ReferenceCardinality.MANDATORY_UNARY)
    private IConfiguration configuration;

    @Reference(cardinality = ReferenceCardinality.MANDATORY_UNARY)
    private IODLicenseService licenseService;

    /**
     * Nothing is built unless the license reports an enterprise platform.
     */
    @Override
    public void doCommand() {

        // Check the license is for an enterprise platform, if it isn't return an error response.
        if(!licenseService.getPlatformType().isEnterprise()){
            setPageString(ResponsePage.errorResponse("This is not an Enterprise Edition",
                    "This version of FusionReactor is not licensed for enterprise use").toJSONString());
            // Returning here keeps the error response as the page output; otherwise it would be
            // overwritten by the dashboard JSON.
            return;
        }

        PageBuilder pageBuilder = new PageBuilder("dashboard", "Enterprise Dashboard");

        // A map of search by options to be used when filtering content.
        Map<String, String> searchOptions = new HashMap<>();
        searchOptions.put("all", "All");
        searchOptions.put("instance", "Instance Name");
        searchOptions.put("ip", "IP Address");
        searchOptions.put("hostname", "Hostname");
        searchOptions.put("group", "Group");
        searchOptions.put("version", "FR Version");

        // The search by filter drop down menu, triggers the search event.
        SelectField searchTypeSelector = new SelectField("ed_search_type", "", searchOptions, "all");
        searchTypeSelector.setEventFunction("initEDSearch");
        pageBuilder.addTopControl(searchTypeSelector);

        // The search input field, triggers the search event.
        SearchControl searchInput = new SearchControl("ed_search");
        searchInput.setPlaceHolder("Filter...");
        searchInput.setEventFunction("initEDSearch");
        pageBuilder.addTopControl(searchInput);

        // The button to clear the filter on the content, triggers the filter cleared event.
        ButtonControl clearButton = new ButtonControl("ed_search_clear", "Clear Filter", "");
        clearButton.setEventFunction("clearEDSearch");
        pageBuilder.addTopControl(clearButton);

        // The button to set this page as the home page.
        pageBuilder.addSetHomePageButton();

        CustomSectionBuilder enterpriseDashBoard = pageBuilder.addCustomSection("enterprise_dashboard", "Enterprise Dashboard", "enterpriseinit");

        enterpriseDashBoard.addValue("link", Link.reactorCommand("json"));
        // Uses the same poll_interval key as the heartbeat fetch interval on the settings page, so
        // the dashboard refresh follows that setting.
        enterpriseDashBoard.addValue("refresh", configuration.getIntValue("remoting.server.poll_interval"));
        // Either parameter may be absent, in which case null is passed to the section. A
        // non-String value throws ClassCastException.
        String initialSelectedGroup = parameters.get("initialSelectedGroup");
        String initialSelectedServer = parameters.get("initialSelectedServer");
        enterpriseDashBoard.addValue("initialSelectedGroup", initialSelectedGroup);
        enterpriseDashBoard.addValue("initialSelectedServer", initialSelectedServer);

        setPageString(pageBuilder.toJSONString());
    }

    @Override
    protected String getEditionRequiredKey() {
        return "enterprise_edition";
    }

    @Override
    protected String getPageId() {
        return "ed";
    }

    protected void bindConfiguration(final IConfiguration configuration) {
        this.configuration = configuration;
    }

    protected void unbindConfiguration(final IConfiguration configuration) {
        // Clears only if the unbound reference is the one held, so a newer binding survives.
        if (this.configuration == configuration) {
            this.configuration = null;
        }
    }

    protected void bindLicenseService(IODLicenseService licenseService) {
        this.licenseService = licenseService;
    }

    protected void unbindLicenseService(IODLicenseService service) {
        // Clears only if the unbound reference is the one held, so a newer binding survives.
        if(licenseService == service){
            licenseService = null;
        }
    }
}
