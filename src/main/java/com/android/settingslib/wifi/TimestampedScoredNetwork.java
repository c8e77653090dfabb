package com.android.settingslib.wifi;

import android.net.ScoredNetwork;

/**
 * A network score together with the time it was last updated.
 */
class TimestampedScoredNetwork {
    private final ScoredNetwork mScore;
    private final long mUpdatedTimestampMillis;

    TimestampedScoredNetwork(ScoredNetwork score, long updatedTimestampMillis) {
        mScore = score;
        mUpdatedTimestampMillis = updatedTimestampMillis;
    }

    long getUpdatedTimestampMillis() {
        return mUpdatedTimestampMillis;
    }
}
