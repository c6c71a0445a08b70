/*
 * Lets a PreferenceActivity use the AppCompat action bar, menu inflater and themed views. It does
 * this by routing lifecycle and content-view calls to one lazily created AppCompatDelegate.
 * Subclasses call getSupportActionBar and setContentView as they would on an AppCompat activity,
 * while the delegate mirrors each framework callback. Most callbacks forward after the super call,
 * so the delegate sees the activity's state already updated. onCreate is the exception: it sets up
 * the delegate before the super call.
 */
package com.mirerel.cleanerforwhatsapp.w4b;

import android.content.res.Configuration;
import android.os.Bundle;
import android.preference.PreferenceActivity;
import android.support.v7.app.ActionBar;
import android.support.v7.app.AppCompatDelegate;
import android.view.MenuInflater;
import android.view.View;
import android.view.ViewGroup;

public abstract class AppCompatPreferenceActivity extends PreferenceActivity {

    /**
     * Created on first use by getDelegate and kept for the activity's lifetime; it is never
     * replaced.
     */
    private AppCompatDelegate delegate;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        // The view factory must be installed before super.onCreate inflates anything, or views
        // created during creation would not get the AppCompat versions.
        getDelegate().installViewFactory();
        getDelegate().onCreate(savedInstanceState);
        super.onCreate(savedInstanceState);
    }

    @Override
    protected void onPostCreate(Bundle savedInstanceState) {
        super.onPostCreate(savedInstanceState);
        getDelegate().onPostCreate(savedInstanceState);
    }

    public ActionBar getSupportActionBar() {
        return getDelegate().getSupportActionBar();
    }

   @Override
    public MenuInflater getMenuInflater() {
        return getDelegate().getMenuInflater();
    }

   @Override
    public void setContentView(int layoutResID) {
        // Content goes through the delegate so it is placed inside the AppCompat decor instead of
        // the plain framework layout.
        getDelegate().setContentView(layoutResID);
    }

   @Override
    public void setContentView(View view) {
        getDelegate().setContentView(view);
    }

    @Override
    public void setContentView(View view, ViewGroup.LayoutParams params) {
        getDelegate().setContentView(view, params);
    }

    @Override
    public void addContentView(View view, ViewGroup.LayoutParams params) {
        getDelegate().addContentView(view, params);
    }

    @Override
    protected void onPostResume() {
        super.onPostResume();
        getDelegate().onPostResume();
    }

    @Override
    protected void onTitleChanged(CharSequence title, int color) {
        super.onTitleChanged(title, color);
        // The title is copied to the delegate so the AppCompat action bar shows the same text as
        // the window.
        getDelegate().setTitle(title);
    }

   @Override
    public void onConfigurationChanged(Configuration newConfig) {
        super.onConfigurationChanged(newConfig);
        getDelegate().onConfigurationChanged(newConfig);
    }

   @Override
    protected void onStop() {
        super.onStop();
        getDelegate().onStop();
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        getDelegate().onDestroy();
    }

   @Override
    public void invalidateOptionsMenu() {
        // Menu invalidation is routed to the delegate because the support action bar, not the
        // framework one, hosts the options menu.
        getDelegate().invalidateOptionsMenu();
    }

    /**
     * Every forwarding method calls this, so whichever runs first creates the delegate. A null
     * callback is passed, so no AppCompatCallback hooks are supplied.
     */
    private AppCompatDelegate getDelegate() {
        if (delegate == null) {
            delegate = AppCompatDelegate.create(this, null);
        }
        return delegate;
    }

}
