/*
 * Declares an empty public class with no fields or methods.
 */
package com.android.flickr.oauth;

public class OAuth
{
}
