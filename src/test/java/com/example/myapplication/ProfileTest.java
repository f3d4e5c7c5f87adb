/*
 * Drives the client profile screen under Robolectric against the server the ApiClient endpoints
 * point at. Each test logs in as the demo client and opens PerfilActivity through openProfile. It
 * then acts on the screen or its dialogs and reads the outcome back twice: from the views, and
 * from the server's JSON through get or serverPet. The finders card, cardText, dialogText and
 * typeIn reach views by id inside a pet card or a dialog. The controller field keeps one
 * activity's lifecycle, so a test can stop the profile and later resume it. The tests expect the
 * demo client to start with three pets: Toby, Mishi and Rocky.
 */
package com.example.myapplication;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.net.Uri;
import android.util.Base64;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListView;
import android.widget.Spinner;
import android.widget.TextView;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.net.URL;
import java.util.concurrent.TimeUnit;

public class ProfileTest extends ApiTestBase {

    /**
     * Set on every openProfile call, so addingAPetFromTheProfileListsItOnReturn can pause, stop,
     * restart and resume the very profile instance it opened.
     */
    private ActivityController<PerfilActivity> controller;

    /** Logs in as the demo client and opens the profile once its data and pets are shown. */
    private PerfilActivity openProfile() throws Exception {
        // The login must come first: after logout the same profile request reports no active
        // session, as loggingOutOpensLoginAndEndsTheSession shows.
        login(DEMO_EMAIL, DEMO_PASSWORD);
        controller = Robolectric.buildActivity(PerfilActivity.class).setup();
        PerfilActivity activity = controller.get();
        // The user data and the pet cards fill in asynchronously and may appear at different
        // times, so the wait needs both a non-empty email and exactly three cards.
        waitUntil("the profile", () -> !text(activity, R.id.tv_email_usuario).isEmpty() && petCards(activity).getChildCount() == 3);
        return activity;
    }

    /**
     * Each direct child of container_mascotas is one pet's card.
     */
    private static ViewGroup petCards(Activity activity) {
        return activity.findViewById(R.id.container_mascotas);
    }

    /**
     * Matches the exact text of a card's name view and skips children without that view. Returns
     * null when nothing matches, which lets tests both wait for a card to appear and assert that
     * it is gone.
     */
    private static View card(Activity activity, String nombre) {
        ViewGroup cards = petCards(activity);
        for (int i = 0; i < cards.getChildCount(); i++) {
            TextView tv = cards.getChildAt(i).findViewById(R.id.tv_nombre_mascota);
            if (tv != null && nombre.equals(tv.getText().toString())) {
                return cards.getChildAt(i);
            }
        }
        return null;
    }

    /**
     * Casts without a null check, so an id missing from the card fails with an exception instead
     * of a mismatch.
     */
    private static String cardText(View card, int id) {
        return ((TextView) card.findViewById(id)).getText().toString();
    }

    private static String dialogText(Dialog dialog, int id) {
        return ((TextView) dialog.findViewById(id)).getText().toString();
    }

    /**
     * Writes straight into the dialog's field; the dialog reads it only when btn_guardar or its
     * own action button is clicked.
     */
    private static void typeIn(Dialog dialog, int id, String value) {
        ((TextView) dialog.findViewById(id)).setText(value);
    }

    /** The client's pet with that name, read back through mascotas.php, or null. */
    private static JSONObject serverPet(String nombre) throws Exception {
        // Queries the server on every call, so it reflects what was saved rather than what the
        // screen shows. Matching needs the exact name, so a renamed pet is found only under its
        // new name.
        JSONArray mascotas = get(ApiClient.ENDPOINT_MASCOTAS).getJSONArray("mascotas");
        for (int i = 0; i < mascotas.length(); i++) {
            if (nombre.equals(mascotas.getJSONObject(i).getString("nombre"))) {
                return mascotas.getJSONObject(i);
            }
        }
        return null;
    }

