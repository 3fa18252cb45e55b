// Stand-in for the host's parser of expansions, such as "body.storage".
package com.atlassian.confluence.rest.api.model;

public class ExpansionsParser {

    /**
     * @return the comma-separated expansions, each a property path
     */
    public static String[] parse(String expansions) {
        return expansions.split(",");
    }
}
