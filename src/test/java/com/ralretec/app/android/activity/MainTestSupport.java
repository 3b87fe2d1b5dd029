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

import org.junit.After;
import org.junit.Before;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;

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
        BluetoothLeService service = Robolectric.setupService(BluetoothLeService.class);
        shadowOf(RuntimeEnvironment.getApplication()).setComponentNameAndServiceForBindService(
                new ComponentName(RuntimeEnvironment.getApplication(), BluetoothLeService.class), service.onBind(null));
    }

    @After
    public void stopServer() {
        server.stop();
    }

    /** Idles the main looper until the condition holds (OkHttp answers on its own threads). */
    protected static void waitFor(BooleanSupplier condition) {
        for (int i = 0; i < 200 && !condition.getAsBoolean(); i++) {
            shadowOf(Looper.getMainLooper()).idle();
            try {
                Thread.sleep(25);
            } catch (InterruptedException e) {
                throw new RuntimeException(e);
            }
        }
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** The next activity of the given class that the activity starts, skipping others. */
    protected static Intent started(Activity activity, Class<?> cls) {
        Intent[] found = new Intent[1];
        waitFor(() -> {
            Intent intent;
            while (found[0] == null && (intent = shadowOf(activity).getNextStartedActivity()) != null) {
                if (intent.getComponent() != null && intent.getComponent().getClassName().equals(cls.getName())) {
                    found[0] = intent;
                }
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
