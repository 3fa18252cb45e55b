package org.cyvino.confluence.plugins.easytime.model.one;

/**
 * The answer of EasyTime's v1 track resource.
 */
public class ResponseDtoV1 {

    /*success flag, on error it's false, on success it's true*/
    private boolean success;

    /*error or info message*/
    private String message;

    public boolean isSuccess() {
        return success;
    }

    public String getMessage() {
        return message;
    }
}
