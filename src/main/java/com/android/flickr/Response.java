/*
 * Contract for an API reply: error flag, error code and message, or JSON data.
 */
package com.android.flickr;

import org.json.JSONObject;

public interface Response
{
    boolean isError();

    String getErrorCode();

    String getErrorMessage();

    JSONObject getData();
}