    @Test
    public void showsTheClientsDataAndPets() throws Exception {
        PerfilActivity activity = openProfile();
        // The header shows first name and surname joined by a space, which
        // editingMyDataSavesAndReloadsIt relies on after changing only the first name.
        assertEquals("María Pérez", text(activity, R.id.tv_nombre_usuario));
        assertEquals(DEMO_EMAIL, text(activity, R.id.tv_email_usuario));
        assertEquals("30111222", text(activity, R.id.tv_dni_usuario));
        assertEquals("11 5555-0101", text(activity, R.id.tv_telefono_usuario));
        assertEquals("Av. Rivadavia 5000, CABA", text(activity, R.id.tv_direccion_usuario));

        View toby = card(activity, "Toby");
        assertEquals("Perro", cardText(toby, R.id.tv_especie_mascota));
        assertEquals("Labrador", cardText(toby, R.id.tv_raza_mascota));
        assertEquals("Macho", cardText(toby, R.id.tv_sexo_mascota));
        // Weight gets a " kg" suffix and the birth date keeps the server's year-month-day form.
        assertEquals("28.5 kg", cardText(toby, R.id.tv_peso_mascota));
        assertEquals("2019-04-10", cardText(toby, R.id.tv_fecha_nacimiento_mascota));
        assertTrue(card(activity, "Mishi") != null && card(activity, "Rocky") != null);

        // The recipes screen receives the pet id as a String extra, but the hospitalisation screen
        // receives it as an int. Each assertion uses the getter of the matching type; the other
        // getter would give null or the default 0.
        clickIn(toby, R.id.btn_recetas_mascota);
        Intent recetas = nextStarted(activity);
        assertEquals(PerfilRecetasActivity.class.getName(), recetas.getComponent().getClassName());
        assertEquals("1", recetas.getStringExtra("mascota_id"));
        assertEquals("Toby", recetas.getStringExtra("mascota_nombre"));
        clickIn(toby, R.id.btn_ver_internaciones);
        assertEquals(1, nextStarted(activity).getIntExtra("mascota_id", 0));
    }

    @Test
    public void editingMyDataSavesAndReloadsIt() throws Exception {
        PerfilActivity activity = openProfile();
        // The dialog is prefilled from the loaded profile, and its name field holds only the first
        // name, not the combined header text.
        click(activity, R.id.btn_editar_perfil);
        Dialog dialog = ShadowDialog.getLatestDialog();
        assertEquals("María", dialogText(dialog, R.id.et_nombre_perfil));
        typeIn(dialog, R.id.et_nombre_perfil, "Mariana");
        typeIn(dialog, R.id.et_telefono_perfil, "11 4444-9999");
        dialog.findViewById(R.id.btn_guardar).performClick();

        // The header change is the signal that both the save and the reload have finished, so the
        // toast and the closed dialog are checked only after it.
        waitUntil("the new data", () -> text(activity, R.id.tv_nombre_usuario).equals("Mariana Pérez"));
        assertEquals("✅ Perfil actualizado", ShadowToast.getTextOfLatestToast());
        assertFalse(dialog.isShowing());
        assertEquals("11 4444-9999", text(activity, R.id.tv_telefono_usuario));
        // The server copy shows both edited fields and keeps the untouched DNI, 30111222.
        JSONObject cliente = get(ApiClient.ENDPOINT_PERFIL_DATOS).getJSONObject("cliente");
        assertEquals("Mariana", cliente.getString("nombre"));
        assertEquals("11 4444-9999", cliente.getString("telefono"));
        assertEquals("30111222", cliente.getString("dni"));
    }

    @Test
    public void invalidOrRefusedProfileEditsChangeNothing() throws Exception {
        PerfilActivity activity = openProfile();
        click(activity, R.id.btn_editar_perfil);
        Dialog dialog = ShadowDialog.getLatestDialog();

        // A surname of a single space is rejected on the device, so the toast is there at once
        // with no wait; the check treats blank text as empty.
        typeIn(dialog, R.id.et_apellido_perfil, " ");
        dialog.findViewById(R.id.btn_guardar).performClick();
        assertEquals("❌ Nombre, apellido y email son obligatorios", ShadowToast.getTextOfLatestToast());

        typeIn(dialog, R.id.et_apellido_perfil, "Pérez");
        // This address belongs to another client, so this time the request reaches the server. The
        // wait watches for the save button to be enabled again, which marks the server's answer.
        typeIn(dialog, R.id.et_email_perfil, "jorge.medina@correo.test");
        dialog.findViewById(R.id.btn_guardar).performClick();
        waitUntil("the server's answer", () -> dialog.findViewById(R.id.btn_guardar).isEnabled());
        assertEquals("❌ El email ya está registrado por otro cliente", ShadowToast.getTextOfLatestToast());
        // After either refusal the dialog stays open so the user can correct the input.
        assertTrue(dialog.isShowing());

        // Neither attempt touched the stored record: the email and the surname are still the
        // originals.
        JSONObject cliente = get(ApiClient.ENDPOINT_PERFIL_DATOS).getJSONObject("cliente");
        assertEquals(DEMO_EMAIL, cliente.getString("email"));
        assertEquals("Pérez", cliente.getString("apellido"));
    }

