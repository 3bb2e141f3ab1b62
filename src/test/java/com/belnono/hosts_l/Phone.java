package com.belnono.hosts_l;

import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.os.Looper;
import android.widget.Button;
import android.widget.CheckBox;

import com.belnono.hosts_l.shell.RootShell;
import com.sun.net.httpserver.HttpServer;

import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowDialog;

import java.io.File;
import java.io.IOException;
import java.io.UncheckedIOException;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.ServerSocket;
import java.nio.file.Files;
import java.util.function.BooleanSupplier;

/**
 * The stand-in phone and hosts server that the tests and the start share: the phone's
 * /system/etc/hosts, created from stubs/phone/hosts when missing and put back afterwards, and a
 * static file server over stubs/server on port 8080 of this machine.
 */
public class Phone {
    public static final File HOSTS = new File("/system/etc/hosts");
    private static final File DATA = new File(System.getenv().getOrDefault("PHONE_DATA", "/data/stand-in-phone"));
    private static HttpServer server = null;
    private static ServerSocket stalled = null;
    private static byte[] original = null;

    public static void up() throws IOException {
        if (!HOSTS.exists()) {
            HOSTS.getParentFile().mkdirs();
            Files.copy(new File("stubs/phone/hosts").toPath(), HOSTS.toPath());
        }
        original = Files.readAllBytes(HOSTS.toPath());
        startServer();
    }

    public static void down() throws IOException {
        stopServer();
        Files.write(HOSTS.toPath(), original);
        shell("chmod 644 " + HOSTS + "; rm -rf " + DATA);
    }

    public static void startServer() throws IOException {
        server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), 8080), 0);
        server.createContext("/", exchange -> {
            File file = new File("stubs/server", exchange.getRequestURI().getPath());
            byte[] body = file.isFile() ? Files.readAllBytes(file.toPath()) : new byte[0];
            exchange.sendResponseHeaders(file.isFile() ? 200 : 404, body.length == 0 ? -1 : body.length);
            exchange.getResponseBody().write(body);
            exchange.close();
        });
        server.start();
    }

    public static void stopServer() throws IOException {
        if (server != null) {
            server.stop(0);
            server = null;
        }
        if (stalled != null) {
            stalled.close();
            stalled = null;
        }
    }

    /** Puts a server on port 8080 in place of the hosts server that takes connections and never answers. */
    public static void stall() throws IOException {
        stopServer();
        stalled = new ServerSocket(8080, 50, InetAddress.getLoopbackAddress());
    }

    /** Runs one command in the phone's root shell and returns its output. */
    public static String shell(String command) {
        return String.join("\n", new RootShell().exec(new String[]{command}));
    }

    /** A value that the phone's setprop keeps. */
    public static String prop(String key) {
        File file = new File(DATA, "props/" + key);
        try {
            return file.exists() ? new String(Files.readAllBytes(file.toPath()), "UTF-8").trim() : null;
        } catch (IOException e) {
            throw new UncheckedIOException(e);
        }
    }

    public static String hosts() throws IOException {
        return new String(Files.readAllBytes(HOSTS.toPath()), "UTF-8");
    }

    /** Launches MainActivity and lets the start-up chain run to its end. */
    public static MainActivity launch() {
        MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        CheckBox last = activity.findViewById(R.id.protect_checkbox);
        waitFor(() -> last.getText().length() > 0);
        return activity;
    }

    public static Dialog dialog() {
        return ShadowDialog.getLatestDialog();
    }

    /** Presses a button of the latest dialog, a framework or a support library one. */
    public static void press(int which) {
        Dialog dialog = dialog();
        Button button = dialog instanceof AlertDialog ? ((AlertDialog) dialog).getButton(which)
                : ((android.support.v7.app.AlertDialog) dialog).getButton(which);
        button.performClick();
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** Waits for the next dialog that is not a spinner. */
    public static Dialog waitForDialog() {
        waitFor(() -> dialog() != null && dialog().isShowing() && !(dialog() instanceof ProgressDialog));
        return dialog();
    }

    public static String served(String name) throws IOException {
        return new String(Files.readAllBytes(new File("stubs/server", name).toPath()), "UTF-8");
    }

    /** Runs the main looper, where the tasks post their results, until done holds. */
    public static void waitFor(BooleanSupplier done) {
        long end = System.currentTimeMillis() + 20000;
        while (true) {
            shadowOf(Looper.getMainLooper()).idle();
            if (done.getAsBoolean()) {
                return;
            }
            if (System.currentTimeMillis() > end) {
                throw new AssertionError("timed out");
            }
            try {
                Thread.sleep(20);
            } catch (InterruptedException e) {
                throw new AssertionError(e);
            }
        }
    }
}
