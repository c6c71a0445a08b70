package com.a.a.fragment;

/**
 * Marks a lifecycle a fragment hands out. Nothing calls members on it.
 */
public interface FragmentLifecycle {
}
