/*
 * Tests the six-step booking flow, the hour conflict, adding a pet from step 1, and step 1 without
 * a session, against the stub server's seeded data. card polls a list until a child whose texts
 * contain a given string appears, because every step fills its list from a background request.
 * tapAndFollow taps that card, checks which activity the tap started, and builds that activity
 * from the same intent, so the extras pass from step to step as they do in the app. Results are
 * checked on screen through toasts, the calendar and the home card, and on the server through
 * pendientes().
 */
package com.example.myapplication;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.content.Intent;
import android.view.View;
import android.view.ViewGroup;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowToast;

import java.time.DayOfWeek;
import java.time.LocalDate;
import java.time.format.DateTimeFormatter;

public class BookingTest extends ApiTestBase {
    // Seeded: the demo client's pets Toby (1) and Rocky (3); Laura Gómez (vet 1) gives a
    // "Consulta general" (service 1) at Sucursal Centro (branch 1) on Mondays, Wednesdays and
    // Fridays from 09:00.

    /** All the texts shown inside a view. */
    /** The card of a list that shows the text, once it has loaded. */
    private static View card(Activity activity, int list, String text) {
        // The lambda scans every child on each poll, and found keeps the first match because a
        // lambda can't assign a local. If nothing matches within waitUntil's 20 seconds, the test
        // fails.
        ViewGroup container = activity.findViewById(list);
        View[] found = new View[1];
        waitUntil(text, () -> {
            for (int i = 0; i < container.getChildCount(); i++) {
                if (textOf(container.getChildAt(i)).contains(text)) {
                    found[0] = container.getChildAt(i);
                    return true;
                }
            }
            return false;
        });
        return found[0];
    }

    /** Taps the card and opens the screen it starts, with the intent it starts. */
    private static <T extends Activity> T tapAndFollow(Activity activity, int list, String text, Class<T> next) {
        // The looper isn't idled before the intent is read, so the card's click listener must
        // start the next step directly.
        card(activity, list, text).performClick();
        Intent intent = nextStarted(activity);
        assertEquals(next.getName(), intent.getComponent().getClassName());
        // setup() runs create, start and resume, so the new step starts loading its own list, and
        // the next card() call waits for it.
        return Robolectric.buildActivity(next, intent).setup().get();
    }

    private static JSONArray pendientes() throws Exception {
        String body = new ConexionHTTP.HttpClient().get(ApiClient.ENDPOINT_TURNOS_PENDIENTES).getBody();
        // Uses the session cookie set by login(). It throws a JSONException if the body has no
        // "turnos" array.
        return new JSONObject(body).getJSONArray("turnos");
    }

