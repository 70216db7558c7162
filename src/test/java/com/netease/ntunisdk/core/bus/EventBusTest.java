/*
 * Checks EventBus delivery of plain, named and one-time events. The bus is a shared singleton, so
 * tearDown destroys it after each test. deliver alternates short sleeps with idling the main
 * looper, because an event passes through the bus's own thread before it is posted to the main
 * thread.
 */
package com.netease.ntunisdk.core.bus;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

/** EventBus hands posted events out on its own thread and delivers them to the observers on the main thread. */
@RunWith(RobolectricTestRunner.class)
public class EventBusTest {
    private final EventBus bus = EventBus.getInstance();

    private static class Recorder implements Observer {
        final List<Object> events = new ArrayList<>();

        @Override
        public void onEvent(Object data) {
            events.add(data);
        }
    }

    /** lets the hand-out thread pass the events on and runs the main thread */
    private static void deliver() throws InterruptedException {
        // 30 rounds of 10 ms give the hand-out thread about 300 ms to pass events on, and each
        // round runs whatever reached the main looper.
        for (int i = 0; i < 30; i++) {
            Thread.sleep(10);
            shadowOf(Looper.getMainLooper()).idle();
        }
    }

    @After
    public void tearDown() {
        bus.destroy();
    }

    @Test
    public void postedEventReachesTheRegisteredObserver() throws Exception {
        Recorder observer = new Recorder();
        bus.registerObserver(observer);

        bus.post("hello");
        deliver();

        assertEquals(Arrays.<Object>asList("hello"), observer.events);
    }

    @Test
    public void namedEventsReachOnlyTheirObserversUntilUnregistered() throws Exception {
        Recorder login = new Recorder();
        Recorder other = new Recorder();
        // The same observer is registered twice for "login" but receives 1 only once.
        bus.registerObserver("login", login, false);
        bus.registerObserver("login", login, false);
        // An observer registered without a name does not hear events posted under "login".
        bus.registerObserver(other);

        bus.post("login", 1);
        deliver();
        // After unregistering, the second "login" event is not delivered.
        bus.unregisterObserver("login", login);
        bus.post("login", 2);
        deliver();

        assertEquals(Arrays.<Object>asList(1), login.events);
        assertEquals(0, other.events.size());
    }

    @Test
    public void onceObserverHearsOnlyTheFirstEvent() throws Exception {
        Recorder once = new Recorder();
        // The once observer receives the first event posted and then no more: "second" is not
        // recorded.
        bus.registerOnceObserver(once);

        bus.post("once", "first");
        deliver();
        bus.post("once", "second");
        deliver();

        assertEquals(Arrays.<Object>asList("first"), once.events);
    }
}
