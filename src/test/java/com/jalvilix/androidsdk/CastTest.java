/*
 * Drives the example activity's create step under Robolectric with a config that turns on the
 * chromecast plugin, and checks that two things happen in order during that one call. First, the
 * control bar's media route button is set up and visible in the player UI. Then create fails with
 * an exception whose cause chain includes ModuleUnavailableException. One helper flattens a cause
 * chain into class names, and the other walks the view tree looking for a visible route button.
 */
package com.jalvilix.androidsdk;

import static org.junit.Assert.assertThrows;
import static org.junit.Assert.assertTrue;

import android.content.Intent;
import android.view.View;
import android.view.ViewGroup;

import androidx.mediarouter.app.MediaRouteButton;

import com.jalvilix.example.ExampleActivity;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;

/** Chromecast from the host, as far as it runs here: no Google Play services, so no Cast framework module. */
public class CastTest extends HostTestBase {

    // Job 33: with the chromecast plugin on, initPlayer sets up and shows the control bar's route button, then
    // CastContext can't load its module (no Play services) and the error reaches the host.
    @Test
    public void castPluginSetsUpRouteButtonThenStopsAtCastContext() {
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), ExampleActivity.class)
                .putExtra(ExampleActivity.EXTRA_CONFIG, "{\"plugins\":{\"chromecast\":{\"appId\":\"CC1AD845\"}}}")
                .putExtra(ExampleActivity.EXTRA_KEY, "test-key").putExtra(ExampleActivity.EXTRA_SECRET, "test-secret");
        controller = Robolectric.buildActivity(ExampleActivity.class, intent);
        // create() is expected to throw, so assertThrows captures the exception instead of letting
        // it fail the test. The half-built activity is still reachable through controller.get()
        // afterwards.
        RuntimeException error = assertThrows(RuntimeException.class, () -> controller.create());
        assertTrue(causes(error).contains("ModuleUnavailableException"));
        assertTrue(hasRouteButton(controller.get().playerUI));
        controller = null;
    }

    private static String causes(Throwable t) {
        StringBuilder sb = new StringBuilder();
        // Follows getCause() until null, joining simple class names with a space after each so a
        // nested cause can be found with contains. For example, a RuntimeException wrapping a
        // ModuleUnavailableException gives "RuntimeException ModuleUnavailableException ".
        for (; t != null; t = t.getCause()) sb.append(t.getClass().getSimpleName()).append(' ');
        return sb.toString();
    }

    private static boolean hasRouteButton(View v) {
        // A route button counts only when VISIBLE; the depth-first search returns true at the
        // first one found.
        if (v instanceof MediaRouteButton) return v.getVisibility() == View.VISIBLE;
        if (v instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) v).getChildCount(); i++) {
                if (hasRouteButton(((ViewGroup) v).getChildAt(i))) return true;
            }
        }
        return false;
    }
}
