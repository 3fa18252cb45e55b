// Stand-in for the host's render context.
package com.atlassian.renderer;

public class RenderContext {
}
