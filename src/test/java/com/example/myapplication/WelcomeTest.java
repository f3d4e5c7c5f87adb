/*
 * Exercises the home screen as the demo client sees it: pending and completed appointment cards,
 * cancelling, rating or declining to rate, client reviews, the contact form, the call and booking
 * buttons, the bottom bar and logout. Cards are found by walking a container's children and
 * collecting every TextView text beneath them. A card's action is its first Button in depth-first
 * order. The attended appointments endpoint is read to check the server side as well as the
 * screen, and several tests open the home screen again to show a change survives a reload.
 */
package com.example.myapplication;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.TextView;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowToast;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.TimeUnit;

public class WelcomeTest extends ApiTestBase {

    /** The home screen as the demo client sees it after login, once its appointments are loaded. */
    private WelcomeActivity openHome() throws Exception {
        login(DEMO_EMAIL, DEMO_PASSWORD);
        WelcomeActivity activity = Robolectric.buildActivity(WelcomeActivity.class).setup().get();
        // Either list state counts as loaded: the pending container may stay empty and show its
        // empty message instead, while the completed list always has cards for the demo client.
        ViewGroup vigentes = container(activity, R.id.contenedor_turnos_vigentes);
        View sinVigentes = activity.findViewById(R.id.mensaje_sin_turnos_vigentes);
        waitUntil("the appointments", () -> container(activity, R.id.contenedor_turnos_completados).getChildCount() > 0
            && (vigentes.getChildCount() > 0 || sinVigentes.getVisibility() == View.VISIBLE));
        return activity;
    }

    private static ViewGroup container(WelcomeActivity activity, int id) {
        return activity.findViewById(id);
    }

