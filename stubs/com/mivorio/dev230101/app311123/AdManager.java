// Stand-in for an ad network: this build has no ad network, so no ad is ever shown and the
// screens' ad space stays hidden. Compiled from stubs/, beside the app's own code.
package com.mivorio.dev230101.app311123;

import android.app.Activity;
import android.view.View;
import android.widget.LinearLayout;

final class AdManager {
    private AdManager() {
    }

    /**
     * Shows no ad: the container is hidden, so it takes no room on the screen.
     */
    static void show(Activity activity, LinearLayout container) {
        if (container != null) {
            container.setVisibility(View.GONE);
        }
    }

    /**
     * There is no ad to refresh.
     */
    static void refresh() {
    }
}
