package org.zennoren.plugins.license.api;

import java.net.URI;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Stand-in for the host server's licence manager. It plays a licence server that always refuses:
 * no subject ever holds a valid licence, and no key can change that.
 */
public class LicenseManager {
    private static final Logger LOG = LoggerFactory.getLogger(LicenseManager.class);

    public boolean hasValidLicense(URI subject) {
        LOG.info("Licence check for [{}] refused: no valid licence is installed.", subject);
        return false;
    }
}
