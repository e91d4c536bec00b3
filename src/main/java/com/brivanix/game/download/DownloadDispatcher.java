/*
 * Sends download state to two audiences. Every registered DownloadStore gets add, update and
 * remove calls. Per-task observers, kept in slots keyed by task id, get onProgress with the task's
 * latest DownloadInfo, or null once the task is removed. A slot keeps the last info seen for its
 * id, so a late subscriber gets the current state at once. A slot is created on the first
 * subscription that comes with a model, and it is dropped when its last observer leaves or its
 * task is removed.
 */
package com.brivanix.game.download;

import android.util.SparseArray;

import java.util.ArrayList;
import java.util.LinkedList;
import java.util.List;

/**
 * Dispatches download events to the registered stores and per-task observers.
 */
public class DownloadDispatcher {
    private List<DownloadStore> callbacks = new ArrayList<DownloadStore>();
    private SparseArray<ObserverSlot> slots = new SparseArray<DownloadDispatcher.ObserverSlot>();

    DownloadDispatcher() {
    }

    /**
     * A store is cleared once, when it is first registered; registering the same store again does
     * nothing.
     */
    protected void addStore(DownloadStore cb) {
        if (!callbacks.contains(cb)) {
            callbacks.add(cb);
            cb.clear();
        }
    }

    /**
     * There are three cases. An existing slot gains the observer and reports its stored info. A
     * new model creates a slot. With neither, the observer is told null and is not kept.
     */
    protected void subscribe(int id, DownloadInfo model, TaskObserver observer) {
        ObserverSlot slot = findSlot(id);
        if (slot != null) {
            if (slot.observers.contains(observer)) {
                return;
            }
            slot.observers.add(observer);
            // dispatch state immediately
            observer.onProgress(id, slot.info);
        } else if (model != null) {
            slot = new ObserverSlot();
            slot.info = model;
            slot.observers.add(observer);
            observer.onProgress(id, model);
            putSlot(id, slot);
        } else {
            observer.onProgress(id, null);
        }
    }

    protected void unsubscribe(int id, TaskObserver observer) {
        ObserverSlot slot = findSlot(id);
        if (slot != null) {
            slot.observers.remove(observer);
            if (slot.observers.size() == 0) {
                slots.remove(id);
            }
        }
    }

    private ObserverSlot findSlot(int id) {
        return slots.get(id);
    }

    private void putSlot(int id, ObserverSlot slot) {
        slots.put(id, slot);
    }

    protected void notifyInfoAdded(DownloadInfo model) {
        for (DownloadStore cb : callbacks) {
            cb.add(model);
        }
    }

    /**
     * The slot's info is replaced before notifying, so later subscribers see this model. Stores
     * are updated whether or not anyone observes the id.
     */
    protected void updateInfo(DownloadInfo model) {
        ObserverSlot slot = findSlot(model.taskId);
        if (slot != null) {
            slot.info = model;
            notifySlot(slot, false);
        }
        notifyInfoChanged(model);
    }

    /**
     * Observers of each removed slot are told null, using the slot's stored task id. Stores then
     * receive the whole id array, including ids that had no slot.
     */
    protected void removeTasks(int[] ids) {
        for (int id : ids) {
            ObserverSlot slot = findSlot(id);
            if (slot != null) {
                slots.remove(id);
                notifySlot(slot, true);
            }
        }
        notifyRemoved(ids);
    }

    private void notifySlot(ObserverSlot slot, boolean removed) {
        for (TaskObserver observer : slot.observers) {
            observer.onProgress(slot.info.taskId, removed ? null : slot.info);
        }
    }

    private void notifyRemoved(int[] ids) {
        for (DownloadStore cb : callbacks) {
            cb.removeByIds(ids);
        }
    }

    private void notifyInfoChanged(DownloadInfo model) {
        for (DownloadStore cb : callbacks) {
            cb.update(model);
        }
    }

    private static class ObserverSlot {
        DownloadInfo info;
        LinkedList<TaskObserver> observers = new LinkedList<TaskObserver>();
    }
}
