/*
 * Serves a page whose text section is the fixed SOURCE paragraph repeated enough times to come
 * close to a requested size, for exercising large responses. doCommand reads the optional s
 * parameter as megabytes and divides the target byte count by the paragraph length to get a whole
 * number of copies. It then builds the text and stores the page's JSON through setPageString;
 * getPageUrlId ties the page to the lfs id.
 */
package com.valbevan.fusionreactor.pages.enterprise.eddp;

import com.valbevan.fusionreactor.plugin.template.builder.page.PageBuilder;
import com.valbevan.fusionreactor.plugin.ui.extendables.PageContributorImpl;

import org.apache.felix.scr.annotations.Component;
import org.apache.felix.scr.annotations.ConfigurationPolicy;
import org.osgi.service.component.ComponentContext;

/**
 * <LargeFileServer> serves a large text page, built from repeated copies of a fixed text, for testing
 * with big responses.
 *
 * The param s=.. represents the size in megabytes to send back in body; the default is 1 MB.
 */
@Component( immediate = true, policy = ConfigurationPolicy.IGNORE )
public class LargeFileServer extends PageContributorImpl{

    private static final String SOURCE =
            "Lorem ipsum dolor sit amet, consectetur adipiscing elit. Ut vitae sem porttitor nunc fringilla euismod quis sed sapien. Quisque sit amet ex neque. Proin in dapibus mi, vitae congue enim. Integer vel vestibulum lacus. Donec sollicitudin venenatis hendrerit. Suspendisse convallis ullamcorper lacus, quis iaculis nunc facilisis vitae. Aliquam non nisi vel orci ornare faucibus. Maecenas nec ultrices quam. Nunc pulvinar, purus egestas feugiat molestie, dui neque interdum nunc, eget dignissim ligula massa id tortor. Nunc sagittis ultricies enim nec maximus. Sed dignissim leo id risus finibus, vel vestibulum ipsum pulvinar. Maecenas varius, nulla at congue tempus, diam risus facilisis dolor, facilisis commodo erat risus vitae nisl. Phasellus vestibulum sem eget ante accumsan egestas. Donec porttitor mauris nec viverra accumsan.\n";

    /**
     * Default target size of served resource in bytes
     */
    private static final long TARGET_BYTES = 1024 * 1024;

    @Override
    protected void activate( ComponentContext context ){
        super.activate(context);
    }

    protected void doCommand() throws Exception{

        // Sizes are megabytes of 1024 * 1024, so s=3 gives 3145728. A non-numeric s makes
        // parseLong throw NumberFormatException out of doCommand.
        long target_bytes = TARGET_BYTES;
        if(parameters.get("s") != null){
            target_bytes = Long.parseLong(parameters.get("s")) * 1024 * 1024;
        }

        PageBuilder pageBuilder = new PageBuilder("lfs", "Large File Serve");
        pageBuilder.setResponse(null);

        // Integer division drops the remainder, so the body is up to one paragraph short of the
        // target and never longer. A paragraph of L characters gives 1048576 / L copies by
        // default, and s=0 gives zero copies and an empty section.
        int copies = (int)(target_bytes / SOURCE.length());

        // The whole body is held in one builder in memory, so memory use grows in step with s.
        StringBuilder b = new StringBuilder();

        for(int i = 0;i < copies;i++){
            b.append(SOURCE);
        }

        pageBuilder.addTextSection(b.toString(), "");

        setPageString(pageBuilder.toJSONString());
    }

    /**
     * This id matches the "lfs" id given to the PageBuilder in doCommand.
     */
    protected String getPageUrlId(){
        return "lfs";
    }
}
