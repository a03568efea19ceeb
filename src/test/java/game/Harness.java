/*
 * Gives the tests one shared emulator and canvas. boot wires them up once; frames, press, hold and
 * tap then drive the game synchronously on the test's thread by calling paint and the key and
 * pointer handlers directly. until and await step frames until a screen appears or a condition
 * holds, and get and set reach the canvas's private static fields by reflection. All state is
 * static, so tests share it in the order they run.
 */
package game;

import java.lang.reflect.Field;
import java.lang.reflect.InvocationHandler;
import java.lang.reflect.Method;
import java.lang.reflect.Proxy;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.concurrent.Callable;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

import org.microemu.MIDletBridge;
import org.microemu.MicroEmulator;
import org.microemu.app.Common;
import org.microemu.app.Headless;
import org.microemu.app.util.DeviceEntry;
import org.microemu.device.j2se.J2SEDevice;

import Midlet.GameMidlet;

import static org.junit.Assert.assertTrue;

/**
 * Boots MicroEmulator's headless device (record stores in memory) and joins the game as GameMidlet
 * does, without its frame thread, so that a test paints one frame at a time and presses keys
 * between frames. The emulator's platformRequest and notifyDestroyed are recorded.
 */
class Harness {

    static GameCanvas canvas;

    static GameMidlet midlet;

    static Graphics g;

    /**
     * The last URL passed to platformRequest, which the proxy answers with false.
     */
    static String requestedUrl;

    /**
     * Set when the game calls notifyDestroyed; the wrapped emulator never receives that call.
     */
    static boolean destroyed;

    static void boot() throws Exception {
        // Booted once per JVM; later calls keep the existing canvas and state.
        if (canvas != null) {
            return;
        }
        // Headless keeps its Common in a private field, so reflection is used to reach it and call
        // initParams.
        Field field = Headless.class.getDeclaredField("emulator");
        field.setAccessible(true);
        Common common = (Common) field.get(new Headless());
        // The in-memory record stores start empty and are shared by every test in the run.
        common.initParams(new ArrayList(Arrays.asList(new String[]{"--rms", "memory"})),
                new DeviceEntry("Default device", null, "org/microemu/device/default/device.xml", true, false),
                J2SEDevice.class);
        final MicroEmulator emulator = MIDletBridge.getMicroEmulator();
        // Wraps the emulator that initParams installed; the two recorded calls never reach it, and
        // every other call passes through unchanged.
        MIDletBridge.setMicroEmulator((MicroEmulator) Proxy.newProxyInstance(Harness.class.getClassLoader(),
                new Class[]{MicroEmulator.class}, new InvocationHandler() {
                    public Object invoke(Object proxy, Method method, Object[] args) throws Throwable {
                        if (method.getName().equals("platformRequest")) {
                            requestedUrl = (String) args[0];
                            return Boolean.FALSE;
                        }
                        if (method.getName().equals("notifyDestroyed")) {
                            destroyed = true;
                            return null;
                        }
                        return method.invoke(emulator, args);
                    }
                }));
        // Built directly instead of through startApp, so no frame thread runs and only frames
        // advances the game.
        midlet = new GameMidlet();
        GameCanvas.midlet = midlet;
        canvas = new GameCanvas();
        // paint draws into an offscreen 240 by 320 image.
        g = Image.createImage(240, 320).getGraphics();
    }

    static void frames(int n) {
        for (int i = 0; i < n; i++) {
            canvas.paint(g);
        }
    }

    /** Presses and releases a key, one frame each. */
    static void press(int keyCode) {
        canvas.keyPressed(keyCode);
        frames(1);
        canvas.keyReleased(keyCode);
        frames(1);
    }

    /**
     * The key stays down for n frames, then one more frame runs with it released.
     */
    static void hold(int keyCode, int n) {
        canvas.keyPressed(keyCode);
        frames(n);
        canvas.keyReleased(keyCode);
        frames(1);
    }

    /**
     * Works like press, with the pointer at x, y.
     */
    static void tap(int x, int y) {
        canvas.pointerPressed(x, y);
        frames(1);
        canvas.pointerReleased(x, y);
        frames(1);
    }

    /** Runs frames until the screen is the given one, failing after limit frames. */
    static void until(int screen, int limit) {
        // When the screen is already current, this returns at once without painting.
        for (int i = 0; GameCanvas.screenId != screen; i++) {
            if (i == limit) {
                throw new AssertionError("screen " + GameCanvas.screenId + " after " + limit + " frames");
            }
            frames(1);
        }
    }

    /** The main loader, then the main menu with the save read and no save still running. */
    static void toMenu() throws Exception {
        GameCanvas.setScene(6);
        // The loader must reach the menu, screen 3, within 40 frames.
        until(3, 40);
        frames(3);
        awaitSaveEnded();
    }

    /**
     * Runs frames until the background read or save has ended, as the game's frame time lets it
     * end before the next loading screen; a loading screen starts no save while one runs.
     */
    static void awaitSaveEnded() throws Exception {
        await(() -> {
            Thread thread = (Thread) get("loadingThread");
            return thread == null || !thread.isAlive();
        });
    }

    /** Runs a frame every 50 ms until the background work that done watches has finished. */
    static void await(Callable<Boolean> done) throws Exception {
        // At most 100 tries, 50 ms apart (about five seconds), before the assertion fails.
        for (int i = 0; i < 100 && !done.call(); i++) {
            Thread.sleep(50);
            frames(1);
        }
        assertTrue(done.call());
    }

    static Object get(String name) throws Exception {
        // Only static fields work here, because the value is read and written with a null
        // instance.
        Field field = GameCanvas.class.getDeclaredField(name);
        field.setAccessible(true);
        return field.get(null);
    }

    static void set(String name, Object value) throws Exception {
        Field field = GameCanvas.class.getDeclaredField(name);
        field.setAccessible(true);
        field.set(null, value);
    }

    static final int UP = -1, DOWN = -2, LEFT = -3, RIGHT = -4, FIRE = -5, SOFT_LEFT = -6, SOFT_RIGHT = -7;
}
