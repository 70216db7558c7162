/*
 * Delivers posted events to observers registered under a string name, running each callback on the
 * Android main thread. post lazily creates and starts one daemon worker thread, then enqueues an
 * EventTask. The worker takes tasks in order, looks up the observer list for the task's name and
 * sends one task copy per live observer to a main-looper Handler, which calls onEvent. Observers
 * are held in copy-on-write lists keyed by name, through SoftReference or, when registered with
 * soft false, through StrongReference; those under "once" are removed after one delivery. destroy
 * stops the worker and clears all registrations, and a later post builds a fresh worker.
 */
package com.netease.ntunisdk.core.bus;

import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.text.TextUtils;

import com.netease.ntunisdk.core.logs.LoggingCore;

import java.lang.ref.Reference;
import java.lang.ref.ReferenceQueue;
import java.lang.ref.SoftReference;
import java.util.List;
import java.util.Map;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.LinkedBlockingQueue;

public class EventBus {

    private static EventBus instance;
    private static MainHandler mainHandler;
    /**
     * Maps an event name to its observers; copy-on-write lists let the worker iterate while other
     * threads register or unregister, and allow removal inside a for-each loop without
     * ConcurrentModificationException.
     */
    private final Map<String, List<Reference<Observer>>> observers;
    /**
     * Soft references made in registerObserver are enqueued here once cleared; post drains and
     * logs them, while the lists themselves are pruned when a null referent is met during
     * iteration.
     */
    private final ReferenceQueue<Observer> garbageQueue;
    private HandOutExecutor executor;

    private EventBus() {

        observers = new ConcurrentHashMap<String, List<Reference<Observer>>>();
        garbageQueue = new ReferenceQueue<Observer>();
        // Static field set by the constructor, so it exists only after getInstance has run once;
        // binding it to the main looper makes every onEvent run on the UI thread whatever thread
        // posted.
        mainHandler = new MainHandler(Looper.getMainLooper());
    }

    final class HandOutExecutor extends Thread {

        /**
         * Checked at the top of every loop pass; set by destroy or when take is interrupted.
         */
        volatile boolean quit;
        /**
         * Guards Thread.start, which may be called only once per thread; post sets it under the
         * thread's own monitor.
         */
        volatile boolean started;
        BlockingQueue<EventTask> queue;

        public HandOutExecutor() {

            quit = false;
            started = false;
            LoggingCore.detail("EventBus HandOutExecutor new");
            setDaemon(true);
            queue = new LinkedBlockingQueue<EventTask>();
        }

        @Override
        public final void run() {

            while (!quit) {
                try {
                    // Blocks until post adds a task; an interrupt from destroy surfaces here and
                    // ends the loop.
                    EventTask task = queue.take();
                    LoggingCore.detail("EventBus HandOutExecutor handOut: " + task);

                    printObservers();

                    String name = task.name;
                    List<Reference<Observer>> list = observers.get(name);
                    if (list != null) {
                        // Only a task posted with the name "once" reaches observers registered
                        // through registerOnceObserver.
                        if ("once".equals(name)) {
                            // once-observers are dropped after their first delivery
                            for (Reference<Observer> reference : list) {
                                if (reference.get() != null) {
                                    // A separate EventTask per observer, because each Message
                                    // carries the observer it targets; reusing one task would
                                    // leave every queued message pointing at the last observer.
                                    EventTask clone = new EventTask(task);
                                    clone.observer = reference.get();
                                    try {
                                        mainHandler.obtainMessage(MainHandler.MSG_EVENT, clone).sendToTarget();
                                    } catch (Exception e) {
                                        LoggingCore.logStacktrace(e);
                                    }
                                }

                                // Removal happens whether or not the referent is alive, so after
                                // this pass the list keeps only observers added after the
                                // iteration snapshot was taken.
                                list.remove(reference);
                            }
                        } else {
                            for (Reference<Observer> reference : list) {
                                if (reference.get() == null) {
                                    // Cleared soft references are pruned as they are found.
                                    list.remove(reference);
                                } else {
                                    EventTask clone = new EventTask(task);
                                    clone.observer = reference.get();
                                    try {
                                        mainHandler.obtainMessage(MainHandler.MSG_EVENT, clone).sendToTarget();
                                    } catch (Exception e) {
                                        LoggingCore.logStacktrace(e);
                                    }
                                }
                            }
                        }
                    }
                } catch (InterruptedException e) {
                    quit = true;
                    // Clears the thread's interrupt flag; the loop still exits because quit is now
                    // true.
                    interrupted();
                    LoggingCore.logStacktrace(e);
                }
            }
        }
    }

    private static void printObservers() {

        LoggingCore.detail("EventBus printObservers");
        LoggingCore.detail("EventBus printObservers ignore");
    }

    /**
     * Double-checked lazy creation; the thread is not started here, post starts it on first use.
     */
    private HandOutExecutor getExecutor() {

        if (executor == null) {
            synchronized (this) {
                if (executor == null) {
                    executor = new HandOutExecutor();
                }
            }
        }

        return executor;
    }

    /**
     * Double-checked lazy creation of the single bus, whose constructor also builds the shared
     * main-thread handler.
     */
    public static EventBus getInstance() {

        if (instance == null) {
            synchronized (EventBus.class) {
                if (instance == null) {
                    instance = new EventBus();
                }
            }
        }

        return instance;
    }

