/*
 * Collects local broadcasts in arrival order and drives Robolectric's main looper so pending
 * deliveries reach the list before a test reads it. actions and last idle first; await polls a
 * condition between idles until a deadline.
 */
package com.quarevio.ali;

import static org.robolectric.Shadows.shadowOf;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Looper;
import android.support.v4.content.LocalBroadcastManager;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.function.BooleanSupplier;

/** Test helper: records the local broadcasts of the given actions and waits on the main looper. */
final class Broadcasts {
    /**
     * Copy-on-write, so a loop over it reads a snapshot even if onReceive appends meanwhile.
     */
    final List<Intent> received = new CopyOnWriteArrayList<Intent>();
    private final Context context;
    private final BroadcastReceiver receiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context c, Intent intent) {
            received.add(intent);
        }
    };

    Broadcasts(Context context, String... actions) {
        IntentFilter filter = new IntentFilter();
        for (String action : actions) {
            filter.addAction(action);
        }
        // An intent matches a filter only when the filter lists each of its categories, so
        // broadcasts that carry the default category still match.
        filter.addCategory(Intent.CATEGORY_DEFAULT);
        this.context = context;
        LocalBroadcastManager.getInstance(context).registerReceiver(receiver, filter);
    }

    /** LocalBroadcastManager outlives a test: its receivers must go. */
    void close() {
        LocalBroadcastManager.getInstance(context).unregisterReceiver(receiver);
    }

    List<String> actions() {
        idle();
        List<String> actions = new ArrayList<String>();
        for (Intent intent : received) {
            String action = intent.getAction();
            // Keeps the part after the last dot, so an action ending in .PLAYLIST_SAVED gives
            // PLAYLIST_SAVED.
            actions.add(action.substring(action.lastIndexOf('.') + 1));
        }
        return actions;
    }

    /** The last broadcast whose action ends with the given name. */
    Intent last(String name) {
        idle();
        // Newest first; the leading dot stops PLAYLIST_LOADED from matching an action ending in
        // PLAYLIST_NOT_LOADED.
        for (int i = received.size() - 1; i >= 0; i--) {
            if (received.get(i).getAction().endsWith("." + name)) {
                return received.get(i);
            }
        }
        return null;
    }

    static void idle() {
        // Runs every main-looper task due now, broadcast deliveries included.
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** Idles the main looper until the condition holds, for up to ten seconds. */
    static void await(BooleanSupplier condition) {
        long end = System.currentTimeMillis() + 10000;
        while (true) {
            idle();
            if (condition.getAsBoolean()) {
                return;
            }
            // Checked after the condition, so a condition that turns true on the last pass still
            // passes; the sleep lets other threads progress.
            if (System.currentTimeMillis() > end) {
                throw new AssertionError("timed out");
            }
            try {
                Thread.sleep(10);
            } catch (InterruptedException e) {
                throw new AssertionError(e);
            }
        }
    }
}
