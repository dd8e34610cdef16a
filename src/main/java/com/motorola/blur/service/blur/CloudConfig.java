package com.motorola.blur.service.blur;

/**
 * Build-time choice of the cloud this build talks to.
 */
public final class CloudConfig {

    public static final Configuration.MMApiUrlType MMAPI_URL_TYPE = Configuration.MMApiUrlType.PRODUCTION;

    private CloudConfig() {
    }
}
