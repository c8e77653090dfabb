package com.android.flickr.photos;

import java.io.Serializable;

/**
 * Declares no fields beyond its serialVersionUID, so it can sit in a serializable PhotoList.
 */
public class Photo implements Serializable
{

    private static final long serialVersionUID = 1L;

}
