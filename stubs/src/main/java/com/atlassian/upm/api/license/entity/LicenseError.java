// Stand-in for the host's reasons that a licence is invalid.
package com.atlassian.upm.api.license.entity;

public enum LicenseError {
    EXPIRED
}
