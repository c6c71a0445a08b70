/*
 * Keeps one RequestManagerFragment per support FragmentManager and one RequestManager per
 * fragment. A fragment found by tag always wins. Between an add and the execution of its commit,
 * pendingFragments returns the same fragment, so repeated calls within one main-thread pass do not
 * add a second one. get builds the manager lazily and stores it on the fragment, so the manager
 * lives as long as that fragment.
 */
package com.a.a.fragment;

import android.os.Handler;
import android.os.Looper;
import android.support.v4.app.FragmentActivity;
import android.support.v4.app.FragmentManager;

import com.a.a.RequestManager;

import java.util.HashMap;
import java.util.Map;

/**
 * Finds or adds the one {@link RequestManagerFragment} of a support FragmentManager, and the request
 * manager it holds. Used on the main thread only.
 */
public class RequestManagerRetriever {
    static final String FRAGMENT_TAG = "com.a.a.fragment.RequestManagerFragment";
    private static final RequestManagerRetriever INSTANCE = new RequestManagerRetriever();

    /** Fragments added but maybe not yet found by tag, because the commit is still pending. */
    private final Map<FragmentManager, RequestManagerFragment> pendingFragments =
            new HashMap<FragmentManager, RequestManagerFragment>();

    /** The shared instance. */
    public static RequestManagerRetriever get() {
        return INSTANCE;
    }

    /**
     * Returns the fragment under {@link #FRAGMENT_TAG}, the one whose add is still pending, or a new
     * one added now.
     */
    public RequestManagerFragment getRequestManagerFragment(final FragmentManager fragmentManager) {
        RequestManagerFragment fragment =
                (RequestManagerFragment) fragmentManager.findFragmentByTag(FRAGMENT_TAG);
        if (fragment != null) {
            // Once the tag lookup finds the fragment, the pending entry has no further use.
            pendingFragments.remove(fragmentManager);
            return fragment;
        }
        fragment = pendingFragments.get(fragmentManager);
        if (fragment == null) {
            fragment = new RequestManagerFragment();
            pendingFragments.put(fragmentManager, fragment);
            // commitAllowingStateLoss lets the add run even after the activity has saved its
            // state, instead of throwing.
            fragmentManager.beginTransaction().add(fragment, FRAGMENT_TAG).commitAllowingStateLoss();
            // The commit runs from a main-thread post made just now, so this post comes after it.
            new Handler(Looper.getMainLooper()).post(new Runnable() {
                @Override
                public void run() {
                    pendingFragments.remove(fragmentManager);
                }
            });
        }
        return fragment;
    }

    /**
     * Returns the activity's request manager, made with the application context the first time.
     */
    public RequestManager get(FragmentActivity activity) {
        RequestManagerFragment fragment = getRequestManagerFragment(activity.getSupportFragmentManager());
        RequestManager requestManager = fragment.getRequestManager();
        if (requestManager == null) {
            // The application context keeps the manager from holding a reference to the activity
            // itself.
            requestManager = new RequestManager(activity.getApplicationContext(),
                    fragment.getActivityFragmentLifecycle());
            fragment.setRequestManager(requestManager);
        }
        return requestManager;
    }
}
