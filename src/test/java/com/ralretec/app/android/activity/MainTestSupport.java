package com.ralretec.app.android.activity;

import static org.junit.Assert.assertNotNull;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.os.Looper;
import android.widget.EditText;

import com.ralretec.app.android.R;
import com.ralretec.app.android.bluetooth.BluetoothLeService;
import com.ralretec.app.android.domain.Ralretec;
import com.ralretec.app.android.domain.User;
import com.ralretec.app.android.domain.UserDevice;
import com.ralretec.stub.server.StubServer;
import com.squareup.picasso.PicassoProvider;

import org.junit.After;
import org.junit.Before;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowMediaPlayer;

import java.time.Duration;
import java.util.concurrent.locks.LockSupport;
import java.util.function.BooleanSupplier;

/** Server stand-in per test, fresh singletons, the BLE service bound, and waits for OkHttp. */
public abstract class MainTestSupport {

    protected StubServer server;

    protected static Context app() {
        return RuntimeEnvironment.getApplication();
    }

    @Before
    public void startServer() {
        server = StubServer.start();
        User.setInstance(null);
        UserDevice.setInstance(null);
        Ralretec.setInstance(null);
        // The intro video keeps looping behind later screens: long enough not to end meanwhile.
        ShadowMediaPlayer.setMediaInfoProvider(source -> new ShadowMediaPlayer.MediaInfo(600_000, 0));
        Robolectric.setupContentProvider(PicassoProvider.class);
        BluetoothLeService service = Robolectric.setupService(BluetoothLeService.class);
        shadowOf(RuntimeEnvironment.getApplication()).setComponentNameAndServiceForBindService(
                new ComponentName(app(), BluetoothLeService.class), service.onBind(null));
    }

    @After
    public void stopServer() {
        server.stop();
    }

    /** Runs the main looper and clock until the condition holds (OkHttp answers on its own threads). */
    protected static void waitFor(BooleanSupplier condition) {
        for (int i = 0; i < 200 && !condition.getAsBoolean(); i++) {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(25));
            LockSupport.parkNanos(25_000_000);
        }
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** The next activity of the given class that the activity starts, skipping others. */
    protected static Intent started(Activity activity, Class<?> cls) {
        Intent[] found = new Intent[1];
        waitFor(() -> {
            for (Intent i; found[0] == null && (i = shadowOf(activity).getNextStartedActivity()) != null; ) {
                if (i.getComponent() != null && i.getComponent().getClassName().equals(cls.getName())) found[0] = i;
            }
            return found[0] != null;
        });
        return found[0];
    }

    protected static IntroActivity_ enterCredentials(String email, String password) {
        IntroActivity_ intro = Robolectric.buildActivity(IntroActivity_.class).setup().get();
        ((EditText) intro.findViewById(R.id.emailEditText)).setText(email);
        ((EditText) intro.findViewById(R.id.passwordEditText)).setText(password);
        intro.findViewById(R.id.loginButton).performClick();
        return intro;
    }

    /** Signs in from the intro and opens the main screen it starts. */
    protected static MainActivity_ signIn(String email, String password) {
        Intent intent = started(enterCredentials(email, password), MainActivity_.class);
        assertNotNull(intent);
        return Robolectric.buildActivity(MainActivity_.class, intent).setup().get();
    }
}
