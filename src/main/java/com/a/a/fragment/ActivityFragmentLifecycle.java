/*
 * Fans lifecycle events out to the registered request managers. It remembers whether it is started
 * or destroyed, so a manager registered late catches up on the current state.
 */
package com.a.a.fragment;

import com.a.a.RequestManager;

import java.util.ArrayList;
import java.util.List;

/**
 * Passes the start, stop and destroy of its {@link RequestManagerFragment} on to the request
 * managers added to it. Used on the main thread only.
 */
public class ActivityFragmentLifecycle {
    private final List<RequestManager> requestManagers = new ArrayList<RequestManager>();
    private boolean started;
    private boolean destroyed;

    /**
     * Adds a manager. One added after start or destroy is told the current state at once; one added
     * before start is left in its initial, not started state.
     */
    public void addRequestManager(RequestManager requestManager) {
        requestManagers.add(requestManager);
        // Destroyed is checked before started, so a manager added after destroy gets only
        // onDestroy, even if no stop came first.
        if (destroyed) {
            requestManager.onDestroy();
        } else if (started) {
            requestManager.onStart();
        }
    }

    public void onStart() {
        started = true;
        for (RequestManager requestManager : requestManagers) {
            requestManager.onStart();
        }
    }

    public void onStop() {
        started = false;
        for (RequestManager requestManager : requestManagers) {
            requestManager.onStop();
        }
    }

    public void onDestroy() {
        // Never reset, so once destroyed, every later addRequestManager destroys the new manager
        // at once.
        destroyed = true;
        for (RequestManager requestManager : requestManagers) {
            requestManager.onDestroy();
        }
    }
}
