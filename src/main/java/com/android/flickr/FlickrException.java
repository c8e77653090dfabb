package com.android.flickr;

/**
 * Base of the client's checked exceptions; carries only a message.
 */
public class FlickrException extends Exception
{

    private static final long serialVersionUID = 1L;

    public FlickrException(String message)
    {
        super(message);
    }

}
