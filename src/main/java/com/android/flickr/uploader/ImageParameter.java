/*
 * Parameter subclass whose protected constructor passes a null name and the long value 0.
 */
package com.android.flickr.uploader;

import com.android.flickr.Parameter;

public class ImageParameter extends Parameter
{

    protected ImageParameter()
    {
        super(null,0L);
    }
}
