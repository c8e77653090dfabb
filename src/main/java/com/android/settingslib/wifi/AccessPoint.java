package com.android.settingslib.wifi;

import java.util.Iterator;

/**
 * Holds the helper that AccessPointLambda hands each TimestampedScoredNetwork to.
 */
public class AccessPoint {

    /**
     * Removes, through the iterator, a score updated before the given time.
     */
    static void removeIfOlderThan(long evictionTimestampMillis, Iterator iterator,
            TimestampedScoredNetwork score) {
        if (score.getUpdatedTimestampMillis() < evictionTimestampMillis) {
            iterator.remove();
        }
    }
}
