/*
 * Helpers shared by the screen tests. waitFor polls a condition while draining the main looper,
 * and target picks a device from a list set through the fireair.devices property. media writes
 * one-byte files into a fresh folder under /mnt, and startServices starts the services the app
 * asked for. Services started here are kept in mServices so destroyStoppedServices and tearDown
 * can destroy them. tearDown also clears the DeviceManager target and the saved tab in AppConfig,
 * and deletes the folder media made.
 */
package com.meltelin.fireair.app;

import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Service;
import android.content.Intent;
import android.os.Looper;

import com.meltelin.fireair.core.DeviceManager;
import com.meltelin.fireair.core.PhysicalDevice;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;

import java.io.File;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;
import java.util.concurrent.Callable;

/** What the FireAir screen tests share: the box on loopback, media under /mnt, and the services the system starts. */
final class TestBed {
    /**
     * Controllers of services this bed started and has not yet destroyed.
     */
    private final List<ServiceController<?>> mServices = new ArrayList<ServiceController<?>>();
    /**
     * Folder made by the last call to media; null until then, and tearDown deletes it only when
     * set.
     */
    File root;

    static void waitFor(Callable<Boolean> condition) throws Exception {
        // Up to 500 rounds of a 10 ms sleep plus a main-looper drain, about five seconds, so work
        // posted from other threads gets to run; a condition already true costs no round.
        for (int i = 0; i < 500 && !condition.call(); i++) {
            Thread.sleep(10);
            shadowOf(Looper.getMainLooper()).idle();
        }
        // One last check after the loop turns a timeout into a test failure.
        assertTrue(condition.call());
    }

    /** Lists the devices named (fireair.devices) and makes the one at ip the target. */
    static PhysicalDevice target(String devices, String ip) throws Exception {
        // Set before search so the search sees this list; the property stays set in the JVM until
        // something overwrites it.
        System.setProperty("fireair.devices", devices);
        DeviceManager dm = DeviceManager.getInstance(RuntimeEnvironment.getApplication());
        dm.search();
        // A one-element array lets the lambda store the match, since locals a lambda captures must
        // be effectively final.
        PhysicalDevice[] found = new PhysicalDevice[1];
        waitFor(() -> {
            for (PhysicalDevice device : dm.getDevices())
                if (device.getIp().equals(ip))
                    found[0] = device;
            return found[0] != null;
        });
        // If the wait failed, waitFor has already thrown, so found[0] is not null here.
        dm.setTarget(found[0]);
        return found[0];
    }

    /** Media files under a new folder in /mnt, e.g. "pics/a.jpg". */
    File media(String... paths) throws Exception {
        // Each call makes a new folder with a random suffix and overwrites root, so tearDown
        // removes only the last folder made.
        root = Files.createTempDirectory(new File("/mnt").toPath(), "hometv-test-").toFile();
        for (String path : paths) {
            File file = new File(root, path);
            // mkdirs makes nested folders such as pics for pics/a.jpg; its result is ignored, so a
            // folder that already exists is fine.
            file.getParentFile().mkdirs();
            Files.write(file.toPath(), new byte[] { 1 });
        }
        return root;
    }

    /** Starts the services the app asked for, as the system does. */
    void startServices() {
        // Pops started-service intents until none is left, so each is handled once; a service that
        // starts another while being created is picked up by the same loop.
        for (Intent intent; (intent = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedService()) != null;) {
            try {
                // asSubclass throws ClassCastException if the named class is not a Service.
                Class<? extends Service> type = Class.forName(intent.getComponent().getClassName()).asSubclass(Service.class);
                // create, then startCommand with flags 0 and start id 1, the order of a fresh
                // start by the system.
                mServices.add(Robolectric.buildService(type, intent).create().startCommand(0, 1));
            } catch (ClassNotFoundException e) {
                throw new AssertionError(e);
            }
        }
    }

    /** Destroys the services that stopped themselves, as the system does. */
    void destroyStoppedServices() {
        for (Iterator<ServiceController<?>> it = mServices.iterator(); it.hasNext();) {
            ServiceController<?> service = it.next();
            // Only services that called stopSelf are destroyed here; the rest stay until tearDown.
            if (shadowOf(service.get()).isStoppedBySelf()) {
                service.destroy();
                // Removing through the iterator avoids a ConcurrentModificationException and keeps
                // tearDown from destroying the same service twice.
                it.remove();
            }
        }
    }

    /** Stops the services, clears the target and the saved tab, and deletes the media. */
    void tearDown() {
        try {
            for (ServiceController<?> service : mServices)
                service.destroy();
            DeviceManager.getInstance(RuntimeEnvironment.getApplication()).setTarget(null);
            // The picker opens on its finder tab in the next test.
            AppConfig.getInstance(RuntimeEnvironment.getApplication()).setInt("SelectedMainTab", 0);
        } finally {
            // Inside finally, so the media folder goes even when destroying a service or resetting
            // the target throws.
            if (root != null)
                delete(root);
        }
    }

    /**
     * Deletes depth first, because File.delete removes a folder only once it is empty.
     */
    private static void delete(File file) {
        // listFiles returns null for a plain file, which ends the recursion.
        File[] children = file.listFiles();
        if (children != null)
            for (File child : children)
                delete(child);
        // The result is ignored, so a file that cannot be removed is left behind without a
        // failure.
        file.delete();
    }
}