    @Test
    public void bookingThroughTheSixStepsLeavesAPendingAppointment() throws Exception {
        login(DEMO_EMAIL, DEMO_PASSWORD);
        ServiciosActivity paso1 = Robolectric.buildActivity(ServiciosActivity.class).setup().get();
        ServiciosPaso2Activity paso2 = tapAndFollow(paso1, R.id.container_mascotas, "Toby", ServiciosPaso2Activity.class);
        ServiciosPaso3Activity paso3 = tapAndFollow(paso2, R.id.container_sucursales, "Sucursal Centro", ServiciosPaso3Activity.class);
        ServiciosPaso4Activity paso4 = tapAndFollow(paso3, R.id.container_servicios, "Consulta general", ServiciosPaso4Activity.class);
        ServiciosPaso5Activity paso5 = tapAndFollow(paso4, R.id.container_veterinarios, "Laura Gómez", ServiciosPaso5Activity.class);

        // Step 5 draws this month and, as far as needed, the next, with the vet's next four
        // Mondays, Wednesdays and Fridays from tomorrow on in green.
        ViewGroup calendario = paso5.findViewById(R.id.container_calendario);
        // The calendar is drawn after the vet's days load, so its first child, the grid, exists
        // only once this wait passes.
        waitUntil("the calendar", () -> calendario.getChildCount() > 0);
        ViewGroup grid = (ViewGroup) calendario.getChildAt(0);
        View dia = null;
        int verdes = 0;
        // Only the selectable days carry click listeners. Counting them gives 12, which is four
        // each of Monday, Wednesday and Friday. dia keeps the first of them in grid order.
        for (int i = 0; i < grid.getChildCount(); i++) {
            if (grid.getChildAt(i).hasOnClickListeners()) {
                dia = dia == null ? grid.getChildAt(i) : dia;
                verdes++;
            }
        }
        assertEquals(12, verdes);
        // The day's click fills et_fecha and starts step 6 within the listener, so the date and
        // the intent can be read right away.
        dia.performClick();
        // The date is kept as shown so the toast, the server record and the home card can each be
        // compared with it.
        String fecha = text(paso5, R.id.et_fecha);
        Intent intent = nextStarted(paso5);
        assertEquals("Toby", intent.getStringExtra("nombre_mascota"));
        assertEquals("Laura Gómez", intent.getStringExtra("nombre_veterinario"));

        ServiciosPaso6Activity paso6 = Robolectric.buildActivity(ServiciosPaso6Activity.class, intent).setup().get();
        View nueve = card(paso6, R.id.container_horarios, "09:00");
        // This baseline makes the later assertion count only the toasts caused by these taps.
        int antes = ShadowToast.shownToastCount();
        nueve.performClick();
        // A second tap before the answer arrives must not create a second booking. The assertion
        // below requires exactly one new toast.
        nueve.performClick();
        waitUntil("the booking", () -> ShadowToast.shownToastCount() > antes && paso6.isFinishing());
        // Requests run one after another: once this one is answered, a second booking would be too.
        JSONObject[] despues = new JSONObject[1];
        // onError also stores a value, so the wait ends even when this request fails.
        ApiClient.get(ApiClient.ENDPOINT_TURNOS_PENDIENTES, new ApiClient.ApiCallback() {
            @Override
            public void onSuccess(JSONObject response) {
                despues[0] = response;
            }

            @Override
            public void onError(String error) {
                despues[0] = new JSONObject();
            }
        });
        waitUntil("a later request", () -> despues[0] != null);
        // Exactly one new toast means only one booking request was answered, since a second one
        // would have finished before this later request.
        assertEquals(antes + 1, ShadowToast.shownToastCount());
        assertEquals("✅ ¡Reserva creada exitosamente! Te esperamos el " + fecha + " a las 09:00",
                ShadowToast.getTextOfLatestToast());
        Intent inicio = nextStarted(paso6);
        assertEquals(WelcomeActivity.class.getName(), inicio.getComponent().getClassName());

        // The last appointment for Toby wins. The whole array becomes the failure message if none
        // is found.
        JSONArray turnos = pendientes();
        JSONObject turno = null;
        for (int i = 0; i < turnos.length(); i++) {
            if (turnos.getJSONObject(i).getString("nombre_mascota").equals("Toby")) {
                turno = turnos.getJSONObject(i);
            }
        }
        assertNotNull(turnos.toString(), turno);
        assertEquals(fecha, turno.getString("fecha"));
        assertEquals("09:00", turno.getString("hora"));
        assertEquals("Consulta general", turno.getString("servicio"));

        // The home screen is built from the intent step 6 started, as the app would open it.
        WelcomeActivity welcome = Robolectric.buildActivity(WelcomeActivity.class, inicio).setup().get();
        String card = textOf(card(welcome, R.id.contenedor_turnos_vigentes, "Toby"));
        assertTrue(card, card.contains("Fecha: " + fecha + " - 09:00"));
    }

