/*
 * Consumer that hands each TimestampedScoredNetwork it receives to AccessPoint.removeIfOlderThan,
 * along with an eviction timestamp and an iterator captured at construction; accept casts its
 * argument, so any other type throws ClassCastException.
 */
package com.android.settingslib.wifi;

import java.util.Iterator;
import java.util.function.Consumer;

final class AccessPointLambda implements Consumer {
    private final long evictionTimestampMillis;
    private final Iterator iterator;

    final private void invoke(Object score) {
        AccessPoint.removeIfOlderThan(evictionTimestampMillis, iterator, (TimestampedScoredNetwork) score);
    }

    public AccessPointLambda(long evictionTimestampMillis, Iterator iterator) {
        this.evictionTimestampMillis = evictionTimestampMillis;
        this.iterator = iterator;
    }

    @Override
    final public void accept(Object score) {
        invoke(score);
    }
}
