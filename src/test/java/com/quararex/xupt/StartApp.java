package com.quararex.xupt;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.content.ComponentName;
import android.content.Intent;
import android.os.Looper;

import org.junit.Test;
import org.junit.runner.JUnitCore;
import org.junit.runner.Result;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.time.Duration;

import jwglxt.AcademicServer;

/**
 * The start command (no test): runs the app under Robolectric from its launcher activity the way
 * Android would, with the stand-in academic server running and the "server" setting pointing at
 * it, and prints each screen it reaches and the texts shown on the last one. The host's part only:
 * it launches the launcher intent, starts and binds XUPT_Service when the app asks for it, opens
 * the screens that the app starts and runs the main looper.
 */
@RunWith(RobolectricTestRunner.class)
public class StartApp {

    public static void main(String[] args) {
        Result result = JUnitCore.runClasses(StartApp.class);
        result.getFailures().forEach(failure -> System.out.println(failure.getTrace()));
        System.exit(result.wasSuccessful() ? 0 : 1);
    }

    @Test
    public void start() throws Exception {
        Application app = Host.app();
        AcademicServer server;
        try (InputStream data = AcademicServer.class.getResourceAsStream("/jwglxt/students.json")) {
            server = new AcademicServer(new String(data.readAllBytes(), StandardCharsets.UTF_8));
        }
        String address = server.start(0);
        app.getSharedPreferences("settings", 0).edit().putString("server", address).commit();
        System.out.println("academic system stand-in: " + address);

        Intent launch = app.getPackageManager().getLaunchIntentForPackage(app.getPackageName());
        Activity screen = open(launch);
        XUPT_Service service = null;
        for (int idle = 0; idle < 20; idle++) {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
            Thread.sleep(20);
            Intent started = shadowOf(app).getNextStartedService();
            if (started != null) {
                if (service == null) {
                    service = Robolectric.buildService(XUPT_Service.class, started).create().get();
                    shadowOf(app).setComponentNameAndServiceForBindService(
                            new ComponentName(app, XUPT_Service.class), service.onBind(started));
                }
                service.onStartCommand(started, 0, 1);
                idle = 0;
            }
            Intent next = shadowOf(screen).getNextStartedActivity();
            if (next != null) {
                screen = open(next);
                idle = 0;
            }
        }
        System.out.println("screen reached: " + screen.getClass().getSimpleName());
        System.out.print(Host.texts(screen.getWindow().getDecorView()));
        server.stop();
    }

    private static Activity open(Intent intent) throws ClassNotFoundException {
        System.out.println("opens " + intent.getComponent().getShortClassName());
        return Robolectric.buildActivity(Class.forName(intent.getComponent().getClassName()).asSubclass(Activity.class), intent)
                .setup().get();
    }
}
