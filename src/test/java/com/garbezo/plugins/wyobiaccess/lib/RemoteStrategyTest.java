/*
 * Tests how RemoteStrategy runs around a Remote. The validation map lands in the remote's extras
 * before the trigger runs, a failing trigger is retried and then handed to the failover, a timeout
 * is not retried, and a missing strategy, id or trigger gives an error. The trigger() helper
 * counts every subscription in mTriggers, so the counts show how often RemoteStrategy subscribed.
 */
package com.garbezo.plugins.wyobiaccess.lib;

import static org.junit.Assert.assertEquals;

import android.content.Context;

import com.garbezo.plugins.wyobiaccess.lib.exceptions.remotes.NullStrategyException;
import com.garbezo.plugins.wyobiaccess.lib.exceptions.remotes.UnspecifiedRemoteIDException;
import com.garbezo.plugins.wyobiaccess.lib.triggers.ITriggerStrategy;
import com.garbezo.plugins.wyobiaccess.lib.validators.IValidationStrategy;

import io.reactivex.Single;
import io.reactivex.observers.TestObserver;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.Collections;
import java.util.Map;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.TimeoutException;

@RunWith(RobolectricTestRunner.class)
public class RemoteStrategyTest {
    private final Context mContext = RuntimeEnvironment.getApplication();
    /**
     * JUnit makes a new instance for each test method, so this starts at zero in every test.
     */
    private int mTriggers;

    /** A caller's trigger: fails with the given error, or opens with a message naming the remote's "pin" extra. */
    private ITriggerStrategy trigger(Throwable error) {
        return new ITriggerStrategy() {
            @Override
            public Single<RemoteTriggerResult> Trigger(Context context, Remote remote) {
                // defer runs the count on each subscription, not once when the Single is built.
                // This is what lets a retry, which resubscribes, show up in mTriggers.
                return Single.defer(() -> {
                    mTriggers++;
                    return error != null ? Single.error(error) : Single.just(new RemoteTriggerResult.Builder(remote)
                            .setMessage("opened with " + remote.getExtra("pin")).build());
                });
            }

            @Override
            public String getTag() {
                return "Test";
            }
        };
    }

    private TestObserver<RemoteTriggerResult> run(String id, RemoteStrategy strategy) {
        // Builds the remote with the given strategy, subscribes, and blocks up to 5 seconds for
        // the Single to finish.
        return new Remote.Builder(id).build(strategy).Trigger(mContext).test().awaitDone(5, TimeUnit.SECONDS);
    }

    @Test
    public void validationMapLandsInTheExtrasBeforeTheTrigger() {
        IValidationStrategy validation = new IValidationStrategy() {
            @Override
            public Single<Map<String, Object>> doValidation(Context context, Remote remote) {
                return Single.just(Collections.singletonMap("pin", "1234"));
            }

            @Override
            public String getTag() {
                return "Pin";
            }
        };
        RemoteStrategy strategy = new RemoteStrategy.Builder().setValidationStrategy(validation)
                .setTriggerStrategy(trigger(null)).build();

        // The validation's pin, 1234, reaches both the trigger's message and the extras of the
        // result's remote.
        TestObserver<RemoteTriggerResult> observer = run("gate.1", strategy);
        observer.assertComplete();
        RemoteTriggerResult result = observer.values().get(0);
        assertEquals("opened with 1234", result.getMessage());
        assertEquals("1234", result.getRemote().getExtras().get("pin"));
    }

    @Test
    public void failingTriggerIsRetriedThenTheFailoverAnswers() {
        RemoteStrategy strategy = new RemoteStrategy.Builder().setTriggerStrategy(trigger(new Exception("jammed")))
                .setRetryAttempts(1).setFailoverStrategy(trigger(null)).build();

        TestObserver<RemoteTriggerResult> observer = run("gate.1", strategy);
        observer.assertComplete();
        // The count of 3 is the first attempt, one retry, and then one call to the failover, which
        // is counted too.
        assertEquals(3, mTriggers);

        mTriggers = 0;
        // Without a failover, the last error, jammed, reaches the caller after 1 + 1 attempts.
        run("gate.1", new RemoteStrategy.Builder().setTriggerStrategy(trigger(new Exception("jammed")))
                .setRetryAttempts(1).build()).assertErrorMessage("jammed");
        assertEquals(2, mTriggers);
    }

    @Test
    public void timeoutIsNeverRetried() {
        run("gate.1", new RemoteStrategy.Builder().setTriggerStrategy(trigger(new TimeoutException()))
                .setRetryAttempts(1).build()).assertError(TimeoutException.class);
        // The retry count is 1, but the trigger was subscribed only once, so the TimeoutException
        // was passed straight through.
        assertEquals(1, mTriggers);
    }

    @Test
    public void missingPartsAreErrors() {
        // A null strategy, an empty id and a builder without a trigger each fail before any
        // trigger subscribes, so mTriggers stays 0.
        run("gate.1", null).assertError(NullStrategyException.class);
        run("", new RemoteStrategy.Builder().setTriggerStrategy(trigger(null)).build())
                .assertError(UnspecifiedRemoteIDException.class);
        run("gate.1", new RemoteStrategy.Builder().build()).assertErrorMessage("Trigger Strategy Not Provided");
        assertEquals(0, mTriggers);
    }
}
