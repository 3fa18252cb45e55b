// Stand-in for the host's exception: the link needs credentials that the user lacks.
// The stand-in's links need none, so it is never thrown.
package com.atlassian.applinks.api;

public class CredentialsRequiredException extends Exception {
}