    @Test
    public void changingThePasswordShowsTheServersErrorThenChangesIt() throws Exception {
        PerfilActivity activity = openProfile();
        click(activity, R.id.btn_cambiar_contrasena);
        Dialog dialog = ShadowDialog.getLatestDialog();
        // The new password and its confirmation match, so only the server can reject this attempt.
        // Its message appears inside the dialog in tv_error_contrasena, not as a toast.
        typeIn(dialog, R.id.et_contrasena_actual, "equivocada");
        typeIn(dialog, R.id.et_nueva_contrasena, "nueva123");
        typeIn(dialog, R.id.et_confirmar_contrasena, "nueva123");
        View cambiar = dialog.findViewById(R.id.btn_cambiar_contrasena);
        cambiar.performClick();
        // The wait also requires the button to be enabled again, so the second click below is not
        // made while the first request is still running.
        waitUntil("the server's error", () -> dialog.findViewById(R.id.tv_error_contrasena).getVisibility() == View.VISIBLE && cambiar.isEnabled());
        assertEquals("La contraseña actual es incorrecta", dialogText(dialog, R.id.tv_error_contrasena));

        // Only the current password is corrected; both new-password fields still hold nueva123
        // from the first attempt.
        typeIn(dialog, R.id.et_contrasena_actual, DEMO_PASSWORD);
        cambiar.performClick();
        waitUntil("the success message", () -> dialog.findViewById(R.id.tv_exito_contrasena).getVisibility() == View.VISIBLE);
        assertEquals("Contraseña cambiada exitosamente", dialogText(dialog, R.id.tv_exito_contrasena));
        // Once the success text is shown, the dialog closes itself after a delay; idling the main
        // looper for two seconds runs that delayed dismissal.
        ShadowLooper.idleMainLooper(2, TimeUnit.SECONDS);
        assertFalse(dialog.isShowing());

        // Clearing the shared cookie store drops the current session, so both logins below start
        // fresh. The old password must now fail and the new one succeed.
        ConexionHTTP.HttpClient.getCookieManager().getCookieStore().removeAll();
        String viejo = new JSONObject().put("email", DEMO_EMAIL).put("contrasena", DEMO_PASSWORD).toString();
        String nuevo = new JSONObject().put("email", DEMO_EMAIL).put("contrasena", "nueva123").toString();
        assertFalse(new JSONObject(new ConexionHTTP.HttpClient().post(ApiClient.ENDPOINT_LOGIN, viejo).getBody()).getBoolean("exito"));
        assertTrue(new JSONObject(new ConexionHTTP.HttpClient().post(ApiClient.ENDPOINT_LOGIN, nuevo).getBody()).getBoolean("exito"));
    }

