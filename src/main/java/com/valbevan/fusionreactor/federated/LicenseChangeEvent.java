/*
 * Registers immediately as a license callback service. On any license change it reruns init() on
 * the existing data manager, which stops its workers and restarts collection on the enterprise
 * edition. It does nothing when no manager exists.
 */
package com.valbevan.fusionreactor.federated;

import com.valbevan.fusionreactor.core.FusionReactor;
import com.valbevan.fusionreactor.osgi.fwh.IFrameworkLicenseCallback;
import com.valbevan.fusionreactor.osgi.fwh.License;

import org.apache.felix.scr.annotations.Component;
import org.apache.felix.scr.annotations.ConfigurationPolicy;
import org.apache.felix.scr.annotations.Service;

@Component(policy = ConfigurationPolicy.IGNORE, immediate = true)
@Service 
public class LicenseChangeEvent implements IFrameworkLicenseCallback {

	public LicenseChangeEvent() {
		
	}
	public void licenseChanged(License old, License newLicense) {
		if(FusionReactor.federatedDataManager!=null) {
			FusionReactor.federatedDataManager.init();
		}
	}

}
