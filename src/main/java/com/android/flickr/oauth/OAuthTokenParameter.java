/*
 * Request parameter whose name is fixed to oauth_token and whose value is whatever the caller
 * passes.
 */
package com.android.flickr.oauth;

import com.android.flickr.Parameter;

public class OAuthTokenParameter extends Parameter
{

    public OAuthTokenParameter(Object value)
    {
        super("oauth_token",value);
    }

}
