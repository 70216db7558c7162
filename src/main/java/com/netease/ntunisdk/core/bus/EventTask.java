/*
 * Holds an event's name, data and target observer; the copy constructor reuses the same data
 * object, so both tasks share it.
 */
package com.netease.ntunisdk.core.bus;

/** one posted event on its way to one observer */
public class EventTask {

    public String name;
    public Object data;
    public Observer observer;

    public EventTask(String name, Object data) {

        this.name = name;
        this.data = data;
    }

    public EventTask(EventTask task) {

        this(task.name, task.data);
        this.observer = task.observer;
    }

    @Override
    public String toString() {

        return "EventTask{" + name + ", " + data + "}";
    }
}
