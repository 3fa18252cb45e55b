// Stand-in for the host's plug-in licence manager. Like a licence server that refuses,
// it always answers that there is no licence; nothing makes it answer otherwise.
package com.atlassian.upm.api.license;

import com.atlassian.upm.api.license.entity.PluginLicense;
import com.atlassian.upm.api.util.Option;

public final class PluginLicenseManager {

    public Option<PluginLicense> getLicense() {
        return Option.none();
    }
}
