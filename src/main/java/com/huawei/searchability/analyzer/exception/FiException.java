package com.huawei.searchability.analyzer.exception;

/**
 * The FiTokenizer Exception.
 *
 */
public class FiException extends RuntimeException {
    /**
     * Specifies an unique id.
     */
    private static final long serialVersionUID = 1L;

    /**
     * Construction method.
     *
     * @param errorMessage error message
     */
    public FiException(String errorMessage) {
        // Unchecked, so callers of the tokenizer are not forced to catch or declare it.
        super(errorMessage);
    }
}
