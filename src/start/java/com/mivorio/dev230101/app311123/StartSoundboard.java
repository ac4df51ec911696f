/*
 * Runs the soundboard screen under Robolectric as a standalone launcher that makes no assertions.
 * It creates SoundboardService by hand and registers its binder for the screen's bind, opens
 * Audio35048, then delivers every service start the screen asked for. Afterwards it prints the
 * text of each laid-out row and renders the decor view into a PNG file. start and
 * runStartedServices share the map of running services, so each service class keeps one instance
 * across all the intents sent to it.
 */
package com.mivorio.dev230101.app311123;

import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.IntentService;
import android.app.Service;
import android.content.ComponentName;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.os.Looper;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import java.io.File;
import java.io.FileOutputStream;
import java.io.OutputStream;
import java.lang.reflect.Method;
import java.util.HashMap;
import java.util.Map;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.GraphicsMode;

/**
 * Starts the soundboard the way a user opens it, with Robolectric as its host:
 * {@code mvn test -Dtest=StartSoundboard}. It does only the host's part that Robolectric leaves
 * out (creating SoundboardService for the screen's bind, running the services the screen starts),
 * then prints the track list and draws the screen to target/soundboard.png.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class StartSoundboard {

    @Test
    public void start() throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        Intent bind = new Intent(app, SoundboardService.class);
        // The service is created before the activity, so the binding registered below is already
        // in place when the screen binds.
        SoundboardService service = Robolectric.buildService(SoundboardService.class, bind).create().get();
        // From here on, Robolectric answers a bindService for this component with this service's
        // binder.
        shadowOf(app).setComponentNameAndServiceForBindService(
                new ComponentName(app, SoundboardService.class), service.onBind(bind));

        Map<Class<?>, Service> running = new HashMap<>();
        // Putting the bound instance in the map makes intents started for SoundboardService reach
        // it instead of a second instance.
        running.put(SoundboardService.class, service);

        Audio35048 screen = Robolectric.buildActivity(Audio35048.class).setup().get();
        runStartedServices(app, running);

        RecyclerView list = screen.findViewById(R.id.recycler);
        // getChildCount counts only the rows that are laid out, so tracks scrolled off screen are
        // not printed.
        System.out.println("Soundboard: " + screen.getTitle() + ", " + list.getChildCount() + " tracks shown");
        for (int i = 0; i < list.getChildCount(); i++) {
            System.out.println("  " + (i + 1) + ". " + textOf(list.getChildAt(i)));
        }

        View decor = screen.getWindow().getDecorView();
        // The decor's size comes from the layout pass during setup; NATIVE graphics mode makes
        // draw produce real pixels.
        Bitmap bitmap = Bitmap.createBitmap(decor.getWidth(), decor.getHeight(), Bitmap.Config.ARGB_8888);
        decor.draw(new Canvas(bitmap));
        // The path is relative to the working directory, and the target folder must already exist
        // or FileOutputStream fails.
        File png = new File("target/soundboard.png").getAbsoluteFile();
        try (OutputStream out = new FileOutputStream(png)) {
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        System.out.println("Screen drawn to " + png);
    }

    /**
     * Delivers each intent the app started to its service, as Android would (one instance per
     * service class), until none is left.
     */
    private static void runStartedServices(Application app, Map<Class<?>, Service> running) throws Exception {
        // Idling first runs what the screen posted during startup, so its start requests are
        // queued before the loop reads them.
        shadowOf(Looper.getMainLooper()).idle();
        // A service may start further services while it handles an intent; the loop reads until
        // the queue is empty, so those are delivered too.
        for (Intent intent; (intent = shadowOf(app).getNextStartedService()) != null; ) {
            // Each started intent must name its component explicitly, since the class is looked up
            // from the component's class name.
            Class<? extends Service> type = Class.forName(intent.getComponent().getClassName()).asSubclass(Service.class);
            Service service = running.get(type);
            if (service == null) {
                service = Robolectric.buildService(type, intent).create().get();
                running.put(type, service);
            }
            // onHandleIntent is protected and normally runs on the IntentService's worker thread;
            // calling it through reflection runs it synchronously on the test thread.
            if (service instanceof IntentService) {
                Method handle = IntentService.class.getDeclaredMethod("onHandleIntent", Intent.class);
                handle.setAccessible(true);
                handle.invoke(service, intent);
            }
            else {
                // startId 1 is passed for every intent.
                service.onStartCommand(intent, 0, 1);
            }
            // Idling after each intent lets the broadcasts and callbacks it posted reach the
            // screen before the next intent is delivered.
            shadowOf(Looper.getMainLooper()).idle();
        }
    }

    /**
     * Collects a view's text depth-first: a TextView gives its own text, a ViewGroup joins its
     * descendants' non-empty texts with " | ", and any other view gives "".
     */
    private static String textOf(View view) {
        if (view instanceof TextView) {
            return ((TextView) view).getText().toString();
        }
        StringBuilder text = new StringBuilder();
        if (view instanceof ViewGroup) {
            ViewGroup group = (ViewGroup) view;
            for (int i = 0; i < group.getChildCount(); i++) {
                String part = textOf(group.getChildAt(i));
                if (!part.isEmpty()) {
                    text.append(text.length() > 0 ? " | " : "").append(part);
                }
            }
        }
        return text.toString();
    }
}
