/*
 * Routes events between two kinds of endpoints inside one activity's hub. A sender registers a
 * Listener2 of receivers and gets an Invoker; a handler registers a Listener2 of invokers and gets
 * a Receiver. Invoker.post passes an event to the receivers one at a time through send, and a
 * receiver can reply to the invoker that last reached it. Receiver.dispatch sends an event to
 * every registered invoker. Hubs live in a static table keyed by the activity's hash code:
 * createEventHub must run before getEventHub finds the stored hub, and release drops it.
 */
package com.netease.mpay.oversea.event;

import android.app.Activity;
import android.os.Handler;
import android.os.Looper;
import android.util.SparseArray;

import com.netease.mpay.oversea.widget.LogUtil2;

import java.util.Iterator;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

public class EventHub {
    // one hub per activity, keyed by the activity's hash code
    private static final SparseArray<EventHub> hubs = new SparseArray<>();
    /**
     * createEventHub sets this to a main-looper Handler; it stays null on hubs built by
     * getEventHub's fallback.
     */
    private Handler handler;
    /**
     * Keyed by listener hashCode, so registering the same listener again returns its existing
     * InvokerNode.
     */
    private final ConcurrentHashMap<Integer, Invoker> invokers = new ConcurrentHashMap<>();
    /**
     * Keyed by listener class name, so a second listener of the same class replaces the first
     * one's receiver.
     */
    private final ConcurrentHashMap<String, Receiver> receivers = new ConcurrentHashMap<>();

    /**
     * Wraps a receiving listener and remembers the invoker that last reached it, so reply can
     * answer that invoker.
     */
    public static class ReceiverNode implements Receiver {
        private boolean consumed = false;
        public EventHub hub;
        public Invoker lastInvoker;
        public Listener2<Invoker> listener;

        public boolean isConsumed() {
            return this.consumed;
        }

        private ReceiverNode(EventHub eventHub, Listener2<Invoker> listener) {
            this.hub = eventHub;
            this.listener = listener;
        }

        @Override
        public boolean onEvent(Invoker invoker, Event e) {
            LogUtil2.Logger.log("Event:Receiver onReceive:" + e.getType() + ",listener:" + this.listener.getClass().getName() + ",listener key:" + this.listener.hashCode() + ", event:" + e.getClass().getName());
            // A consumed node declines by returning false, which makes send move on to the next
            // receiver.
            if (isConsumed()) {
                return false;
            }
            // Stored before delegating, so a reply made inside the listener already targets this
            // invoker.
            this.lastInvoker = invoker;
            return this.listener.onEvent(invoker, e);
        }

        @Override
        public void dispatch(Event e) {
            this.hub.dispatchToInvokers(this, e);
        }

        @Override
        public boolean reply(Event event) {
            LogUtil2.Logger.log("Event:Receiver reply, mLastInvoker：" + this.lastInvoker);
            Invoker invoker = this.lastInvoker;
            // Either no invoker has reached this receiver yet or that invoker was cancelled; the
            // reply is dropped and false is returned.
            if (invoker == null || invoker.isConsumed()) {
                return false;
            }
            return this.lastInvoker.onEvent(this, event);
        }
    }

    public static class InvokerNode implements Invoker {
        private boolean consumed = false;
        public EventHub hub;
        public Listener2<Receiver> listener;

        public boolean isConsumed() {
            return this.consumed;
        }

        @Override
        public void post(Event event) {
            LogUtil2.Logger.log("Event:send :" + event.getType() + ",Invoker:" + InvokerNode.class.getName() + ", event:" + event.getClass().getName());
            this.hub.send(this, event);
        }

        private InvokerNode(EventHub eventHub, Listener2<Receiver> listener) {
            this.hub = eventHub;
            this.listener = listener;
        }

        @Override
        public void cancel() {
            // Setting consumed makes any later reply from a receiver that still holds this invoker
            // return false.
            this.consumed = true;
            this.hub.unregisterInvoker(this.listener);
        }

        @Override
        public boolean onEvent(Receiver receiver, Event e) {
            return this.listener.onEvent(receiver, e);
        }
    }

    private EventHub() {
    }

    public static synchronized EventHub getEventHub(Activity activity) {
        EventHub eventHub;
        // The static synchronized modifier and this block lock the same monitor, so lookups never
        // overlap create or release.
        synchronized (EventHub.class) {
            if (activity == null) {
                return null;
            }
            eventHub = hubs.get(activity.hashCode());
            // With no stored hub, a new one is returned without being stored and without a
            // handler, so registrations on it are not seen by later calls.
            if (eventHub == null) {
                eventHub = new EventHub();
                LogUtil2.Logger.log("getEventHub: callback is null, you must call createEventHub!!");
            }
            return eventHub;
        }
    }

