/*
 * Tests the hospitalisation, history and prescription screens against the stub server's seeded
 * data, mostly as the demo client. home() and profile() build those screens and wait until their
 * lists have loaded. clickAndNext clicks a view, runs what the click posted and returns the intent
 * it started. open() builds the target activity from that intent and waits until the given text
 * appears in a container. rowWith picks a list child by its text and fails with the container's
 * full text if no child has it.
 */
package com.example.myapplication;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.drawable.BitmapDrawable;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.TextView;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowToast;

import java.time.LocalDate;
import java.time.format.DateTimeFormatter;

public class HistoryTest extends ApiTestBase {

    /**
     * The generic return type of findViewById lets the result be used as a ViewGroup without a
     * cast.
     */
    private static ViewGroup group(Activity activity, int id) {
        return activity.findViewById(id);
    }

    /** The child of a container whose texts include the given one. */
    private static View rowWith(ViewGroup container, String text) {
        for (int i = 0; i < container.getChildCount(); i++) {
            if (textOf(container.getChildAt(i)).contains(text)) {
                return container.getChildAt(i);
            }
        }
        // The message includes every text in the container, so a failure shows what was shown
        // instead.
        throw new AssertionError("No row with " + text + " in:\n" + textOf(container));
    }

    private static Intent clickAndNext(Activity activity, View view, Class<?> expected) {
        view.performClick();
        // Idling runs any work the click posted before the started intent is read.
        shadowOf(Looper.getMainLooper()).idle();
        Intent next = nextStarted(activity);
        assertEquals(expected.getName(), next.getComponent().getClassName());
        return next;
    }

    private WelcomeActivity home() {
        WelcomeActivity home = Robolectric.buildActivity(WelcomeActivity.class).setup().get();
        // The completed-appointments list must have a child. The hospitalisation section counts as
        // loaded when it has children or shows its empty message, so a client with no
        // hospitalisations does not time out.
        waitUntil("the home screen's lists", () -> group(home, R.id.contenedor_turnos_completados).getChildCount() > 0
                && (group(home, R.id.contenedor_internaciones).getChildCount() > 0
                    || home.findViewById(R.id.mensaje_sin_internaciones).getVisibility() == View.VISIBLE));
        return home;
    }

    private PerfilActivity profile() {
        PerfilActivity perfil = Robolectric.buildActivity(PerfilActivity.class).setup().get();
        waitUntil("the pets", () -> group(perfil, R.id.container_mascotas).getChildCount() > 0);
        return perfil;
    }

    private static <T extends Activity> T open(Class<T> type, Intent intent, int container, String shown) {
        T activity = Robolectric.buildActivity(type, intent).setup().get();
        // The condition reads the container's text again on each poll, so it holds once the
        // background load has drawn the expected text.
        waitUntil(shown, () -> textOf(activity.findViewById(container)).contains(shown));
        return activity;
    }

    @Test
    public void activeHospitalisationsOnHomeAndOnTheirScreen() throws Exception {
        login(DEMO_EMAIL, DEMO_PASSWORD);
        WelcomeActivity home = home();
        ViewGroup seccion = group(home, R.id.contenedor_internaciones);
        // The home section shows exactly two active hospitalisations, and the emergency one comes
        // first. "Castración" appears only in the full history below, so it is not listed here.
        assertEquals(2, seccion.getChildCount());
        assertTrue(textOf(seccion.getChildAt(0)).contains("Emergencia"));
        assertTrue(textOf(seccion.getChildAt(0)).contains("Mishi - Carla Ruiz"));
        assertTrue(textOf(seccion.getChildAt(1)).contains("Rocky - Martín Sosa"));
        assertTrue(textOf(seccion).contains("Gastroenteritis aguda"));
        assertFalse(textOf(seccion).contains("Castración"));

        // Tapping the whole section, not a card, opens the list of active hospitalisations.
        Intent intent = clickAndNext(home, home.findViewById(R.id.seccion_internaciones), InternacionesActivity.class);
        InternacionesActivity activas = open(InternacionesActivity.class, intent, R.id.container_internaciones, "Rocky");
        assertEquals("Internaciones Activas", text(activas, R.id.tv_nombre_mascota_internaciones));
        assertEquals("← Volver al Inicio", text(activas, R.id.tv_volver_consultas));
        String cards = textOf(activas.findViewById(R.id.container_internaciones));
        // The full screen shows the same two cards as home, and Toby, who has none active, is
        // absent.
        assertEquals(2, group(activas, R.id.container_internaciones).getChildCount());
        assertTrue(cards, cards.contains("Mishi") && cards.contains("Asma felina"));
        assertFalse(cards, cards.contains("Toby"));
    }

