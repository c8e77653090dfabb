/*
 * Checks that AccessPointLambda, fed each score through the list's own iterator, removes only
 * entries timestamped before the cutoff.
 */
package com.android.settingslib.wifi;

import static org.junit.Assert.assertEquals;

import org.junit.Test;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Iterator;
import java.util.List;

public class AccessPointLambdaTest {
    @Test
    public void removesOnlyScoresOlderThanTheGivenTime() {
        TimestampedScoredNetwork old = new TimestampedScoredNetwork(null, 99);
        TimestampedScoredNetwork same = new TimestampedScoredNetwork(null, 100);
        TimestampedScoredNetwork fresh = new TimestampedScoredNetwork(null, 150);
        List<TimestampedScoredNetwork> scores = new ArrayList<>(Arrays.asList(old, same, fresh));
        Iterator<TimestampedScoredNetwork> iterator = scores.iterator();
        // The lambda gets the same iterator that drives the loop, so it can remove the current
        // element through it. With cutoff 100, the 99 entry goes and 100 and 150 stay, so an equal
        // time counts as not older.
        AccessPointLambda lambda = new AccessPointLambda(100, iterator);
        while (iterator.hasNext()) {
            lambda.accept(iterator.next());
        }
        assertEquals(Arrays.asList(same, fresh), scores);
    }
}
