package t3.common.oidc;

import org.apache.commons.lang3.StringUtils;

public class DiscoveryUrls {

    public static String wellKnownUrl(String issuerUri) {
        return StringUtils.removeEnd(issuerUri, "/") + "/.well-known/openid-configuration";
    }

}
