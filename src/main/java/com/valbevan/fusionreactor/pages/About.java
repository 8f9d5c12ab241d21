/*
 * Builds the about page as page JSON from two mandatory services, the version and the licence
 * service. doCommand reads the licensed state once and uses it both to show the table of contents
 * and to pick the licence row's text, then hands the built page to setPageString. The bind and
 * unbind methods keep the two references in step with the service registry.
 */
package com.valbevan.fusionreactor.pages;

import com.valbevan.fusionreactor.api.IVersion;
import com.valbevan.fusionreactor.plugin.api.IODLicenseService;
import com.valbevan.fusionreactor.plugin.template.builder.page.PageBuilder;
import com.valbevan.fusionreactor.plugin.template.sections.table.Row;
import com.valbevan.fusionreactor.plugin.template.sections.table.TableSection;

import org.apache.felix.scr.annotations.Component;
import org.apache.felix.scr.annotations.ConfigurationPolicy;
import org.apache.felix.scr.annotations.Reference;
import org.apache.felix.scr.annotations.ReferenceCardinality;

/**
 * The about page: the version and the licence state. Open to everyone, licensed or not, as it is
 * where unlicensed requests land.
 */
@Component(immediate = true, policy = ConfigurationPolicy.IGNORE)
public class About extends PageContributorImpl {

    @Reference(cardinality = ReferenceCardinality.MANDATORY_UNARY)
    private IVersion version;

    @Reference(cardinality = ReferenceCardinality.MANDATORY_UNARY)
    private IODLicenseService licenseService;

    @Override
    protected String getPageId() {
        return "about";
    }

    @Override
    protected String getRequiredLicenceLevel() {
        return "noLicense";
    }

    @Override
    protected String getRequiredUserLevel() {
        return "none";
    }

    @Override
    protected void doCommand() throws Exception {
        // Read once, so the table of contents and the licence row cannot disagree within one
        // request.
        boolean licensed = licenseService.isLicensed();
        PageBuilder pageBuilder = new PageBuilder(getPageId(), "About");
        pageBuilder.setShowToc(licensed);
        TableSection table = new TableSection("about_info", "Monitoring console");
        table.addRowToTable(new Row("Version", version.getVersion()));
        // A licensed instance shows "Licensed (" plus the platform type's code plus ")"; any other
        // shows "Not licensed".
        table.addRowToTable(new Row("Licence", licensed
                ? "Licensed (" + licenseService.getPlatformType().getCode() + ")" : "Not licensed"));
        pageBuilder.addSection(table);
        setPageString(pageBuilder.toJSONString());
    }

    protected void bindVersion(IVersion version) {
        this.version = version;
    }

    protected void unbindVersion(IVersion version) {
        // Clears only when the departing service is the one held, so an unbind that arrives after
        // a replacement was bound keeps the new reference.
        if (this.version == version) {
            this.version = null;
        }
    }

    protected void bindLicenseService(IODLicenseService licenseService) {
        this.licenseService = licenseService;
    }

    protected void unbindLicenseService(IODLicenseService licenseService) {
        // Same identity check as unbindVersion, for the same reason.
        if (this.licenseService == licenseService) {
            this.licenseService = null;
        }
    }
}
