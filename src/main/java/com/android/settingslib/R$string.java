/*
 * Integer string resource ids for four speed labels and two Wi-Fi texts, one for a wrong password
 * and one for a failed scan.
 */
package com.android.settingslib;

public final class R$string
{
    public static final int speed_label_fast = 2131296371;
    public static final int speed_label_okay = 2131296369;
    public static final int speed_label_slow = 2131296368;
    public static final int speed_label_very_fast = 2131296372;
    public static final int wifi_auth_password_wrong = 2131296374;
    public static final int wifi_fail_to_scan = 2131296295;
    
}
