/*
 * Gives each test a new ImService with two registered users, alice and bob, an initialised client,
 * and this object subscribed to the EventBus. After each test it waits until no request is
 * pending, unsubscribes and logs out. The helpers poll for conditions, collect events and results
 * on blocking queues, and log in, then wait for the follow-up fetches.
 */
package cn.jpush.im.android;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import cn.jiguang.api.JCoreInterface;
import cn.jpush.im.android.api.JMessageClient;
import cn.jpush.im.android.helpers.RequestHelper;
import cn.jpush.im.api.BasicCallback;

import de.greenrobot.event.EventBus;
import imservice.ImService;

import org.junit.After;
import org.junit.Before;
import org.robolectric.RuntimeEnvironment;

import java.util.concurrent.BlockingQueue;
import java.util.concurrent.Callable;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;

/** Each test gets a new service stand-in with users alice and bob, and ends logged out. */
public abstract class ServiceTestBase {

    /**
     * alice and bob hold the ids the service returned on registration.
     */
    protected ImService service;
    protected long alice;
    protected long bob;
    protected final BlockingQueue<Object> events = new LinkedBlockingQueue<Object>();

    @Before
    public void startService() {
        // Set anew each time because a test lowers this static timeout to 300 ms, which would
        // otherwise carry into later tests.
        RequestHelper.timeoutMillis = 5000L;
        service = new ImService(JCoreInterface.getAppKey());
        alice = service.register("alice", "Alice");
        bob = service.register("bob", "Bob");
        JMessageClient.init(RuntimeEnvironment.getApplication());
        // Once registered, onEvent receives every posted event and queues it for nextEvent.
        EventBus.getDefault().register(this);
    }

    @After
    public void stopService() throws Exception {
        // Waiting first keeps a request still in flight from answering after logout or into the
        // next test.
        waitFor(new Callable<Boolean>() {
            @Override
            public Boolean call() {
                return RequestHelper.pendingRequests.isEmpty();
            }
        });
        EventBus.getDefault().unregister(this);
        JMessageClient.logout();
    }

    /**
     * The Object parameter makes every event type land here.
     */
    public void onEvent(Object event) {
        events.add(event);
    }

    /** The next event of the type, skipping others. */
    protected <T> T nextEvent(Class<T> type) throws InterruptedException {
        // One 5-second deadline covers the whole search. Each poll waits only for the time left,
        // so skipped events do not extend it, and a null poll result ends the loop.
        long end = System.currentTimeMillis() + 5000L;
        Object event;
        while ((event = events.poll(end - System.currentTimeMillis(), TimeUnit.MILLISECONDS)) != null) {
            if (type.isInstance(event)) {
                return type.cast(event);
            }
        }
        // Events skipped on the way are consumed and not seen again.
        throw new AssertionError("no " + type.getSimpleName());
    }

    public static final class Result extends BasicCallback {
        /**
         * Each gotResult adds one entry, so several results queue up in order and each await takes
         * the oldest.
         */
        final BlockingQueue<Object[]> results = new LinkedBlockingQueue<Object[]>();

        @Override
        public void gotResult(int code, String message) {
            results.add(new Object[]{code, message});
        }

        public Object[] await() throws InterruptedException {
            // Returns [code, message], or fails after 5 seconds without a result; code() unboxes
            // the first element.
            Object[] result = results.poll(5, TimeUnit.SECONDS);
            if (result == null) {
                throw new AssertionError("no result");
            }
            return result;
        }

        public int code() throws InterruptedException {
            return (Integer) await()[0];
        }
    }

    /**
     * The condition is checked every 20 ms. The test fails only when the condition is still false
     * after the 5-second deadline, so a condition that becomes true at the final check still
     * passes.
     */
    protected static void waitFor(Callable<Boolean> condition) throws Exception {
        long end = System.currentTimeMillis() + 5000L;
        while (!condition.call()) {
            assertTrue("condition not reached in time", System.currentTimeMillis() < end);
            Thread.sleep(20);
        }
    }

    /** Logs in and waits until the user's own info is held and the follow-up fetches are done. */
    protected void login(String username) throws Exception {
        Result result = new Result();
        JMessageClient.login(username, null, null, result);
        assertEquals(0, result.code());
        waitFor(new Callable<Boolean>() {
            @Override
            public Boolean call() {
                return JMessageClient.getMyInfo() != null && RequestHelper.pendingRequests.isEmpty();
            }
        });
    }
}
