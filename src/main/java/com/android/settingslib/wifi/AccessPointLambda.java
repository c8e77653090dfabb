package com.android.settingslib.wifi;

import java.util.Iterator;
import java.util.function.Consumer;

/**
 * Consumer that forwards each TimestampedScoredNetwork to an AccessPoint helper, together with the
 * captured long and Iterator.
 */
final class AccessPointLambda implements Consumer {
    private final long value;
    private final Object iterator;

    final private void invoke(Object arg0) {
        AccessPoint._lambda$_com_android_settingslib_wifi_AccessPoint_18792(value, (Iterator) iterator, (TimestampedScoredNetwork) arg0);
    }

    public AccessPointLambda(long value, Object iterator) {
        this.value = value;
        this.iterator = iterator;
    }

    @Override
    final public void accept(Object arg0) {
        invoke(arg0);
    }
}
