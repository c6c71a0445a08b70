/*
 * Support-library fragment that passes its start, stop and destroy callbacks to the
 * ActivityFragmentLifecycle it holds, and its low-memory callback to a RequestManager set from
 * outside. It also links fragments of this type into parent and child sets. When attached, it asks
 * RequestManagerRetriever for the fragment registered with the host activity's support
 * FragmentManager and, if that is a different instance, joins that fragment's child set. When
 * detached, it leaves that set again.
 */
package com.a.a.fragment;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.support.v4.app.Fragment;

import com.a.a.RequestManager;

import java.util.HashSet;

public class RequestManagerFragment extends Fragment {
    private final ActivityFragmentLifecycle activityFragmentLifecycle;
    /**
     * Built once per fragment and returned by getFragmentLifecycle; its class declares no members
     * of its own.
     */
    private final FragmentLifecycle fragmentLifecycle = new NoOpFragmentLifecycle();
    /**
     * Filled and emptied only by other instances: each child adds itself here in onAttach and
     * removes itself in onDetach.
     */
    private final HashSet<RequestManagerFragment> childRequestManagerFragments =
            new HashSet<RequestManagerFragment>();
    private RequestManager requestManager;
    private RequestManagerFragment parentRequestManagerFragment;

    /**
     * The lint check is suppressed because this constructor takes an argument; when the framework
     * recreates the fragment it uses the no-arg constructor, which builds a fresh lifecycle.
     */
    @SuppressLint("ValidFragment")
    public RequestManagerFragment(ActivityFragmentLifecycle lifecycle) {
        activityFragmentLifecycle = lifecycle;
    }

    public RequestManagerFragment() {
        this(new ActivityFragmentLifecycle());
    }

    public void setRequestManager(RequestManager requestManager) {
        this.requestManager = requestManager;
    }

    ActivityFragmentLifecycle getActivityFragmentLifecycle() {
        return activityFragmentLifecycle;
    }

    public RequestManager getRequestManager() {
        return requestManager;
    }

    public FragmentLifecycle getFragmentLifecycle() {
        return fragmentLifecycle;
    }

    private void addChildFragment(RequestManagerFragment child) {
        childRequestManagerFragments.add(child);
    }

    private void removeChildFragment(RequestManagerFragment child) {
        childRequestManagerFragments.remove(child);
    }

    @Override
    public void onAttach(Activity activity) {
        super.onAttach(activity);
        // The retriever may hand back this same fragment; in that case no link is made, so a
        // fragment is never its own child.
        parentRequestManagerFragment = RequestManagerRetriever.get().getRequestManagerFragment(getActivity().getSupportFragmentManager());
        if (parentRequestManagerFragment != this) {
            parentRequestManagerFragment.addChildFragment(this);
        }
    }

    @Override
    public void onDetach() {
        super.onDetach();
        // Cleared after unlinking so that a later onAttach starts with no stale parent.
        if (parentRequestManagerFragment != null) {
            parentRequestManagerFragment.removeChildFragment(this);
            parentRequestManagerFragment = null;
        }
    }

    @Override
    public void onStart() {
        super.onStart();
        activityFragmentLifecycle.onStart();
    }

    @Override
    public void onStop() {
        super.onStop();
        activityFragmentLifecycle.onStop();
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        activityFragmentLifecycle.onDestroy();
    }

    @Override
    public void onLowMemory() {
        super.onLowMemory();
        // The request manager is only present after setRequestManager has been called; until then
        // low-memory events are dropped.
        if (requestManager != null) {
            requestManager.onLowMemory();
        }
    }

    private class NoOpFragmentLifecycle implements FragmentLifecycle {
    }
}