    @Test
    public void historyOfAllPetsFromHomeAndOfOneFromItsCard() throws Exception {
        login(DEMO_EMAIL, DEMO_PASSWORD);
        WelcomeActivity home = home();
        Intent todas = clickAndNext(home, home.findViewById(R.id.btnVerHistorialInternaciones),
                InternacionesHistorialActivity.class);
        InternacionesHistorialActivity historial =
                open(InternacionesHistorialActivity.class, todas, R.id.container_internaciones, "Toby");
        ViewGroup cards = group(historial, R.id.container_internaciones);
        // With no pet chosen, the history lists four cards covering all of the client's pets.
        assertEquals(4, cards.getChildCount());
        assertTrue(textOf(cards), textOf(cards).contains("Castración") && textOf(cards).contains("Intoxicación por teobromina"));

        PerfilActivity perfil = profile();
        View rocky = rowWith(group(perfil, R.id.container_mascotas), "Rocky");
        Intent una = clickAndNext(perfil, rocky.findViewById(R.id.btn_ver_internaciones), InternacionesHistorialActivity.class);
        // The row's button passes Rocky's id 3, and the history then narrows to Rocky's two cards.
        assertEquals(3, una.getIntExtra("mascota_id", -1));
        historial = open(InternacionesHistorialActivity.class, una, R.id.container_internaciones, "Rocky");
        cards = group(historial, R.id.container_internaciones);
        assertEquals(2, cards.getChildCount());
        assertTrue(textOf(cards), textOf(cards).contains("Gastroenteritis aguda") && textOf(cards).contains("Ingesta de chocolate"));
        assertFalse(textOf(cards), textOf(cards).contains("Toby") || textOf(cards).contains("Mishi"));
    }

