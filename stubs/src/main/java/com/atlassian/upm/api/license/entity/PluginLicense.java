// Stand-in for the host's plug-in licence. The stand-in host never gives one.
package com.atlassian.upm.api.license.entity;

import com.atlassian.upm.api.util.Option;

public interface PluginLicense {

    /**
     * @return what makes the licence invalid, if anything
     */
    Option<LicenseError> getError();
}
