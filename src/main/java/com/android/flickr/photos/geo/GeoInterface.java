/*
 * Empty class in the photos geo package with no fields or methods.
 */
package com.android.flickr.photos.geo;

public class GeoInterface
{
}