    @Test
    public void anHourTakenMeanwhileIsRefusedWithTheServersError() throws Exception {
        login(DEMO_EMAIL, DEMO_PASSWORD);
        // Finds the first Monday, Wednesday or Friday after today, the vet's working days. For
        // example, if today is Friday, tomorrow is Saturday, and the loop moves on to Monday.
        LocalDate dia = LocalDate.now().plusDays(1);
        while (dia.getDayOfWeek() != DayOfWeek.MONDAY && dia.getDayOfWeek() != DayOfWeek.WEDNESDAY
                && dia.getDayOfWeek() != DayOfWeek.FRIDAY) {
            dia = dia.plusDays(1);
        }
        // The screen's extra uses dd/MM/yyyy, while crearReserva below is given dd-MM-yyyy.
        String fecha = dia.format(DateTimeFormatter.ofPattern("dd/MM/yyyy"));
        // What step 5 hands on after Toby, Sucursal Centro, Consulta general, Laura Gómez and the day.
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), ServiciosPaso6Activity.class)
                .putExtra("mascota_id", 1).putExtra("nombre_mascota", "Toby")
                .putExtra("sucursal_id", 1).putExtra("nombre_sucursal", "Sucursal Centro")
                .putExtra("servicio_id", 1).putExtra("nombre_servicio", "Consulta general")
                .putExtra("veterinario_id", 1).putExtra("nombre_veterinario", "Laura Gómez")
                .putExtra("fecha_seleccionada", fecha);
        ServiciosPaso6Activity paso6 = Robolectric.buildActivity(ServiciosPaso6Activity.class, intent).setup().get();
        // The hours load before Rocky's booking, so this card still shows 09:00 as free when it is
        // tapped.
        View nueve = card(paso6, R.id.container_horarios, "09:00");

        // Meanwhile Rocky gets that hour.
        JSONObject[] reserva = new JSONObject[1];
        // Books Rocky (pet 3) at the same hour, using the seeded ids 1 for the branch, service and
        // vet. The booking is made directly through ApiClient instead of the screens.
        ApiClient.crearReserva(3, 1, 1, 1, dia.format(DateTimeFormatter.ofPattern("dd-MM-yyyy")), "09:00",
                new ApiClient.ApiCallback() {
                    @Override
                    public void onSuccess(JSONObject response) {
                        reserva[0] = response;
                    }

                    @Override
                    public void onError(String error) {
                        // An empty object makes the "ok" assertion fail with its text printed,
                        // instead of the wait timing out.
                        reserva[0] = new JSONObject();
                    }
                });
        waitUntil("Rocky's booking", () -> reserva[0] != null);
        assertTrue(reserva[0].toString(), reserva[0].optBoolean("ok"));

        // The tap uses the stale card, so only the server's answer can refuse it.
        nueve.performClick();
        waitUntil("the refusal", () -> ShadowToast.shownToastCount() > 0);
        assertEquals("Error al crear reserva: El horario 09:00 ya está ocupado. Elegí otro horario.",
                ShadowToast.getTextOfLatestToast());
        // After the refusal, step 6 stays open and starts nothing.
        assertFalse(paso6.isFinishing());
        assertNull(nextStarted(paso6));
        JSONArray turnos = pendientes();
        // Exactly one appointment matches this date and 09:00, and it is Rocky's, so the refused
        // tap stored nothing.
        int aLasNueve = 0;
        for (int i = 0; i < turnos.length(); i++) {
            JSONObject t = turnos.getJSONObject(i);
            if (t.getString("fecha").equals(fecha) && t.getString("hora").equals("09:00")) {
                aLasNueve++;
                assertEquals("Rocky", t.getString("nombre_mascota"));
            }
        }
        assertEquals(1, aLasNueve);

        // Opened again, step 6 shows that hour as taken.
        ServiciosPaso6Activity otraVez = Robolectric.buildActivity(ServiciosPaso6Activity.class, intent).setup().get();
        String tomada = textOf(card(otraVez, R.id.container_horarios, "OCUPADO"));
        assertTrue(tomada, tomada.contains("09:00"));
    }

    @Test
    public void aPetAddedFromStepOneIsThereOnReturn() throws Exception {
        login(DEMO_EMAIL, DEMO_PASSWORD);
        // The controller is kept so the test can move step 1 through the lifecycle, as leaving and
        // returning to it would.
        ActivityController<ServiciosActivity> controller = Robolectric.buildActivity(ServiciosActivity.class).setup();
        ServiciosActivity paso1 = controller.get();
        // Waiting for the first pets ensures the initial load has finished before the screen is
        // left.
        card(paso1, R.id.container_mascotas, "Toby");
        click(paso1, R.id.btn_agregar_mascota);
        Intent intent = nextStarted(paso1);
        assertEquals(RegisterMascotaActivity.class.getName(), intent.getComponent().getClassName());
        // Pausing and stopping step 1 stands for the app leaving it while the pet form is open.
        controller.pause().stop();

        RegisterMascotaActivity registro = Robolectric.buildActivity(RegisterMascotaActivity.class, intent).setup().get();
        type(registro, R.id.etNombreMascota, "Pelusa");
        type(registro, R.id.etFechaNacimiento, "10/05/2022");
        type(registro, R.id.etRaza, "Siamés");
        type(registro, R.id.etEspecie, "Gato");
        type(registro, R.id.etPeso, "4.2");
        click(registro, R.id.btnRegistrarMascota);
        // The form finishes itself once the server accepts the pet.
        waitUntil("the registration", registro::isFinishing);

        // Restart and resume make step 1 load its pets again, and the new pet then appears with
        // its breed.
        controller.restart().resume();
        String tarjeta = textOf(card(paso1, R.id.container_mascotas, "Pelusa"));
        assertTrue(tarjeta, tarjeta.contains("Siamés"));
    }

    @Test
    public void withoutASessionStepOneShowsNoPets() {
        // No login happens here, and @Before emptied the cookie store, so the pets request runs
        // without a session.
        ServiciosActivity paso1 = Robolectric.buildActivity(ServiciosActivity.class).setup().get();
        card(paso1, R.id.container_mascotas, "❌ No hay mascotas registradas");
        // The placeholder is the list's only child, so no pet cards are drawn alongside it.
        assertEquals(1, ((ViewGroup) paso1.findViewById(R.id.container_mascotas)).getChildCount());
    }
}
