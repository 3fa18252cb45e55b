// Stand-in for the host's conversion context. The stand-in's reader of bodies needs nothing of it.
package com.atlassian.confluence.content.render.xhtml;

import com.atlassian.renderer.RenderContext;

public class DefaultConversionContext {

    public DefaultConversionContext(RenderContext renderContext) {
    }
}
