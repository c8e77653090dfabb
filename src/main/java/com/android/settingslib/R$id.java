/*
 * Integer view id constants for an action bar, a content frame and a content header container.
 */
package com.android.settingslib;

public final class R$id
{
    public static final int action_bar = 2131361871;
    public static final int content_frame = 2131361936;
    public static final int content_header_container = 2131361935;
    
}
