/*
 * Tests the registration and login screens end to end against the local stub server, driving real
 * activities under Robolectric. fillRegister builds a RegisterActivity with a complete form in
 * which only the email, password and confirmation vary, so each test controls just the inputs it
 * checks. The tests then click and use waitUntil to poll for the next started intent or a toast,
 * because the HTTP answers arrive on background requests. loginWorks checks the server's side
 * apart from the UI by logging in through the app's HTTP client, which shares its cookie store
 * with the app.
 */
package com.example.myapplication;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.content.Intent;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowToast;

public class AccountTest extends ApiTestBase {

    /**
     * The six fixed fields all get non-blank values, so a refusal can only come from the email,
     * password or confirmation passed in.
     */
    private RegisterActivity fillRegister(String email, String password, String confirm) {
        RegisterActivity activity = Robolectric.buildActivity(RegisterActivity.class).setup().get();
        type(activity, R.id.etNombre, "Ana");
        type(activity, R.id.etApellido, "Gómez");
        type(activity, R.id.etDNI, "40111222");
        type(activity, R.id.etEmail, email);
        type(activity, R.id.etPassword, password);
        type(activity, R.id.etConfirmPassword, confirm);
        type(activity, R.id.etTelefono, "1144556677");
        type(activity, R.id.etDireccion, "Calle 1 234");
        return activity;
    }

    /**
     * Gives false instead of throwing when the login is refused, because the profile body then
     * does not contain the email, or is null. It goes through the app's static cookie manager, so
     * it replaces any session the app held.
     */
    private boolean loginWorks(String email, String password) throws Exception {
        login(email, password);
        String body = new ConexionHTTP.HttpClient().get(ApiClient.ENDPOINT_PERFIL_DATOS).getBody();
        return body != null && body.contains(email);
    }

    @Test
    public void createAccountLogsInAndOpensProfile() throws Exception {
        RegisterActivity activity = fillRegister("ana@correo.example", "secreta1", "secreta1");
        click(activity, R.id.btnRegistrar);

        // The one-element array lets the lambda keep the intent it found, since a lambda can't
        // assign a local. nextStarted removes the intent from the queue, so it has to be stored
        // when first seen.
        Intent[] next = new Intent[1];
        waitUntil("the profile screen", () -> (next[0] = nextStarted(activity)) != null);
        assertEquals(PerfilActivity.class.getName(), next[0].getComponent().getClassName());
        // The server answers 201 Created; its message is read from that answer's body.
        assertTrue(ShadowToast.showedToast("✅ Registro exitoso. ¡Bienvenido/a, Ana!"));
        // This read uses the cookie left by the app's automatic login, so it proves a session now
        // exists for the new account.
        String perfil = new ConexionHTTP.HttpClient().get(ApiClient.ENDPOINT_PERFIL_DATOS).getBody();
        assertTrue(perfil, perfil.contains("ana@correo.example"));
    }

    @Test
    public void anAutomaticLoginThatFailsOpensTheLoginScreen() throws Exception {
        RegisterActivity activity = fillRegister("ana@correo.example", "secreta1", "secreta1");
        // Unlike click(), this doesn't idle the main looper, so the registration request is still
        // running when the email field changes.
        activity.findViewById(R.id.btnRegistrar).performClick();
        // Edited while the account is being created: the automatic login then uses this email.
        type(activity, R.id.etEmail, "otra@correo.example");

        Intent[] next = new Intent[1];
        waitUntil("the next screen", () -> (next[0] = nextStarted(activity)) != null);
        // The account still exists under the first email, as the loginWorks check below shows,
        // because only the automatic login read the edited field.
        assertEquals(LoginActivity.class.getName(), next[0].getComponent().getClassName());
        assertEquals("⚠️ Login automático falló: ERROR: Email o contraseña incorrectos", ShadowToast.getTextOfLatestToast());
        assertTrue(loginWorks("ana@correo.example", "secreta1"));
    }

    @Test
    public void registerChecksFieldsBeforeSending() throws Exception {
        RegisterActivity activity = fillRegister("ana@correo.example", "secreta1", "otra123");
        click(activity, R.id.btnRegistrar);
        assertEquals("❌ Las contraseñas no coinciden", ShadowToast.getTextOfLatestToast());

        type(activity, R.id.etConfirmPassword, "secreta1");
        // A DNI of a single space is refused as missing, so the required-field check treats
        // whitespace-only values as empty.
        type(activity, R.id.etDNI, " ");
        click(activity, R.id.btnRegistrar);
        assertEquals("❌ Todos los campos son obligatorios", ShadowToast.getTextOfLatestToast());

        // Neither refused click started a screen, and no account with these details exists on the
        // server.
        assertNull(nextStarted(activity));
        assertFalse(loginWorks("ana@correo.example", "secreta1"));
    }

    @Test
    public void registeringATakenEmailShowsTheAppsMessage() {
        RegisterActivity activity = fillRegister(DEMO_EMAIL, "secreta1", "secreta1");
        click(activity, R.id.btnRegistrar);
        waitUntil("the server's answer", () -> ShadowToast.shownToastCount() > 0);
        // Only the start of the toast is checked, so any text the app adds after the message does
        // not break the test.
        assertTrue(ShadowToast.getTextOfLatestToast().startsWith("⚠️ El email o DNI ya están registrados."));
        assertNull(nextStarted(activity));
    }

    @Test
    public void loginOpensHomeAndWrongPasswordStays() {
        LoginActivity activity = Robolectric.buildActivity(LoginActivity.class).setup().get();
        type(activity, R.id.etEmailLogin, DEMO_EMAIL);
        type(activity, R.id.etPasswordLogin, "equivocada");
        click(activity, R.id.btnLogin);
        waitUntil("the server's answer", () -> ShadowToast.shownToastCount() > 0);
        assertEquals("Email o contraseña incorrectos", ShadowToast.getTextOfLatestToast());
        // A refused login keeps the activity open and starts nothing. This lets the same instance
        // retry below.
        assertFalse(activity.isFinishing());
        assertNull(nextStarted(activity));

        type(activity, R.id.etPasswordLogin, DEMO_PASSWORD);
        click(activity, R.id.btnLogin);
        Intent[] next = new Intent[1];
        waitUntil("the home screen", () -> (next[0] = nextStarted(activity)) != null);
        assertEquals(WelcomeActivity.class.getName(), next[0].getComponent().getClassName());
        // A successful login finishes the login screen after starting the home screen.
        assertTrue(activity.isFinishing());
    }
}
