/*
 * Drives ExampleActivity through one full lifecycle as a Robolectric test. It builds the intent
 * from system properties, registers pass-through decoders and starts the activity. It then idles
 * until a terminal event or the time limit, and finally tears the activity and decoders down.
 * Nothing is asserted: the printed event lines are the result.
 */
package com.jalvilix.example;

import android.content.Intent;

import com.jalvilix.androidsdk.MediaTestSupport;
import com.jalvilix.androidsdk.ShadowSurfaceViewWithSurface;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;

import java.nio.file.Files;
import java.nio.file.Paths;

/**
 * Runs the example host under Robolectric on the command line's input and prints its events (README):
 * -Dexample.input=URL|handle JSON|id, optional -Dexample.type=VIDEO_TYPE_..., -Dexample.config=config.json,
 * -Dexample.key, -Dexample.secret, -Dexample.seconds (default 30).
 */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = ShadowSurfaceViewWithSurface.class)
public class ExampleRun {

    @Test
    public void run() throws Exception {
        String configFile = System.getProperty("example.config");
        // Key and secret fall back to fixed example strings. The config extra is the content of
        // the named file, and a missing property leaves that extra null.
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), ExampleActivity.class)
                .putExtra(ExampleActivity.EXTRA_INPUT, System.getProperty("example.input"))
                .putExtra(ExampleActivity.EXTRA_TYPE, System.getProperty("example.type"))
                .putExtra(ExampleActivity.EXTRA_CONFIG, configFile == null ? null : Files.readString(Paths.get(configFile)))
                .putExtra(ExampleActivity.EXTRA_KEY, System.getProperty("example.key", "example-key"))
                .putExtra(ExampleActivity.EXTRA_SECRET, System.getProperty("example.secret", "example-secret"));
        // Robolectric has no codecs: the host machine's decoders are fakes that pass the samples through.
        MediaTestSupport.registerDecoders();
        // setup() runs create, start and resume, so the SDK loads the input here.
        ActivityController<ExampleActivity> controller = Robolectric.buildActivity(ExampleActivity.class, intent).setup();
        ExampleActivity host = controller.get();
        // Idling ends at the first playlist completion, load failure or playback error. With
        // -Dexample.seconds=5 the limit is 5000 ms. Streaming a synchronized list needs its lock
        // held, since listener callbacks may add to it meanwhile.
        MediaTestSupport.idleUntil(() -> {
            synchronized (host.events) {
                return host.events.stream().anyMatch(e -> e.startsWith("video VIDEO_PLAYLIST_COMPLETED")
                        || e.startsWith("data VIDEO_LOAD_FAILURE") || e.startsWith("video VIDEO_PLAYBACK_ERROR"));
            }
        }, Long.getLong("example.seconds", 30) * 1000);
        // pause and destroy reach the SDK through the activity's callbacks; the decoders are
        // cleared only after that.
        controller.pause().stop().destroy();
        MediaTestSupport.clearDecoders();
    }
}
