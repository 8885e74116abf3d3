package com.zensarel.KissFM.Appleton;

import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;
import android.view.Menu;
import android.view.MenuInflater;

/**
 * Base of the app's screens: sets the content layout before the subclass looks up its views and
 * loads the content ad when ads are enabled.
 */
public abstract class AndromoActivity extends AppCompatActivity {

    /**
     * Whether ads are enabled, worked out once and shared by the instances of a screen.
     */
    static class AdState {
        boolean checked;
        boolean enabled;
    }

    protected abstract String getPlayerPrefix();

    public abstract String[] getActivityClassNames();

    protected abstract String getActivityTitle();

    protected abstract boolean isAdEnabled();

    protected abstract void setContentLayout();

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentLayout();
        if (isAdEnabled()) {
            loadContentAd();
        }
    }

    /**
     * Subclasses attach the ad to their own ad layout after calling this.
     */
    public void loadContentAd() {}

    /**
     * Called when the theme and toolbar colours change; -1 leaves a colour as it is.
     */
    protected void onColorsChanged(int themeColor, int toolbarColor) {}

    protected boolean createOptionsMenu(MenuInflater inflater, Menu menu) {
        return super.onCreateOptionsMenu(menu);
    }
}