    @Test
    public void hospitalisationCostsReadWithDotThousandsAndDecimalComma() throws Exception {
        login(DEMO_EMAIL, DEMO_PASSWORD);
        // An intent without a pet id opens each list for all pets.
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), InternacionesActivity.class);
        String activas = textOf(open(InternacionesActivity.class, intent, R.id.container_internaciones, "Rocky")
                .findViewById(R.id.container_internaciones));
        // Costs use a dot for thousands and a comma for decimals, so 60000 reads "$60.000,00". The
        // "\n" that textOf appends checks that the value ends there.
        assertTrue(activas, activas.contains("$60.000,00\n") && activas.contains("$35.000,00\n"));
        intent = new Intent(RuntimeEnvironment.getApplication(), InternacionesHistorialActivity.class);
        String historial = textOf(open(InternacionesHistorialActivity.class, intent, R.id.container_internaciones, "Toby")
                .findViewById(R.id.container_internaciones));
        assertTrue(historial, historial.contains("$90.000,00\n") && historial.contains("$42.000,00\n"));
    }

    @Test
    public void petPrescriptionsOpenOneInDetail() throws Exception {
        login(DEMO_EMAIL, DEMO_PASSWORD);
        PerfilActivity perfil = profile();
        View rocky = rowWith(group(perfil, R.id.container_mascotas), "Rocky");
        Intent intent = clickAndNext(perfil, rocky.findViewById(R.id.btn_recetas_mascota), PerfilRecetasActivity.class);
        PerfilRecetasActivity recetas = open(PerfilRecetasActivity.class, intent, R.id.container_recetas, "Otomax gotas óticas");
        ViewGroup lista = group(recetas, R.id.container_recetas);
        // The exact text shows that the list holds only the two titles, in this order, with
        // nothing else.
        assertEquals("Otomax gotas óticas\nMeloxicam 1,5 mg/ml\n", textOf(lista));

        Intent detalle = clickAndNext(recetas, rowWith(lista, "Meloxicam"), DetalleRecetaActivity.class);
        DetalleRecetaActivity receta = Robolectric.buildActivity(DetalleRecetaActivity.class, detalle).setup().get();
        assertEquals("Meloxicam 1,5 mg/ml", text(receta, R.id.tv_titulo_detalle_receta));
        assertEquals("Mascota: Rocky", text(receta, R.id.tv_mascota_detalle));
        assertEquals("0,5 ml", text(receta, R.id.tv_dosis_detalle));
        assertEquals("Cada 24 horas", text(receta, R.id.tv_frecuencia_detalle));
        assertEquals("5 días", text(receta, R.id.tv_duracion_detalle));
        assertEquals("Martín Sosa", text(receta, R.id.tv_veterinario_detalle));
        // The seeded prescription is dated ten days before the current day, so the expected date
        // is computed and shown as dd/MM/yyyy.
        assertEquals(LocalDate.now().minusDays(10).format(DateTimeFormatter.ofPattern("dd/MM/yyyy")),
                text(receta, R.id.tv_fecha_detalle));
        assertEquals("Otitis externa en el oído derecho.", text(receta, R.id.tv_observaciones_detalle));
        assertEquals("Receta Atendida", text(receta, R.id.tv_estado_detalle));
    }

    @Test
    @GraphicsMode(GraphicsMode.Mode.NATIVE)
    public void eachPrescriptionStatusReadsOnItsBadge() {
        // Each status is opened with JSON that holds only "estado", so the badge is drawn from the
        // status alone.
        for (String estado : new String[] {"atendido", "pendiente", "cancelado"}) {
            Intent intent = new Intent(RuntimeEnvironment.getApplication(), DetalleRecetaActivity.class)
                    .putExtra("receta_data", "{\"estado\":\"" + estado + "\"}");
            TextView badge = Robolectric.buildActivity(DetalleRecetaActivity.class, intent).setup().get()
                    .findViewById(R.id.tv_estado_detalle);
            // The background is sampled at its centre pixel, which is read as the fill behind the
            // text.
            Bitmap fill = ((BitmapDrawable) badge.getBackground()).getBitmap();
            float text = Color.luminance(badge.getCurrentTextColor());
            float back = Color.luminance(fill.getPixel(fill.getWidth() / 2, fill.getHeight() / 2));
            // The contrast ratio is (lighter + 0.05) / (darker + 0.05). For example, white text
            // (luminance 1) on black (luminance 0) gives 1.05 / 0.05 = 21. Each badge must reach
            // at least 3.
            double ratio = (Math.max(text, back) + 0.05) / (Math.min(text, back) + 0.05);
            assertTrue(badge.getText() + " reads at " + ratio + ":1", ratio >= 3);
        }
    }

    @Test
    public void completedAppointmentCardShowsItsPrescription() throws Exception {
        login(DEMO_EMAIL, DEMO_PASSWORD);
        WelcomeActivity home = home();
        View card = rowWith(group(home, R.id.contenedor_turnos_completados), "Mascota: Rocky");
        Intent intent = clickAndNext(home, card, PerfilRecetasActivity.class);
        // The toast appears as soon as the card is tapped, before the prescription has loaded.
        assertEquals("Cargando receta...", ShadowToast.getTextOfLatestToast());

        PerfilRecetasActivity receta = open(PerfilRecetasActivity.class, intent, R.id.container_recetas, "Otomax");
        String shown = textOf(receta.findViewById(R.id.container_recetas));
        String fecha = LocalDate.now().minusDays(10).format(DateTimeFormatter.ofPattern("dd/MM/yyyy"));
        // The header shows the vet, the appointment's date, which is ten days ago, the 15:00 time
        // and the service.
        assertTrue(shown, shown.contains("Dr. Martín Sosa - " + fecha + " 15:00 (Consulta general)"));
        assertTrue(shown, shown.contains("Otitis externa en el oído derecho."));
        // Each medicine is followed by its dose and frequency, each on its own bullet line.
        assertTrue(shown, shown.contains("Otomax gotas óticas\n• 5 gotas\n• Cada 12 horas\n"));
        assertTrue(shown, shown.contains("Meloxicam 1,5 mg/ml\n• 0,5 ml\n• Cada 24 horas\n"));
    }

    @Test
    public void clientWithoutHospitalisationsSeesEmptyStates() throws Exception {
        // A seeded client without hospitalisations, so both hospitalisation screens show their
        // empty states.
        login("jorge.medina@correo.test", "cliente123");
        WelcomeActivity home = home();
        assertEquals(View.VISIBLE, home.findViewById(R.id.mensaje_sin_internaciones).getVisibility());
        // When the empty message is shown, the section has no children.
        assertEquals(0, group(home, R.id.contenedor_internaciones).getChildCount());

        Intent intent = clickAndNext(home, home.findViewById(R.id.seccion_internaciones), InternacionesActivity.class);
        open(InternacionesActivity.class, intent, R.id.container_internaciones, "No hay internaciones activas");

        // The same home instance is used again, since nextStarted removed the previous intent from
        // the queue.
        intent = clickAndNext(home, home.findViewById(R.id.btnVerHistorialInternaciones), InternacionesHistorialActivity.class);
        InternacionesHistorialActivity historial = Robolectric.buildActivity(InternacionesHistorialActivity.class, intent).setup().get();
        LinearLayout vacio = historial.findViewById(R.id.layout_sin_internaciones);
        waitUntil("the empty history", () -> vacio.getVisibility() == View.VISIBLE);
        // The empty history shows its message layout and hides the list container.
        assertEquals(View.GONE, historial.findViewById(R.id.container_internaciones).getVisibility());
    }

    @Test
    public void lostSessionShowsNoPrescriptionData() throws Exception {
        login(DEMO_EMAIL, DEMO_PASSWORD);
        WelcomeActivity home = home();
        // Both intents are captured while logged in. Clearing the cookies afterwards makes the
        // screens opened from them request data without a session.
        Intent turno = clickAndNext(home, rowWith(group(home, R.id.contenedor_turnos_completados), "Mascota: Toby"),
                PerfilRecetasActivity.class);
        PerfilActivity perfil = profile();
        Intent mascota = clickAndNext(perfil, rowWith(group(perfil, R.id.container_mascotas), "Toby")
                .findViewById(R.id.btn_recetas_mascota), PerfilRecetasActivity.class);
        ConexionHTTP.HttpClient.getCookieManager().getCookieStore().removeAll();

        // The appointment's own details stay, with nothing for its observations and prescription.
        PerfilRecetasActivity recetaTurno = open(PerfilRecetasActivity.class, turno, R.id.container_recetas, "Dr. Laura Gómez");
        String shown = textOf(recetaTurno.findViewById(R.id.container_recetas));
        // Without a session, both sections show the placeholder, and none of the prescription's
        // medicines appear.
        assertTrue(shown, shown.contains("Observaciones\nNo hay información disponible\nReceta Médica\nNo hay información disponible"));
        assertFalse(shown, shown.contains("Paracetamol"));

        // The pet's prescription list falls back to its empty message instead of the seeded
        // medicines.
        PerfilRecetasActivity recetasMascota = open(PerfilRecetasActivity.class, mascota, R.id.container_recetas, "No hay recetas disponibles");
        assertFalse(textOf(recetasMascota.findViewById(R.id.container_recetas)).contains("Drontal"));
    }
}
