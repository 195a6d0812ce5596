/*
 * A checked error for a page that could not be opened, carrying its cause.
 */
package com.library.viewer.exception;

public class PageRenderingException extends Exception {

    public PageRenderingException(int page, Throwable cause) {
        super("Cannot open page " + page, cause);
    }
}
