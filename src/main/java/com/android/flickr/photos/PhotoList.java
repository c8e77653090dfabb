/*
 * Search result list typed to Photo that adds only a serialization version id.
 */
package com.android.flickr.photos;

import com.android.flickr.SearchResultList;

public class PhotoList extends SearchResultList<Photo>
{

    private static final long serialVersionUID = -4735611134085303463L;

}
