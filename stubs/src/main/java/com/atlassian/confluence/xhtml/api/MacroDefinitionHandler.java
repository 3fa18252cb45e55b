// Stand-in for the host's handler of macro definitions.
package com.atlassian.confluence.xhtml.api;

public interface MacroDefinitionHandler {

    void handle(MacroDefinition macroDefinition);
}