    /**
     * Clearing and nulling the queue drops tasks not yet taken, and releasing the worker lets the
     * next post create and start a new thread.
     */
    public void destroy() {

        HandOutExecutor handOutExecutor = executor;
        if (handOutExecutor != null) {
            LoggingCore.detail("EventBus HandOutExecutor destroy");

            executor.quit = true;
            executor.started = false;
            executor.interrupt();
            if (executor.queue != null) {
                executor.queue.clear();
                executor.queue = null;
            }
            executor = null;
        }

        if (observers != null) {
            observers.clear();
        }
    }

    public void post(Object data) {

        post("default", data);
    }

    public void post(String name, Object data) {

        while (true) {
            // Drains references the collector has cleared; the matching list entries are removed
            // lazily elsewhere.
            Reference<? extends Observer> reference = garbageQueue.poll();
            if (reference == null) {
                break;
            }

            LoggingCore.detail("EventBus clearObserverCache: " + reference.get());
        }

        // Null or empty names become "default", the name used by post(Object) and
        // registerObserver(Observer).
        if (TextUtils.isEmpty(name)) {
            name = "default";
        }

        HandOutExecutor handOutExecutor = getExecutor();
        EventTask task = new EventTask(name, data);

        // Double-checked so concurrent first posts call start exactly once.
        if (!handOutExecutor.started) {
            synchronized (handOutExecutor) {
                if (!handOutExecutor.started) {
                    handOutExecutor.started = true;
                    handOutExecutor.start();
                }
            }
        }

        LoggingCore.detail("EventBus HandOutExecutor offer: " + task);

        try {
            // add on an unbounded LinkedBlockingQueue does not block; any exception is logged
            // instead of reaching the caller.
            handOutExecutor.queue.add(task);
        } catch (Exception e) {
            LoggingCore.logStacktrace(e);
        }
    }

    public void registerObserver(Observer observer) {

        registerObserver("default", observer);
    }

    public void registerObserver(String name, Observer observer) {

        registerObserver(name, observer, true);
    }

    /**
     * With soft true the observer may be collected once nothing else holds it and then stops
     * receiving events; soft false keeps it alive until unregistered. Registering the same
     * instance twice under one name leaves one entry, and the second soft flag is ignored.
     */
    public void registerObserver(String name, Observer observer, boolean soft) {

        if (observer == null) {
            return;
        }

        LoggingCore.detail("EventBus registerObserver: " + name + " " + observer);

        List<Reference<Observer>> list = observers.get(name);
        if (list == null) {
            list = new CopyOnWriteArrayList<Reference<Observer>>();
            observers.put(name, list);
        }
        boolean exists = false;
        for (Reference<Observer> reference : list) {
            if (reference.get() == null) {
                list.remove(reference);
            } else if (reference.get() == observer) {
                exists = true;
            }
        }

        if (!exists) {
            list.add(soft ? new SoftReference<Observer>(observer, garbageQueue) : new StrongReference<Observer>(observer));
        }

        printObservers();
    }

    public void registerOnceObserver(Observer observer) {

        // Once-observers are held softly, so they can be collected before their single delivery.
        registerObserver("once", observer);
    }

    public void unregisterObserver(Observer observer) {

        unregisterObserver("default", observer);
    }

    /**
     * Drops every observer under the name at once, whether held softly or strongly.
     */
    public void unregisterObserver(String name) {

        LoggingCore.detail("EventBus unregisterObserver: " + name);

        if (TextUtils.isEmpty(name)) {
            name = "default";
        }

        observers.remove(name);
    }

    public void unregisterObserver(String name, Observer observer) {

        if (observer == null) {
            return;
        }

        LoggingCore.detail("EventBus unregisterObserver: " + name + " " + observer);

        if (TextUtils.isEmpty(name)) {
            name = "default";
        }

        List<Reference<Observer>> list = observers.get(name);
        if (list == null) {
            return;
        }

        // Matches by identity, the same test registerObserver uses to detect duplicates.
        for (Reference<Observer> reference : list) {
            if (reference.get() == null) {
                list.remove(reference);
            } else if (reference.get() == observer) {
                list.remove(reference);
            }
        }

        printObservers();
    }

    /**
     * Runs on the main looper; msg.obj for MSG_EVENT is an EventTask built by the worker.
     */
    static final class MainHandler extends Handler {

        public static final int MSG_EVENT = 0x01;

        public MainHandler(Looper looper) {

            super(looper);
        }

        @Override
        public final void handleMessage(Message msg) {

            switch (msg.what) {
                default:
                    break;

                case MSG_EVENT:
                    EventTask task = (EventTask) msg.obj;
                    if (task.observer != null) {
                        LoggingCore.detail("EventBus EventTask onEvent: " + task.observer + " <- " + task.data);

                        task.observer.onEvent(task.data);
                    }
                    break;
            }
        }
    }

    // Holds its referent strongly while fitting in the soft-reference lists
    static final class StrongReference<T> extends SoftReference<T> {

        private T value;

        public StrongReference(T value) {

            // A null referent means the collector has nothing to clear and no queue to enqueue
            // into; get returns the held value instead.
            super(null);
            this.value = value;
        }

        @Override
        public final T get() {

            return value;
        }
    }
}
