/*
 * Prints one player screen's title, status text and track rows for inspection by hand. It builds
 * the cache service and has Robolectric answer bindService for it with that service's binder, then
 * starts the screen by class name and pumps requested services until the list has rows.
 */
package com.quarevio.ali;

import static org.robolectric.Shadows.shadowOf;

import android.content.ComponentName;
import android.widget.ListView;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/**
 * Starts the screen named by -Dscreen in Robolectric, Android's stand-in here, and prints what it
 * shows: mvn -B test -Dtest=Launch -Dscreen=Audioplayer_1606844300_a1a4e82951
 */
@RunWith(RobolectricTestRunner.class)
public class Launch {
    @Test
    public void launch() throws Exception {
        String name = System.getProperty("screen", "Audioplayer_1606844300_a1a4e82951");
        AudioCacheService cache = Robolectric.buildService(AudioCacheService.class).create().get();
        // Any bindService for this component gets the binder from onBind(null).
        shadowOf(RuntimeEnvironment.getApplication()).setComponentNameAndServiceForBindService(
            new ComponentName(RuntimeEnvironment.getApplication(), AudioCacheService.class), cache.onBind(null));
        Services services = new Services(cache);

        // An unknown screen name fails here with ClassNotFoundException.
        @SuppressWarnings("unchecked")
        Class<? extends PlayerActivity> screen = (Class<? extends PlayerActivity>) Class.forName("com.quarevio.ali." + name);
        PlayerActivity activity = Robolectric.buildActivity(screen).setup().get();
        ListView tracks = activity.findViewById(R.id.tracks);
        // Pumps the services the screen starts until its playlist fills the list.
        services.await(() -> tracks.getCount() > 0);

        System.out.println(name + ": " + activity.getTitle());
        System.out.println(((TextView) activity.findViewById(R.id.status)).getText());
        for (int i = 0; i < tracks.getCount(); i++) {
            System.out.println("  " + tracks.getItemAtPosition(i));
        }
    }
}
