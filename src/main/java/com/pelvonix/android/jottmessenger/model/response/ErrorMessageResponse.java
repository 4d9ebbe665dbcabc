/*
 * Wraps a single APIError, built either empty or from a code and text.
 */
package com.pelvonix.android.jottmessenger.model.response;

import com.pelvonix.android.jottmessenger.model.APIError;

public class ErrorMessageResponse {

    public APIError error;

    /**
     * Leaves error null, for callers or a deserializer that fill it afterwards.
     */
    public ErrorMessageResponse() {

    }

    /**
     * Builds the wrapped APIError right away, so error is non-null after this constructor.
     */
    public ErrorMessageResponse(int code, String text) {
        this.error = new APIError(code, text);
    }
}
