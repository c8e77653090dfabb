/*
 * Empty class in the people package with no fields or methods.
 */
package com.android.flickr.people;

public class Bandwidth
{
}
