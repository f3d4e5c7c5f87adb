/*
 * Checks under Robolectric that the package's launcher intent opens MainActivity, and that its
 * three buttons start the login screen, the registration screen and a dial intent for a fixed
 * number. getNextStartedActivity hands back the oldest started intent not yet read, so each
 * assertion reads the intent from the click just before it.
 */
package com.example.myapplication;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.net.Uri;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class MainActivityTest {

    @Test
    public void launcherOpensLoginRegisterAndDialer() {
        // The launch intent comes from the package manager, so this also checks that the manifest
        // marks MainActivity as the launcher entry.
        Intent launch = RuntimeEnvironment.getApplication().getPackageManager()
            .getLaunchIntentForPackage("com.example.myapplication");
        assertEquals(MainActivity.class.getName(), launch.getComponent().getClassName());
        MainActivity activity = Robolectric.buildActivity(MainActivity.class, launch).setup().get();

        activity.findViewById(R.id.btnIniciarSesion).performClick();
        assertEquals(LoginActivity.class.getName(),
            shadowOf(activity).getNextStartedActivity().getComponent().getClassName());

        activity.findViewById(R.id.btnRegistrarse).performClick();
        assertEquals(RegisterActivity.class.getName(),
            shadowOf(activity).getNextStartedActivity().getComponent().getClassName());

        activity.findViewById(R.id.btnEmergencia).performClick();
        Intent dial = shadowOf(activity).getNextStartedActivity();
        assertEquals(Intent.ACTION_DIAL, dial.getAction());
        assertEquals(Uri.parse("tel:+541100000000"), dial.getData());
    }
}
