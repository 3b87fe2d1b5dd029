/*
 * Start-command host (stands in for a device): the Robolectric-driven part of StartApp. Robolectric
 * boots the manifest's application; the launcher activity starts with the server stand-in running
 * and the seeded lock (serial 1A2B3C4D, PIN 1234) powered nearby, each app activity it starts is
 * followed, then the last screen's texts are printed and it is drawn into target/screen.png. Not a
 * test: StartApp runs it.
 */
package com.ralretec.stub.host;

import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Rect;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.TextView;

import com.ralretec.app.android.bluetooth.BluetoothLeService;
import com.ralretec.stub.lock.RalretecLock;
import com.ralretec.stub.server.StubServer;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.io.FileOutputStream;
import java.time.Duration;

@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "w360dp-h640dp-xhdpi")
public class StartScreen {

    static final String EMAIL = "ralretec.host.email";
    static final String PASSWORD = "ralretec.host.password";

    @Test
    public void show() throws Exception {
        StubServer server = StubServer.start();
        // The intro video: the media player plays any source as a one-second clip.
        ShadowMediaPlayer.setMediaInfoProvider(source -> new ShadowMediaPlayer.MediaInfo());
        try {
            Context context = RuntimeEnvironment.getApplication();
            // The user has granted what the app asks for; bindService reaches the app's own BLE service, as on a device.
            shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(
                    Manifest.permission.ACCESS_FINE_LOCATION, Manifest.permission.WRITE_EXTERNAL_STORAGE);
            shadowOf(context.getPackageManager()).setSystemFeature(PackageManager.FEATURE_BLUETOOTH_LE, true);
            BluetoothLeService service = Robolectric.setupService(BluetoothLeService.class);
            shadowOf(RuntimeEnvironment.getApplication()).setComponentNameAndServiceForBindService(
                    new ComponentName(context, BluetoothLeService.class), service.onBind(null));
            new RalretecLock("1A2B3C4D", false, "1234").powerOn();
            System.out.println("Application: " + context.getClass().getName() + ", server " + server.baseUrl());
            Intent launch = context.getPackageManager().getLaunchIntentForPackage(context.getPackageName());
            Activity activity = start(launch);
            String email = System.getProperty(EMAIL);
            if (email != null) {
                View root = activity.getWindow().getDecorView();
                ((EditText) root.findViewById(id(context, "emailEditText"))).setText(email);
                ((EditText) root.findViewById(id(context, "passwordEditText"))).setText(System.getProperty(PASSWORD));
                root.findViewById(id(context, "loginButton")).performClick();
            }
            // Follows the app's own activities as each screen starts the next (sign-in, stored auth).
            for (Activity next = activity; next != null; ) {
                activity = next;
                next = null;
                // Each pass runs settle, about 50 ms of real time and 50 ms of looper time, so 100
                // passes give a screen roughly five seconds of looper time to start another before
                // it counts as the last one.
                for (int i = 0; i < 100 && next == null; i++) {
                    settle();
                    Intent intent = shadowOf(activity).getNextStartedActivity();
                    if (intent != null && intent.getComponent() != null
                            && intent.getComponent().getPackageName().equals(context.getPackageName())) {
                        next = start(intent);
                    }
                }
            }
            print(activity);
            screenshot(activity, new File("target/screen.png"));
        } finally {
            server.stop();
        }
    }

    static int id(Context context, String name) {
        return context.getResources().getIdentifier(name, "id", context.getPackageName());
    }

    static Activity start(Intent intent) throws Exception {
        @SuppressWarnings("unchecked")
        Class<? extends Activity> cls = (Class<? extends Activity>) Class.forName(intent.getComponent().getClassName());
        System.out.println("Started: " + cls.getName());
        Activity activity = Robolectric.buildActivity(cls, intent).setup().get();
        settle();
        return activity;
    }

    /** Lets OkHttp callbacks arrive and the main looper's clock run on (the lock's answers too). */
    static void settle() throws InterruptedException {
        Thread.sleep(50);
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(50));
    }

    static void print(Activity activity) {
        System.out.println("Screen: " + activity.getClass().getName());
        walk(activity.getWindow().getDecorView(), "  ");
        if (ShadowAlertDialog.getLatestAlertDialog() != null && ShadowAlertDialog.getLatestAlertDialog().isShowing()) {
            System.out.println("Dialog: " + shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage());
        }
        if (ShadowToast.getTextOfLatestToast() != null) {
            System.out.println("Toast: " + ShadowToast.getTextOfLatestToast());
        }
    }

    static void walk(View view, String indent) {
        if (!view.isShown() || !view.getGlobalVisibleRect(new Rect())) return;
        if (view instanceof TextView) {
            TextView textView = (TextView) view;
            CharSequence text = textView.getText().length() > 0 ? textView.getText() : textView.getHint();
            if (text != null && text.length() > 0) {
                System.out.println(indent + view.getClass().getSimpleName() + ": " + text);
            }
        }
        if (view instanceof ViewGroup) {
            ViewGroup group = (ViewGroup) view;
            for (int i = 0; i < group.getChildCount(); i++) {
                walk(group.getChildAt(i), indent);
            }
        }
    }

    static void screenshot(Activity activity, File file) throws Exception {
        View root = activity.getWindow().getDecorView();
        if (root.getWidth() == 0) {
            int w = activity.getResources().getDisplayMetrics().widthPixels;
            int h = activity.getResources().getDisplayMetrics().heightPixels;
            root.measure(View.MeasureSpec.makeMeasureSpec(w, View.MeasureSpec.EXACTLY),
                    View.MeasureSpec.makeMeasureSpec(h, View.MeasureSpec.EXACTLY));
            root.layout(0, 0, w, h);
        }
        Bitmap bitmap = Bitmap.createBitmap(root.getWidth(), root.getHeight(), Bitmap.Config.ARGB_8888);
        root.draw(new Canvas(bitmap));
        file.getParentFile().mkdirs();
        try (FileOutputStream out = new FileOutputStream(file)) {
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        System.out.println("Screenshot: " + file.getAbsolutePath());
    }
}
