package com.mivorio.dev230101.app311123;

import android.content.ComponentName;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.pm.PackageManager;
import android.content.res.TypedArray;
import android.graphics.Color;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.support.v7.app.ActionBar;
import android.support.v7.app.AppCompatActivity;
import android.util.Log;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;

/**
 * The base of the app's screens: it sets the screen's layout, sets up the action bar, reports the
 * toolbar colour to the screen and tells it when its ad space may be filled.
 */
public abstract class MivorioActivity extends AppCompatActivity {
    private static final String TAG = "MivorioActivity";

    /**
     * How long after creation onDelayedAdLoad runs, so the screen's own content is shown first.
     */
    private static final long AD_LOAD_DELAY_MILLIS = 1000;

    private final Handler handler = new Handler(Looper.getMainLooper());

    private final Runnable delayedAdLoad = new Runnable() {
        @Override
        public void run() {
            if (!isFinishing()) {
                onDelayedAdLoad();
            }
        }
    };

    /**
     * Whether the screen shows the action bar.
     */
    protected abstract boolean isToolbarEnabled();

    /**
     * The screens of the app, as class names relative to the package.
     */
    public abstract String[] getParentClassNamesArray();

    /**
     * Whether the action bar offers "up" to a parent screen.
     */
    protected abstract boolean isParentReachable();

    /**
     * Whether the window's status bar takes the toolbar colour.
     */
    protected abstract boolean getHandleCustomWindowColor();

    /**
     * A detail screen goes "up" by closing itself, back to the screen that opened it.
     */
    protected abstract boolean isDetailActivity();

    protected abstract String getActivityTypeForAnalytics();

    protected abstract String getActivityTitleForAnalytics();

    /**
     * Sets the screen's layout. onCreate calls it before the action bar is set up.
     */
    protected abstract void setContentView();

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView();
        setUpActionBar();
        handler.postDelayed(delayedAdLoad, AD_LOAD_DELAY_MILLIS);
    }

    @Override
    protected void onResume() {
        super.onResume();
        // The screen view is recorded in the log; the app sends it nowhere else.
        Log.i(TAG, getActivityTypeForAnalytics() + " screen: " + getActivityTitleForAnalytics());
    }

    @Override
    protected void onDestroy() {
        handler.removeCallbacks(delayedAdLoad);
        super.onDestroy();
    }

    private void setUpActionBar() {
        ActionBar actionBar = getSupportActionBar();
        if (actionBar == null) {
            return;
        }
        if (!isToolbarEnabled()) {
            actionBar.hide();
            return;
        }
        actionBar.show();
        actionBar.setDisplayHomeAsUpEnabled(isParentReachable());

        // The toolbar colour is the theme's primary colour; -1 when the theme has none.
        TypedArray attributes = obtainStyledAttributes(new int[]{R.attr.colorPrimary});
        int color = attributes.getColor(0, -1);
        attributes.recycle();
        int textColor = Color.WHITE;
        if (color != -1) {
            double luminance = (0.299 * Color.red(color) + 0.587 * Color.green(color) + 0.114 * Color.blue(color)) / 255;
            textColor = (luminance > 0.5 ? Color.BLACK : Color.WHITE);
            if (getHandleCustomWindowColor() && Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
                float[] hsv = new float[3];
                Color.colorToHSV(color, hsv);
                hsv[2] *= 0.8f;
                getWindow().setStatusBarColor(Color.HSVToColor(hsv));
            }
        }
        onToolbarSwatchReady(color, textColor);
    }

    /**
     * Called from onCreate with the toolbar colour (-1 when there is none) and a text colour that
     * reads on it.
     */
    protected void onToolbarSwatchReady(int color, int textColor) {
    }

    /**
     * Called once, a moment after the screen was created, when its ad space may be filled.
     */
    public void onDelayedAdLoad() {
    }

    protected void setToolbarTitle(int resId) {
        setTitle(resId);
        ActionBar actionBar = getSupportActionBar();
        if (actionBar != null) {
            actionBar.setTitle(resId);
        }
    }

    /**
     * Ends a screen's onCreateOptionsMenu once it has filled the menu with the inflater: the menu
     * is shown when the screen handled it or left any item in it.
     */
    protected boolean onCreateOptionsMenu(MenuInflater inflater, Menu menu, boolean handled) {
        boolean shown = super.onCreateOptionsMenu(menu);
        return (handled || (shown && menu.hasVisibleItems()));
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        if (item.getItemId() == android.R.id.home && isParentReachable()) {
            if (isDetailActivity()) {
                finish();
                return true;
            }
            ComponentName parent = ActivityHelper.findParent(this);
            if (parent != null) {
                Intent intent = new Intent().setComponent(parent).addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
                startActivity(intent);
                finish();
                return true;
            }
        }
        return super.onOptionsItemSelected(item);
    }

    public static class ActivityHelper {
        /**
         * Whether the activity has a parent screen to go up to: another of its parent class names
         * that the manifest declares as an activity. The screens of this app share one look, so
         * the variant (such as "material") does not narrow the search.
         */
        public boolean isReachable(MivorioActivity activity, String variant) {
            return (findParent(activity) != null);
        }

        static ComponentName findParent(MivorioActivity activity) {
            String[] classNames = activity.getParentClassNamesArray();
            if (classNames == null) {
                return null;
            }
            String packageName = activity.getPackageName();
            PackageManager packageManager = activity.getPackageManager();
            for (String className : classNames) {
                String fullName = (packageName + "." + className);
                if (fullName.equals(activity.getClass().getName())) {
                    continue;
                }
                ComponentName component = new ComponentName(packageName, fullName);
                try {
                    ActivityInfo info = packageManager.getActivityInfo(component, 0);
                    if (info != null) {
                        return component;
                    }
                }
                catch (PackageManager.NameNotFoundException e) {
                    // not an activity of this app
                }
            }
            return null;
        }
    }
}