    public static synchronized EventHub createEventHub(Activity activity) {
        EventHub eventHub;
        synchronized (EventHub.class) {
            if (activity == null) {
                return null;
            }
            LogUtil2.Logger.log("onCreateEventHub");
            int hashCode = activity.hashCode();
            EventHub eventHub2 = hubs.get(hashCode);
            if (eventHub2 == null) {
                eventHub2 = new EventHub();
                hubs.put(hashCode, eventHub2);
            }
            // A reused hub keeps its handler; only a hub that lacks one gets a main-looper
            // Handler.
            if (eventHub2.handler == null) {
                eventHub2.handler = new Handler(Looper.getMainLooper());
            }
            eventHub = eventHub2;
        }
        return eventHub;
    }

    public static synchronized void release(Activity activity) {
        synchronized (EventHub.class) {
            if (activity == null) {
                return;
            }
            int hashCode = activity.hashCode();
            EventHub eventHub = hubs.get(hashCode);
            if (eventHub != null) {
                // Clearing both maps also empties the hub for any code that still holds a
                // reference to it, not only the static table.
                eventHub.invokers.clear();
                eventHub.receivers.clear();
            }
            hubs.remove(hashCode);
        }
    }

    public void send(Invoker invoker, Event e) {
        LogUtil2.Logger.log("Event: eventHub send: receivers:" + ((Object) this.receivers.keySet()));
        // ConcurrentHashMap iteration order is unspecified, so which receiver sees the event first
        // does not follow registration order.
        Iterator<Map.Entry<String, Receiver>> it = this.receivers.entrySet().iterator();
        // stops at the first receiver that handles the event
        while (it.hasNext() && !it.next().getValue().onEvent(invoker, e)) {
        }
    }

    private void dispatchToInvokers(Receiver receiver, Event e) {
        // Every invoker gets the event and their return values are ignored, unlike in send.
        for (Map.Entry<Integer, Invoker> entry : this.invokers.entrySet()) {
            entry.getValue().onEvent(receiver, e);
        }
    }

    public void unregisterReceiver(Listener2<Invoker> listener) {
        LogUtil2.Logger.log("Event:unRegisterReceiver");
        if (listener != null) {
            String name = listener.getClass().getName();
            // Removes whatever receiver is stored under this class name, even if it wraps a
            // different instance of the class.
            this.receivers.remove(name);
            LogUtil2.Logger.log("Event:unRegisterReceiver :" + listener.getClass().getName() + ", key:" + name + ",left receiver:" + this.receivers.keySet().toString());
        }
    }

    public void unregisterInvoker(Listener2<Receiver> listener) {
        LogUtil2.Logger.log("Event:unRegisterInvoker ");
        if (listener != null) {
            int hashCode = listener.hashCode();
            // Removal goes by hash code, so any listener with an equal hash code removes the same
            // entry.
            Invoker remove = this.invokers.remove(Integer.valueOf(hashCode));
            LogUtil2.Logger.log("Event:unRegisterInvoker :" + listener.getClass().getName() + ", key:" + hashCode + ",left invoker:" + this.invokers.keySet().toString());
        }
    }

    public Invoker registerInvoker(Listener2<Receiver> listener) {
        LogUtil2.Logger.log("Event:registerInvoker");
        int hashCode = listener.hashCode();
        Invoker invoker = this.invokers.get(hashCode);
        // When the hash code is already present, the stored node is returned and the listener
        // passed in now is not kept.
        if (invoker == null) {
            invoker = new InvokerNode(this, listener);
            this.invokers.put(hashCode, invoker);
            LogUtil2.Logger.log("Event:registerInvoker :" + listener.getClass().getName() + ",key:" + hashCode + ",num:" + this.invokers.keySet().toString());
        }
        return invoker;
    }

    public Receiver registerReceiver(Listener2<Invoker> listener) {
        LogUtil2.Logger.log("Event:registerReceiver");
        String name = listener.getClass().getName();
        // Always a fresh node with lastInvoker null, so reply returns false until an event has
        // arrived.
        ReceiverNode receiver = new ReceiverNode(this, listener);
        this.receivers.put(name, receiver);
        LogUtil2.Logger.log("Event:registerReceiver :" + listener.getClass().getName() + ",num:" + this.receivers.keySet().toString());
        return receiver;
    }
}