    @Test
    public void addingAPetFromTheProfileListsItOnReturn() throws Exception {
        PerfilActivity perfil = openProfile();
        click(perfil, R.id.btn_agregar_mascota);
        Intent next = nextStarted(perfil);
        assertEquals(RegisterMascotaActivity.class.getName(), next.getComponent().getClassName());
        // Pausing and stopping the profile stands in for leaving it for the pet form; restart and
        // resume later make it show the new pet.
        controller.pause().stop();

        RegisterMascotaActivity activity = Robolectric.buildActivity(RegisterMascotaActivity.class, next).setup().get();
        // Every field except the name is filled, so the only failure is the missing name. The pet
        // count still being 3 on the server shows that nothing was sent.
        type(activity, R.id.etFechaNacimiento, "05/03/2020");
        type(activity, R.id.etRaza, "Mestizo");
        type(activity, R.id.etEspecie, "Gato");
        type(activity, R.id.etPeso, "3.5");
        click(activity, R.id.btnRegistrarMascota);
        assertEquals("❌ El nombre es obligatorio", ShadowToast.getTextOfLatestToast());
        assertFalse(activity.isFinishing());
        assertEquals(3, get(ApiClient.ENDPOINT_MASCOTAS).getJSONArray("mascotas").length());

        // Index 1 of the sex spinner is Hembra, as the new pet's card shows below.
        type(activity, R.id.etNombreMascota, "Luna");
        ((Spinner) activity.findViewById(R.id.spinnerSexo)).setSelection(1);
        click(activity, R.id.btnRegistrarMascota);
        // The form finishes itself once the registration succeeds, so isFinishing marks the end of
        // the request.
        waitUntil("the registration", activity::isFinishing);
        assertTrue(ShadowToast.getTextOfLatestToast().contains("Mascota registrada exitosamente"));

        controller.restart().resume();
        waitUntil("the new pet on the profile", () -> card(perfil, "Luna") != null);
        View luna = card(perfil, "Luna");
        assertEquals("Gato", cardText(luna, R.id.tv_especie_mascota));
        assertEquals("Hembra", cardText(luna, R.id.tv_sexo_mascota));
        assertEquals("3.5 kg", cardText(luna, R.id.tv_peso_mascota));
        // The date typed as 05/03/2020, in day/month/year order, reaches the server as 2020-03-05.
        assertEquals("2020-03-05", serverPet("Luna").getString("fecha_nacimiento"));
    }

    @Test
    public void editingAPetSavesItAndUpdatesItsCard() throws Exception {
        PerfilActivity activity = openProfile();
        clickIn(card(activity, "Toby"), R.id.btn_editar_mascota);
        Dialog dialog = ShadowDialog.getLatestDialog();
        // The dialog opens prefilled with the pet's data, and the species spinner is set to the
        // pet's species.
        assertEquals("Toby", dialogText(dialog, R.id.et_nombre_mascota));
        assertEquals("Perro", ((Spinner) dialog.findViewById(R.id.spinner_especie_mascota)).getSelectedItem());
        typeIn(dialog, R.id.et_nombre_mascota, "Toby II");
        typeIn(dialog, R.id.et_raza_mascota, "Golden");
        typeIn(dialog, R.id.et_peso_mascota, "30");
        // The date is typed with dashes in day-month-year order and is stored as 2021-03-17.
        typeIn(dialog, R.id.et_fecha_nacimiento_mascota, "17-03-2021");
        dialog.findViewById(R.id.btn_guardar).performClick();

        waitUntil("the edited card", () -> card(activity, "Toby II") != null);
        assertEquals("✅ Mascota actualizada", ShadowToast.getTextOfLatestToast());
        assertFalse(dialog.isShowing());
        assertEquals("Golden", cardText(card(activity, "Toby II"), R.id.tv_raza_mascota));
        // The rename keeps record id 1. Sex and observations, which the test never touched,
        // survive the save unchanged.
        JSONObject toby = serverPet("Toby II");
        assertEquals(1, toby.getInt("id"));
        // Weight typed as 30, without decimals, comes back as 30.0.
        assertEquals(30.0, toby.getDouble("peso"), 0.001);
        assertEquals("2021-03-17", toby.getString("fecha_nacimiento"));
        assertEquals("Macho", toby.getString("sexo"));
        assertEquals("Alérgico al pollo", toby.getString("observaciones"));
    }

    @Test
    public void deletingAPetAsksFirstThenRemovesIt() throws Exception {
        PerfilActivity activity = openProfile();
        clickIn(card(activity, "Mishi"), R.id.btn_eliminar_mascota);
        AlertDialog confirm = ShadowAlertDialog.getLatestAlertDialog();
        // The confirmation names the pet; nothing is deleted until the positive button is pressed.
        assertEquals("¿Seguro que querés eliminar a Mishi?", shadowOf(confirm).getMessage().toString());
        confirm.getButton(DialogInterface.BUTTON_POSITIVE).performClick();

        // The card count falling from 3 to 2 marks the reload after the deletion.
        waitUntil("the list without Mishi", () -> petCards(activity).getChildCount() == 2);
        assertEquals("✅ Mascota Mishi eliminada correctamente", ShadowToast.getTextOfLatestToast());
        assertNull(card(activity, "Mishi"));
        assertNull(serverPet("Mishi"));
        assertEquals(2, get(ApiClient.ENDPOINT_MASCOTAS).getJSONArray("mascotas").length());
    }

