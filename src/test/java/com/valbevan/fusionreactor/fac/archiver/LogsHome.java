package com.valbevan.fusionreactor.fac.archiver;

import com.valbevan.fusionreactor.config.osgi.ConfigurationService;
import com.valbevan.fusionreactor.config.osgi.TestConfiguration;
import com.valbevan.fusionreactor.core.FusionReactor;
import com.valbevan.fusionreactor.log.FusionLoggerService;
import com.valbevan.fusionreactor.service.FusionReactorService;

import java.io.File;
import java.lang.reflect.Proxy;

import org.osgi.framework.BundleContext;

/**
 * Sets the statics the archiver uses as the core component sets them (configuration on a home folder with
 * the given settings (name, value, ...), logger, a bundle context that registers nothing) and starts the
 * archiver.
 */
public final class LogsHome {

    private LogsHome() {
    }

    public static ConfigurationService start(File home, String... settings) throws Exception {
        ConfigurationService configuration = TestConfiguration.start(home);
        for (int i = 0; i < settings.length; i += 2) {
            configuration.setValue(settings[i], settings[i + 1]);
        }
        FusionReactorService.logService = TestConfiguration.bind(new FusionLoggerService(), configuration);
        FusionReactor.configuration = configuration;
        FusionReactor.bundleContext = (BundleContext) Proxy.newProxyInstance(LogsHome.class.getClassLoader(),
                new Class<?>[] { BundleContext.class }, (p, m, a) -> null);
        Archiver.instance().startup();
        return configuration;
    }
}
