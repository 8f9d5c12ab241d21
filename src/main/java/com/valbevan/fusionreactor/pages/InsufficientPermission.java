/*
 * Renders a fixed warning page telling the caller they lack the privileges for a page. It declares
 * noLicense and none as its required licence and user levels, the same values Login and Logout
 * declare.
 */
package com.valbevan.fusionreactor.pages;

import com.valbevan.fusionreactor.plugin.template.builder.page.PageBuilder;

import org.apache.felix.scr.annotations.Component;
import org.apache.felix.scr.annotations.ConfigurationPolicy;

@Component(immediate = true,policy = ConfigurationPolicy.IGNORE)
public class InsufficientPermission extends PageContributorImpl {

    @Override
    protected void doCommand() throws Exception {
        PageBuilder builder = new PageBuilder(getPageId(), "Insufficient Permission");
        builder.setShowToc(true);
        // The second argument is a string of style class names for the text.
        builder.addTextSection("You do not have sufficient privileges to access this page.", " center alert alert-warn");
        this.setPageString(builder.toJSONString());
    }

    @Override
    protected String getPageId() {
        return "insufficientPermission";
    }

    @Override
    protected String getRequiredLicenceLevel() {
        return "noLicense";
    }

    @Override
    protected String getRequiredUserLevel() {
        return "none";
    }
}