    /** Every text shown inside a view, buttons included. */
    private static List<String> texts(View view) {
        List<String> out = new ArrayList<>();
        // TextView leaves contribute their text and are not descended into. Other non-group views
        // add nothing.
        if (view instanceof TextView) {
            out.add(((TextView) view).getText().toString());
        } else if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                out.addAll(texts(((ViewGroup) view).getChildAt(i)));
            }
        }
        return out;
    }

    /** The card of the container that shows this text, or null. */
    private static ViewGroup card(WelcomeActivity activity, int containerId, String text) {
        ViewGroup container = container(activity, containerId);
        for (int i = 0; i < container.getChildCount(); i++) {
            // The match uses List.contains, so the given text must equal one TextView's whole
            // text, not just a part of it.
            if (texts(container.getChildAt(i)).contains(text)) {
                return (ViewGroup) container.getChildAt(i);
            }
        }
        return null;
    }

    /** The completed-appointment card of that pet, or null. */
    private static ViewGroup completado(WelcomeActivity activity, String mascota) {
        return card(activity, R.id.contenedor_turnos_completados, "Mascota: " + mascota);
    }

    /**
     * Depth-first search in child order that returns the first Button found, or null when the view
     * holds none.
     */
    private static Button button(View view) {
        if (view instanceof Button) {
            return (Button) view;
        }
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                Button b = button(((ViewGroup) view).getChildAt(i));
                if (b != null) {
                    return b;
                }
            }
        }
        return null;
    }

    private static void clickIn(Dialog dialog, int id) {
        dialog.findViewById(id).performClick();
        // Idling runs the click's posted work, so the next dialog or toast exists before the test
        // looks it up.
        ShadowLooper.idleMainLooper();
    }

    /**
     * Finds an attended appointment by id in the served "turnos" array. It returns null once the
     * appointment no longer appears, as after the client declines to rate it.
     */
    private static JSONObject atendido(int id) throws Exception {
        JSONArray turnos = get(ApiClient.ENDPOINT_TURNOS_ATENDIDOS).getJSONArray("turnos");
        for (int i = 0; i < turnos.length(); i++) {
            if (turnos.getJSONObject(i).getInt("id") == id) {
                return turnos.getJSONObject(i);
            }
        }
        return null;
    }

    @Test
    public void pendingAppointmentIsShownAndCancelled() throws Exception {
        WelcomeActivity activity = openHome();
        // The match needs a TextView reading exactly "Mishi". On failure the message shows every
        // text of the pending container.
        ViewGroup turno = card(activity, R.id.contenedor_turnos_vigentes, "Mishi");
        assertNotNull(texts(container(activity, R.id.contenedor_turnos_vigentes)).toString(), turno);
        assertTrue(texts(turno).toString(), texts(turno).contains("Gato - Siamés"));

        button(turno).performClick();
        AlertDialog confirm = ShadowAlertDialog.getLatestAlertDialog();
        assertEquals("¿Estás seguro de que quieres cancelar el turno de Mishi?",
            shadowOf(confirm).getMessage().toString());
        confirm.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        waitForToast("✅ Turno cancelado exitosamente");

        // After the cancel, a second of idling lets the delayed reload run. It must then show the
        // empty message, and the server's pending list must be empty too.
        ShadowLooper.idleMainLooper(1, TimeUnit.SECONDS);
        View sinTurnos = activity.findViewById(R.id.mensaje_sin_turnos_vigentes);
        waitUntil("the reload", () -> sinTurnos.getVisibility() == View.VISIBLE);
        assertEquals(0, container(activity, R.id.contenedor_turnos_vigentes).getChildCount());
        assertEquals(0, get(ApiClient.ENDPOINT_TURNOS_PENDIENTES).getJSONArray("turnos").length());
    }

    @Test
    public void ratingACompletedAppointmentTurnsItsButtonToListo() throws Exception {
        WelcomeActivity activity = openHome();
        // Toby's visit is already rated and shows LISTO, while Rocky's still offers CALIFICA.
        assertEquals("LISTO", button(completado(activity, "Toby")).getText().toString());
        Button califica = button(completado(activity, "Rocky"));
        assertEquals("CALIFICA", califica.getText().toString());

        califica.performClick();
        Dialog confirm = ShadowDialog.getLatestDialog();
        assertEquals("Rocky", ((TextView) confirm.findViewById(R.id.tv_mascota_calificacion)).getText().toString());
        // Rating takes two dialogs: the confirmation naming the pet, then the star dialog, which
        // becomes the new latest dialog.
        clickIn(confirm, R.id.btn_si_calificar);
        Dialog rating = ShadowDialog.getLatestDialog();
        clickIn(rating, R.id.estrella_4);
        TextView comentario = rating.findViewById(R.id.et_comentarios_calificacion);
        comentario.setText("Muy claros con el tratamiento del oído.");
        clickIn(rating, R.id.btn_enviar_calificacion);
        waitForToast("¡Calificación enviada exitosamente!");
        assertEquals("LISTO", califica.getText().toString());
        assertFalse(califica.isEnabled());

        // A fresh home screen rebuilt from the server shows the same disabled LISTO button, and
        // attended appointment 3 is marked as rated.
        WelcomeActivity again = openHome();
        Button listo = button(completado(again, "Rocky"));
        assertEquals("LISTO", listo.getText().toString());
        assertFalse(listo.isEnabled());
        assertTrue(atendido(3).getBoolean("ya_calificado"));
    }

    @Test
    public void decliningToRateRemovesTheCardForGood() throws Exception {
        WelcomeActivity activity = openHome();
        button(completado(activity, "Mishi")).performClick();
        // Declining removes Mishi's card at once while Rocky's remains, and after a reload
        // appointment 2 is gone from the server list.
        clickIn(ShadowDialog.getLatestDialog(), R.id.btn_no_gracias);
        waitForToast("Gracias por tu respuesta");
        assertNull(completado(activity, "Mishi"));
        assertNotNull(completado(activity, "Rocky"));

        WelcomeActivity again = openHome();
        assertNull(completado(again, "Mishi"));
        assertNull(atendido(2));
    }

    @Test
    public void reviewsShowTheNewestSixWithANewRating() throws Exception {
        login(DEMO_EMAIL, DEMO_PASSWORD);
        // The rating for appointment 1 is posted over HTTP before the screen opens, so it appears
        // as the newest review.
        JSONObject calificacion = new JSONObject().put("id_turno", 1).put("rating", 4)
            .put("comentarios", "Atención rápida y cordial.");
        new ConexionHTTP.HttpClient().post(ApiClient.ENDPOINT_CALIFICACIONES, calificacion.toString());

        WelcomeActivity activity = openHome();
        ViewGroup reviews = container(activity, R.id.contenedor_algunos_clientes);
        waitUntil("the reviews", () -> reviews.getChildCount() > 0);
        assertEquals(View.GONE, activity.findViewById(R.id.mensaje_sin_algunos_clientes).getVisibility());
        // Exactly six reviews show, newest first. The new one gives the author's short name, the
        // comment and four stars for rating 4, and Jorge M.'s review is not among them.
        assertEquals(6, reviews.getChildCount());
        assertEquals(List.of("María P.", "Atención rápida y cordial.", "⭐⭐⭐⭐"),
            texts(reviews.getChildAt(0)));
        assertEquals("Lucía B.", texts(reviews.getChildAt(1)).get(0));
        assertFalse(texts(reviews).toString(), texts(reviews).contains("Jorge M."));
    }

    @Test
    public void contactMessageIsSentAndKept() throws Exception {
        WelcomeActivity activity = openHome();
        type(activity, R.id.etContactoComentario, "¿Atienden guardias los domingos?");
        click(activity, R.id.btnEnviarContacto);
        waitForToast("✅  Comentario de contacto enviado correctamente");
        // A sent message clears the field.
        assertEquals("", text(activity, R.id.etContactoComentario));

        // The server's contact messages come back as a JSON array whose last entry is the one just
        // sent, tagged "contacto" and linked to client 1.
        JSONArray mensajes = new JSONArray(server.mensajesDeContacto());
        JSONObject ultimo = mensajes.getJSONObject(mensajes.length() - 1);
        assertEquals("¿Atienden guardias los domingos?", ultimo.getString("mensaje"));
        assertEquals("contacto", ultimo.getString("tipo"));
        assertEquals(1, ultimo.getInt("id_cliente"));
    }

    @Test
    public void checksBeforeSendingSendNothing() throws Exception {
        WelcomeActivity activity = openHome();
        String antes = server.mensajesDeContacto();
        // "Hola" has 4 characters, under the 10-character minimum. A spaces-only message gets the
        // empty-message toast instead, and the server's messages stay exactly as before.
        type(activity, R.id.etContactoComentario, "Hola");
        click(activity, R.id.btnEnviarContacto);
        assertEquals("❌ El mensaje debe tener al menos 10 caracteres", ShadowToast.getTextOfLatestToast());
        type(activity, R.id.etContactoComentario, "   ");
        click(activity, R.id.btnEnviarContacto);
        assertEquals("❌ Por favor, escribe tu mensaje", ShadowToast.getTextOfLatestToast());
        assertEquals(antes, server.mensajesDeContacto());

        button(completado(activity, "Rocky")).performClick();
        clickIn(ShadowDialog.getLatestDialog(), R.id.btn_si_calificar);
        Dialog rating = ShadowDialog.getLatestDialog();
        // Sending without choosing a star is refused on the device: the dialog stays open and
        // appointment 3 stays unrated.
        clickIn(rating, R.id.btn_enviar_calificacion);
        assertEquals("Por favor selecciona una calificación", ShadowToast.getTextOfLatestToast());
        assertTrue(rating.isShowing());
        assertFalse(atendido(3).getBoolean("ya_calificado"));
    }

    @Test
    public void refusedRequestsShowTheAppsMessages() throws Exception {
        WelcomeActivity activity = openHome();
        // meanwhile, elsewhere: the pending appointment is cancelled and Rocky's visit rated
        new ConexionHTTP.HttpClient().post(ApiClient.ENDPOINT_TURNOS_CANCELAR,
            new JSONObject().put("id_turno", 5).toString());
        new ConexionHTTP.HttpClient().post(ApiClient.ENDPOINT_CALIFICACIONES,
            new JSONObject().put("id_turno", 3).put("rating", 5).put("comentarios", "").toString());

        // Appointment 5 was already cancelled behind the screen, so cancelling Mishi's card gets
        // the error toast.
        button(card(activity, R.id.contenedor_turnos_vigentes, "Mishi")).performClick();
        ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        waitForToast("❌ Error al cancelar turno");

        button(completado(activity, "Rocky")).performClick();
        // Declining to rate a visit that was already rated fails, so Rocky's card stays and the
        // server keeps it marked as rated.
        clickIn(ShadowDialog.getLatestDialog(), R.id.btn_no_gracias);
        waitForToast("Error al procesar tu respuesta");
        assertNotNull(completado(activity, "Rocky"));
        assertTrue(atendido(3).getBoolean("ya_calificado"));
    }

    @Test
    public void callBookingBottomBarAndLogout() throws Exception {
        WelcomeActivity activity = openHome();
        // The call button opens the dialer with the clinic's number rather than placing a call.
        click(activity, R.id.btnLlamarAhora);
        Intent dial = nextStarted(activity);
        assertEquals(Intent.ACTION_DIAL, dial.getAction());
        assertEquals(Uri.parse("tel:+541100000000"), dial.getData());

        click(activity, R.id.btnReservarTurno);
        assertEquals(ServiciosActivity.class.getName(), nextStarted(activity).getComponent().getClassName());

        // The home tab starts nothing because this screen is already home, so nextStarted returns
        // null.
        click(activity, R.id.nav_inicio);
        assertNull(nextStarted(activity));
        click(activity, R.id.nav_servicios);
        assertEquals(ServiciosActivity.class.getName(), nextStarted(activity).getComponent().getClassName());
        click(activity, R.id.nav_productos);
        assertEquals(ProductoActivity.class.getName(), nextStarted(activity).getComponent().getClassName());
        click(activity, R.id.nav_perfil);
        assertEquals(PerfilActivity.class.getName(), nextStarted(activity).getComponent().getClassName());

        // Logout opens the login screen and finishes the home activity.
        click(activity, R.id.btnCerrarSesion);
        assertEquals(LoginActivity.class.getName(), nextStarted(activity).getComponent().getClassName());
        assertTrue(activity.isFinishing());
    }
}
