/*
 * Expanded Cast controller screen that adds the SDK's main menu and wires a Cast route button into
 * its media_route_menu_item entry.
 */
package com.jalvilix.androidsdk.player.chromecast;

import android.view.Menu;

import com.jalvilix.androidsdk.R;
import com.google.android.gms.cast.framework.CastButtonFactory;
import com.google.android.gms.cast.framework.media.widget.ExpandedControllerActivity;

public class JalvilixExpandedControllerActivity extends ExpandedControllerActivity {

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        // The superclass menu is built first, and the SDK menu is inflated into the same menu
        // afterwards.
        super.onCreateOptionsMenu(menu);
        getMenuInflater().inflate(R.menu.menu_main, menu);
        CastButtonFactory.setUpMediaRouteButton(this, menu, R.id.media_route_menu_item);
        return true;
    }

}
