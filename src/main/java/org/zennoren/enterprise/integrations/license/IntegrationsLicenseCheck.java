/*
 * Reports whether the injected license manager holds a valid license for the fixed enterprise
 * integrations subject; each call asks the manager again and nothing is cached.
 */
package org.zennoren.enterprise.integrations.license;

import java.net.URI;

import javax.inject.Inject;

import org.zennoren.plugins.license.api.LicenseManager;

public class IntegrationsLicenseCheck {
    private static final URI LICENSE_SUBJECT = URI.create("/license/enterprise/integrations");
    private final LicenseManager licenseManager;

    @Inject
    public IntegrationsLicenseCheck(LicenseManager licenseManager) {
        this.licenseManager = licenseManager;
    }

    public boolean isValid() {
        return licenseManager.hasValidLicense(LICENSE_SUBJECT);
    }
}
