// Stand-in for the host's exception: a storage-format body can't be read.
package com.atlassian.confluence.content.render.xhtml;

public class XhtmlException extends Exception {

    public XhtmlException(Throwable cause) {
        super(cause);
    }
}
