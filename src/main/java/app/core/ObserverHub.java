/*
 * Extends Observable with its own list of registered screens, so that notifyFinish can close every
 * one of them and then the caller. notifyChange sets the changed flag first because Observable
 * sends nothing without it.
 */
package app.core;

import java.util.ArrayList;
import java.util.Observable;
import java.util.Observer;

import app.listener.FinishListener;

/**
 * 界面之间的通知中心：一个流程中的界面注册为观察者，结果界面关闭时通知它们一起关闭
 */
public class ObserverHub extends Observable {
    private static ObserverHub instance;
    // 已注册的界面，notifyFinish 时逐个关闭
    private final ArrayList<Observer> screens = new ArrayList<>();

    public static synchronized ObserverHub getInstance() {
        if (instance == null) {
            instance = new ObserverHub();
        }
        return instance;
    }

    @Override
    public synchronized void addObserver(Observer o) {
        super.addObserver(o);
        // The guard stops a screen that registers twice from being closed twice.
        if (!screens.contains(o)) {
            screens.add(o);
        }
    }

    @Override
    public synchronized void deleteObserver(Observer o) {
        super.deleteObserver(o);
        screens.remove(o);
    }

    @Override
    public synchronized void deleteObservers() {
        super.deleteObservers();
        screens.clear();
    }

    public void unregister(Observer o) {
        deleteObserver(o);
    }

    public void notifyChange(Object data) {
        setChanged();
        notifyObservers(data);
    }

    // 关闭所有注册的界面，再关闭发出通知的界面
    public void notifyFinish(FinishListener listener) {
        ArrayList<Observer> observers;
        synchronized (this) {
            observers = new ArrayList<>(screens);
        }
        // The list is copied under the lock and cleared before any callback runs. Screens can then
        // unregister while closing without altering the list being walked. Observers that are not
        // a FinishListener get update with a null argument.
        deleteObservers();
        for (Observer o : observers) {
            if (o instanceof FinishListener) {
                ((FinishListener) o).onFinish();
            } else {
                o.update(this, null);
            }
        }
        listener.onFinish();
    }
}
