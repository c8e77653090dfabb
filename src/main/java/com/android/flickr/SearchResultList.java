package com.android.flickr;

import java.util.ArrayList;

/**
 * A serializable list of search results.
 */
public class SearchResultList<E> extends ArrayList<E>
{

    private static final long serialVersionUID = 1L;

}
