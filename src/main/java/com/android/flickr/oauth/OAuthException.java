/*
 * OAuth failure reported as a FlickrException that carries only a message.
 */
package com.android.flickr.oauth;

import com.android.flickr.FlickrException;

public class OAuthException extends FlickrException
{

    private static final long serialVersionUID =1L;



    public OAuthException(String message)
    {
        super(message);
    }

}
