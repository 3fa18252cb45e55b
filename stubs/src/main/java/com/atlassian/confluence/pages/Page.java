// Stand-in for the host's page.
package com.atlassian.confluence.pages;

public class Page extends AbstractPage {

    @Override
    public String getType() {
        return "page";
    }
}
