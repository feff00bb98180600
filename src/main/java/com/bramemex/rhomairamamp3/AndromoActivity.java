package com.bramemex.rhomairamamp3;

import android.app.Activity;
import android.content.Intent;
import android.graphics.drawable.ColorDrawable;
import android.graphics.drawable.Drawable;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.Toolbar;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;

/**
 * Base of the app's screens. It sets the screen's layout through the setContentView() hook, makes
 * the layout's toolbar the action bar, hands the screen the toolbar colours once its views are
 * built, and takes Up to the parent screen.
 */
public abstract class AndromoActivity extends AppCompatActivity {

  /**
   * Tells whether a screen can go Up to its parent: it names one that the app declares.
   */
  public static class ActivityHelper {

    public ActivityHelper() {
    }

    /** The style is the screens' navigation style ("material": Up in the toolbar). */
    public boolean isReachable(Activity activity, String style) {
      String[] parents = ((AndromoActivity) activity).getParentClassNamesArray();
      return parents != null && parents.length > 0
          && parentIntent(activity, parents[0]).resolveActivity(activity.getPackageManager()) != null;
    }
  }

  private static Intent parentIntent(Activity activity, String className) {
    return new Intent().setClassName(activity, className);
  }

  @Override
  protected void onCreate(Bundle savedInstanceState) {
    super.onCreate(savedInstanceState);
    setContentView();
    Toolbar toolbar = (Toolbar) findViewById(R.id.toolbar);
    if (toolbar != null && isToolbarEnabled()) {
      setSupportActionBar(toolbar);
      getSupportActionBar().setDisplayHomeAsUpEnabled(isParentReachable());
    }
  }

  /**
   * The screen's views are all built now (its onCreate inflates the music controls), so the
   * toolbar colours go to the screen here, and the ads load once the screen runs.
   */
  @Override
  protected void onPostCreate(Bundle savedInstanceState) {
    super.onPostCreate(savedInstanceState);
    Toolbar toolbar = (Toolbar) findViewById(R.id.toolbar);
    if (toolbar != null && isToolbarEnabled()) {
      Drawable background = toolbar.getBackground();
      int color = background instanceof ColorDrawable ? ((ColorDrawable) background).getColor() : -1;
      if (background instanceof ColorDrawable && getHandleCustomWindowColor() && Build.VERSION.SDK_INT >= 21) {
        getWindow().setStatusBarColor(color);
      }
      onToolbarSwatchReady(color, ThemeUtils.getTextColor(toolbar.getContext()));
    }
    new Handler().post(new Runnable() {
      @Override
      public void run() {
        if (!isFinishing()) {
          onDelayedAdLoad();
        }
      }
    });
  }

  /** Sets the screen's layout, which may hold a Toolbar with the id toolbar. */
  protected abstract void setContentView();

  protected abstract String getActivityTitleForAnalytics();

  protected abstract String getActivityTypeForAnalytics();

  /** The screens that Up leads to, the first one first; null for none. */
  public String[] getParentClassNamesArray() {
    return null;
  }

  protected boolean isParentReachable() {
    return false;
  }

  protected boolean isDetailActivity() {
    return false;
  }

  protected boolean isToolbarEnabled() {
    return true;
  }

  /** True when the status bar takes the toolbar colour. */
  protected boolean getHandleCustomWindowColor() {
    return false;
  }

  /**
   * The toolbar's background and text colours; -1 for a background that is not a plain colour.
   */
  protected void onToolbarSwatchReady(int color, int complement) {
  }

  /** Loads the screen's ads once it runs. */
  public void onDelayedAdLoad() {
  }

  protected void setToolbarTitle(int resId) {
    setTitle(resId);
  }

  /**
   * Ends a screen's onCreateOptionsMenu(Menu) once it has inflated its items. The base has no
   * items of its own to add, and the screens pass false.
   */
  public boolean onCreateOptionsMenu(MenuInflater inflater, Menu menu, boolean addItems) {
    return super.onCreateOptionsMenu(menu);
  }

  @Override
  public boolean onOptionsItemSelected(MenuItem item) {
    if (item.getItemId() == android.R.id.home && isParentReachable()) {
      startActivity(parentIntent(this, getParentClassNamesArray()[0])
          .addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP));
      finish();
      return true;
    }
    return super.onOptionsItemSelected(item);
  }
}
