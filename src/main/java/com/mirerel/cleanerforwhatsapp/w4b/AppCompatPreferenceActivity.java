package com.mirerel.cleanerforwhatsapp.w4b;

import android.content.res.Configuration;
import android.os.Bundle;
import android.preference.PreferenceActivity;
import android.support.v7.app.a;
import android.support.v7.app.g;
import android.view.MenuInflater;
import android.view.View;
import android.view.ViewGroup;

/**
 * Routes content views, the menu inflater, getSupportActionBar and lifecycle calls through a
 * delegate, so a PreferenceActivity can use the support action bar.
 */
public abstract class AppCompatPreferenceActivity extends PreferenceActivity {

    private g delegate;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        // Both delegate calls run before super.onCreate; keep this order so the delegate is set up
        // before the base activity creates itself.
        getDelegate().i();
        getDelegate().a(savedInstanceState);
        super.onCreate(savedInstanceState);
    }

    @Override
    protected void onPostCreate(Bundle savedInstanceState) {
        super.onPostCreate(savedInstanceState);
        getDelegate().b(savedInstanceState);
    }

    public a getSupportActionBar() {
        return getDelegate().a();
    }

   @Override
    public MenuInflater getMenuInflater() {
        return getDelegate().b();
    }

   /**
    * The content view goes only to the delegate; the base setContentView is never called.
    */
   @Override
    public void setContentView(int layoutResID) {
        getDelegate().b(layoutResID);
    }

   @Override
    public void setContentView(View view) {
        getDelegate().a(view);
    }

    @Override
    public void setContentView(View view, ViewGroup.LayoutParams params) {
        getDelegate().a(view, params);
    }

    @Override
    public void addContentView(View view, ViewGroup.LayoutParams params) {
        getDelegate().b(view, params);
    }

    @Override
    protected void onPostResume() {
        super.onPostResume();
        getDelegate().e();
    }

    @Override
    protected void onTitleChanged(CharSequence title, int color) {
        super.onTitleChanged(title, color);
        getDelegate().a(title);
    }

   @Override
    public void onConfigurationChanged(Configuration newConfig) {
        super.onConfigurationChanged(newConfig);
        getDelegate().a(newConfig);
    }

   @Override
    protected void onStop() {
        super.onStop();
        getDelegate().d();
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        getDelegate().g();
    }

   @Override
    public void invalidateOptionsMenu() {
        // Only the delegate is told to rebuild the menu; the base implementation is not called.
        getDelegate().f();
    }

    /**
     * Made on first use, so an override that runs before onCreate still gets a delegate. Later
     * calls reuse the same instance.
     */
    private g getDelegate() {
        if (delegate == null) {
            delegate = g.a(this, null);
        }
        return delegate;
    }

}
