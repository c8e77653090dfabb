/*
 * Integer resource id constant for the settings_with_drawer layout.
 */
package com.android.settingslib;

public final class R$layout
{
    public static final int settings_with_drawer = 2130903116;
    
}