    @Test
    public void changingAPetsPhotoUploadsThePickedImage() throws Exception {
        PerfilActivity activity = openProfile();
        ResolveInfo gallery = new ResolveInfo();
        gallery.activityInfo = new ActivityInfo();
        gallery.activityInfo.packageName = "com.android.gallery";
        gallery.activityInfo.name = "com.android.gallery.Pick";
        shadowOf(activity.getPackageManager()).addResolveInfoForIntent(new Intent(Intent.ACTION_PICK).setType("image/*"), gallery);

        clickIn(card(activity, "Rocky"), R.id.btn_editar_mascota);
        Dialog editar = ShadowDialog.getLatestDialog();
        clickIn(editar.getWindow().getDecorView(), R.id.btn_cambiar_foto_mascota);
        // The first time, the app asks for the photos permission; granted, it offers the sources.
        ShadowActivity.PermissionsRequest pedido = shadowOf(activity).getLastRequestedPermission();
        // Only READ_MEDIA_IMAGES is requested. Robolectric shows no permission prompt, so the test
        // grants it on the shadow application and calls onRequestPermissionsResult itself, as the
        // system would.
        assertArrayEquals(new String[] {Manifest.permission.READ_MEDIA_IMAGES}, pedido.requestedPermissions);
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.READ_MEDIA_IMAGES);
        activity.onRequestPermissionsResult(pedido.requestCode, pedido.requestedPermissions, new int[] {PackageManager.PERMISSION_GRANTED});
        // After the grant, the app lists the photo sources in a dialog with Galería first.
        // Choosing it and idling the looper starts the picker for a result.
        ListView opciones = ((androidx.appcompat.app.AlertDialog) ShadowDialog.getLatestDialog()).getListView();
        assertEquals("Galería", opciones.getAdapter().getItem(0));
        opciones.performItemClick(null, 0, 0);
        ShadowLooper.idleMainLooper();

        ShadowActivity.IntentForResult picker = shadowOf(activity).getNextStartedActivityForResult();
        assertEquals(Intent.ACTION_PICK, picker.intent.getAction());
        // These bytes are written to a cache file, and later compared byte for byte with what the
        // server serves back.
        byte[] png = Base64.decode("iVBORw0KGgoAAAANSUhEUgAAAAEAAAABCAYAAAAfFcSJAAAADUlEQVR42mP8z8DwHwAFBQIAX8jx0gAAAABJRU5ErkJggg==", Base64.DEFAULT);
        File file = new File(activity.getCacheDir(), "rocky.png");
        try (FileOutputStream out = new FileOutputStream(file)) {
            out.write(png);
        }
        // Delivering RESULT_OK with the file's URI to the same picker request makes the app read
        // that image and upload it.
        shadowOf(activity).receiveResult(picker.intent, Activity.RESULT_OK, new Intent().setData(Uri.fromFile(file)));

        waitUntil("the upload", () -> "✅ Foto actualizada".equals(ShadowToast.getTextOfLatestToast()));
        // The stored URL must sit under ApiClient.BASE_URL plus imagenes/, and downloading it must
        // return exactly the bytes that were written.
        String url = serverPet("Rocky").getString("url_foto");
        assertTrue(url, url.startsWith(ApiClient.BASE_URL + "imagenes/"));
        try (InputStream in = new URL(url).openStream()) {
            assertArrayEquals(png, in.readAllBytes());
        }
    }

    @Test
    public void loggingOutOpensLoginAndEndsTheSession() throws Exception {
        PerfilActivity activity = openProfile();
        click(activity, R.id.btnCerrarSesion);
        // A one-element array lets the lambda keep the intent it found, since a lambda cannot
        // assign a local variable.
        Intent[] next = new Intent[1];
        // Polls until a started intent shows up, because the login screen opens only once logging
        // out has gone through.
        waitUntil("the login screen", () -> (next[0] = nextStarted(activity)) != null);
        assertEquals(LoginActivity.class.getName(), next[0].getComponent().getClassName());
        assertTrue(activity.isFinishing());

        // The server itself now reports no active session, so the logout ended the session and not
        // just the screen.
        JSONObject perfil = get(ApiClient.ENDPOINT_PERFIL_DATOS);
        assertFalse(perfil.getBoolean("ok"));
        assertEquals("No hay una sesión activa. Inicie sesión nuevamente.", perfil.getString("error"));
    }
}
