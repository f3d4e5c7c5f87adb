/*
 * Drives the vaccines screen under Robolectric against the test API and reaches it as a user does:
 * log in, open the profile, tap a pet card's vaccines button, then build the activity from the
 * intent that tap started. The helpers read the list as one string per card, click a button inside
 * the card with a given title, set dates through the date-picker dialog and choose spinner items
 * by their text. With them, each test works the add, edit and delete dialogs and then checks both
 * the drawn list and counters and the body of the vaccines endpoint. Expected dates are offsets
 * from LocalDate.now(), so the assertions hold on whatever day the tests run.
 */
package com.example.myapplication;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.DatePickerDialog;
import android.app.Dialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.Spinner;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.time.Duration;
import java.time.LocalDate;
import java.time.format.DateTimeFormatter;
import java.util.ArrayList;
import java.util.List;

public class VaccinesTest extends ApiTestBase {

    /** Opens the vaccines screen as the app does: from a pet card of the profile. */
    private PerfilVacunasActivity openVacunas(String email, String password) throws Exception {
        // The session has to exist before PerfilActivity is built. Its pet cards appear only after
        // loading, which is why the button is awaited before it is clicked.
        login(email, password);
        PerfilActivity perfil = Robolectric.buildActivity(PerfilActivity.class).setup().get();
        waitUntil("the pet cards", () -> perfil.findViewById(R.id.btn_vacunas_digitalizadas) != null);
        click(perfil, R.id.btn_vacunas_digitalizadas);
        // The intent the profile actually started is reused to build the vaccines activity, so
        // whatever it carries reaches the screen as it would in the app. The assertion catches the
        // button leading anywhere else.
        Intent intent = nextStarted(perfil);
        assertEquals(PerfilVacunasActivity.class.getName(), intent.getComponent().getClassName());
        return Robolectric.buildActivity(PerfilVacunasActivity.class, intent).setup().get();
    }

    /** The demo client's vaccines, looked at for two seconds before a change is made. */
    private PerfilVacunasActivity openDemoVacunas() throws Exception {
        PerfilVacunasActivity activity = openVacunas(DEMO_EMAIL, DEMO_PASSWORD);
        // Five is the demo client's vaccine total. Once it shows, idleFor runs everything the main
        // looper has scheduled within the next two seconds, so a late refresh cannot redraw the
        // list under a test's clicks.
        waitUntil("the counters", () -> "5".equals(text(activity, R.id.tv_total_vacunas)));
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(2));
        // The counter alone does not prove the cards were drawn, so their number is checked too.
        assertEquals(5, cards(activity).size());
        return activity;
    }

    /** The texts of each entry of the list, one string per card. */
    private static List<String> cards(Activity activity) {
        ViewGroup list = activity.findViewById(R.id.container_vacunas_filtradas);
        List<String> out = new ArrayList<>();
        // Each direct child of the container is one entry. textOf gives its text with every line
        // ending in a newline, which is why the tests match lines such as "Antirrábica - Toby\n".
        for (int i = 0; i < list.getChildCount(); i++) {
            out.add(textOf(list.getChildAt(i)));
        }
        return out;
    }

    /** Clicks the button of the card whose title is given. */
    private static void clickOnCard(Activity activity, String title, String button) {
        ViewGroup list = activity.findViewById(R.id.container_vacunas_filtradas);
        for (int i = 0; i < list.getChildCount(); i++) {
            View card = list.getChildAt(i);
            // Appending the newline anchors the title at a line end, so a title that is only the
            // start of another card's title does not match.
            if (textOf(card).contains(title + "\n")) {
                ArrayList<View> found = new ArrayList<>();
                // findViewsWithText collects the card's views whose text matches the button label.
                // The first one is clicked, and get(0) throws if the card has no such button.
                card.findViewsWithText(found, button, View.FIND_VIEWS_WITH_TEXT);
                found.get(0).performClick();
                // Idling runs the work the click posted, so the dialog it opens already exists
                // when the caller fetches it with getLatestDialog.
                shadowOf(Looper.getMainLooper()).idle();
                return;
            }
        }
        // The failure message lists every card's text, so a missing title can be diagnosed from
        // the test report alone.
        throw new AssertionError("No card " + title + " in " + cards(activity));
    }

    /** Opens the date field's picker and sets the date in it. */
    private static void pickDate(Dialog dialog, int field, LocalDate date) {
        // Clicking the field opens a DatePickerDialog, which becomes the latest dialog.
        dialog.findViewById(field).performClick();
        DatePickerDialog picker = (DatePickerDialog) ShadowDialog.getLatestDialog();
        // DatePicker months are zero-based while LocalDate's run from 1 to 12, so March (3) is
        // passed as 2.
        picker.updateDate(date.getYear(), date.getMonthValue() - 1, date.getDayOfMonth());
        // The positive button fires the date-set listener that writes the chosen date into the
        // field. The idle lets that finish before the next step.
        picker.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();
    }

    /**
     * Selects the first item whose toString equals the given text exactly, without a tap. It fails
     * with an AssertionError when no item matches, for example while the list is still loading.
     */
    private static void select(Dialog dialog, int spinnerId, String item) {
        Spinner spinner = dialog.findViewById(spinnerId);
        for (int i = 0; i < spinner.getCount(); i++) {
            if (spinner.getItemAtPosition(i).toString().equals(item)) {
                spinner.setSelection(i);
                return;
            }
        }
        throw new AssertionError("No " + item + " in the spinner");
    }

    /**
     * Formats dates the way the cards and the edit dialog show them: two-digit day and month,
     * four-digit year, separated by slashes.
     */
    private static String dmy(LocalDate date) {
        return date.format(DateTimeFormatter.ofPattern("dd/MM/yyyy"));
    }

    /**
     * Returns the raw JSON body from a fresh client. The tests match it by substring, so they
     * expect compact keys such as "tipo_vacuna":"…" and ISO dates, which is what
     * LocalDate.toString gives.
     */
    private static String vacunasOnServer() throws Exception {
        return new ConexionHTTP.HttpClient().get(ApiClient.ENDPOINT_VACUNAS).getBody();
    }

    @Test
    public void showsMyVaccinesWithCountersAndTabs() throws Exception {
        PerfilVacunasActivity activity = openVacunas(DEMO_EMAIL, DEMO_PASSWORD);
        waitUntil("the vaccine list", () -> cards(activity).size() == 5);
        // The upcoming (3) and overdue (2) counters add up to the total of 5 vaccines, spread over
        // 3 pets.
        assertEquals("5", text(activity, R.id.tv_total_vacunas));
        assertEquals("3", text(activity, R.id.tv_proximas_vacunas));
        assertEquals("2", text(activity, R.id.tv_vencidas_vacunas));
        assertEquals("3", text(activity, R.id.tv_total_mascotas));
        String first = cards(activity).get(0);
        // The first card under the all tab is Toby's rabies shot: applied 5 days ago, next dose
        // 360 days ahead, so its state is pending.
        assertTrue(first, first.contains("Estado: Próxima dosis pendiente\n"));
        assertTrue(first, first.contains("Antirrábica - Toby\n"));
        assertTrue(first, first.contains("Aplicada: " + dmy(LocalDate.now().minusDays(5)) + "\n"));
        assertTrue(first, first.contains("Próxima: " + dmy(LocalDate.now().plusDays(360)) + "\n"));
        assertTrue(first, first.contains("Veterinario: Laura Gómez\nObservaciones: Refuerzo anual\n"));

        // The pending tab keeps only the three cards with a future next dose, Toby's first, then
        // Rocky's and Mishi's.
        click(activity, R.id.tab_pendientes);
        assertEquals(3, cards(activity).size());
        assertTrue(cards(activity).get(1).contains("Antirrábica - Rocky\n"));
        assertTrue(cards(activity).get(2).contains("Triple felina - Mishi\n"));

        // The overdue tab holds the other two: Toby's Séxtuple canina and Rocky's Tos de las
        // perreras.
        click(activity, R.id.tab_vencidas);
        List<String> vencidas = cards(activity);
        assertEquals(2, vencidas.size());
        assertTrue(vencidas.get(0), vencidas.get(0).contains("Estado: Vencida\n") && vencidas.get(0).contains("Séxtuple canina - Toby\n"));
        assertTrue(vencidas.get(1), vencidas.get(1).contains("Tos de las perreras - Rocky\n"));

        click(activity, R.id.tab_todas);
        assertEquals(5, cards(activity).size());
    }

    @Test
    public void addAVaccine() throws Exception {
        PerfilVacunasActivity activity = openDemoVacunas();
        click(activity, R.id.btn_agregar_vacuna);
        Dialog dialog = ShadowDialog.getLatestDialog();
        // Both spinners fill asynchronously, so the test waits for the counts the demo data gives,
        // 4 pet items and 6 types, before choosing.
        waitUntil("the pets and types", () -> ((Spinner) dialog.findViewById(R.id.spinner_mascota)).getCount() == 4
                && ((Spinner) dialog.findViewById(R.id.spinner_tipo_vacuna)).getCount() == 6);
        // Items of the add dialog's pet spinner read "id:name - species", unlike the edit dialog's
        // plain names.
        select(dialog, R.id.spinner_mascota, "2:Mishi - Gato");
        select(dialog, R.id.spinner_tipo_vacuna, "Leucemia felina");

        // Saving without dates is refused on the device: the required-fields toast shows, the
        // dialog stays open and nothing reaches the server.
        dialog.findViewById(R.id.btn_guardar_vacuna).performClick();
        assertEquals("❌ Complete todos los campos obligatorios (*)", ShadowToast.getTextOfLatestToast());
        assertTrue(dialog.isShowing());
        assertFalse(vacunasOnServer().contains("Leucemia felina"));

        LocalDate aplicada = LocalDate.now().minusDays(3);
        pickDate(dialog, R.id.et_fecha_aplicacion, aplicada);
        // The next dose is set one year after the application date, which is 3 days ago.
        pickDate(dialog, R.id.et_proxima_dosis, aplicada.plusYears(1));
        ((EditText) dialog.findViewById(R.id.et_observaciones)).setText("Primera dosis");
        dialog.findViewById(R.id.btn_guardar_vacuna).performClick();
        // The double space is part of the expected toast text and must match exactly.
        waitForToast("✅  Vacuna registrada exitosamente");
        assertFalse(dialog.isShowing());

        // The new vaccine is expected at index 0 of the redrawn list. The upcoming counter goes
        // from 3 to 4 because its next dose lies a year ahead.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(500));
        waitUntil("the new vaccine in the list", () -> cards(activity).size() == 6);
        String nueva = cards(activity).get(0);
        assertTrue(nueva, nueva.contains("Leucemia felina - Mishi\nAplicada: " + dmy(aplicada)
                + "\nPróxima: " + dmy(aplicada.plusYears(1)) + "\n"));
        assertTrue(nueva, nueva.contains("Observaciones: Primera dosis\n"));
        assertEquals("6", text(activity, R.id.tv_total_vacunas));
        assertEquals("4", text(activity, R.id.tv_proximas_vacunas));
        String server = vacunasOnServer();
        // On the server the application date is stored in ISO form, which is what concatenating
        // the LocalDate produces.
        assertTrue(server, server.contains("\"tipo_vacuna\":\"Leucemia felina\"") && server.contains("\"fecha_aplicacion\":\"" + aplicada + "\""));
    }

    @Test
    public void editAVaccine() throws Exception {
        PerfilVacunasActivity activity = openDemoVacunas();
        // The edit dialog uses its own ids (spinner_mascotas, spinner_tipos_vacuna, btn_guardar)
        // and shows plain pet names. A selected position above 0 means its lists have loaded and
        // been matched to the card.
        clickOnCard(activity, "Triple felina - Mishi", "✏️ Editar");
        Dialog dialog = ShadowDialog.getLatestDialog();
        assertTrue(dialog instanceof DialogEditarVacuna);
        waitUntil("the pet and type chosen", () -> ((Spinner) dialog.findViewById(R.id.spinner_mascotas)).getSelectedItemPosition() > 0
                && ((Spinner) dialog.findViewById(R.id.spinner_tipos_vacuna)).getSelectedItemPosition() > 0);
        assertEquals("Mishi", ((Spinner) dialog.findViewById(R.id.spinner_mascotas)).getSelectedItem());
        assertEquals("Triple felina", ((Spinner) dialog.findViewById(R.id.spinner_tipos_vacuna)).getSelectedItem());
        // The demo data has Mishi's Triple felina applied 340 days ago, and the dialog prefills it
        // in dd/MM/yyyy.
        LocalDate aplicada = LocalDate.now().minusDays(340);
        assertEquals(dmy(aplicada), ((EditText) dialog.findViewById(R.id.et_fecha_aplicacion)).getText().toString());

        LocalDate proxima = LocalDate.now().plusDays(10);
        pickDate(dialog, R.id.et_proxima_dosis, proxima);
        ((EditText) dialog.findViewById(R.id.et_observaciones)).setText("Adelantada por el viaje");
        dialog.findViewById(R.id.btn_guardar).performClick();
        waitForToast("✅  Vacuna actualizada correctamente");
        assertFalse(dialog.isShowing());

        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(500));
        // The test waits for the new note, then expects the edited card at index 2 with only its
        // next-dose date changed.
        waitUntil("the edited vaccine in the list", () -> cards(activity).toString().contains("Adelantada por el viaje"));
        String card = cards(activity).get(2);
        assertTrue(card, card.contains("Triple felina - Mishi\nAplicada: " + dmy(aplicada) + "\nPróxima: " + dmy(proxima) + "\n"));
        String server = vacunasOnServer();
        assertTrue(server, server.contains("\"proxima_dosis\":\"" + proxima + "\"")
                && server.contains("\"observaciones\":\"Adelantada por el viaje\""));
    }

    @Test
    public void deleteAVaccine() throws Exception {
        PerfilVacunasActivity activity = openDemoVacunas();
        clickOnCard(activity, "Tos de las perreras - Rocky", "🗑️ Borrar");
        AlertDialog confirm = ShadowAlertDialog.getLatestAlertDialog();
        // The confirmation message names both the vaccine type and the pet.
        assertEquals("¿Estás seguro de que quieres eliminar la vacuna Tos de las perreras de Rocky?",
                shadowOf(confirm).getMessage().toString());
        confirm.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        waitForToast("✅  Vacuna eliminada exitosamente");

        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(1000));
        // Removing Rocky's Tos de las perreras leaves 4 vaccines and drops the overdue counter
        // from 2 to 1, since it was one of the two overdue.
        waitUntil("the list without it", () -> cards(activity).size() == 4);
        assertFalse(cards(activity).toString().contains("Tos de las perreras"));
        assertEquals("4", text(activity, R.id.tv_total_vacunas));
        assertEquals("1", text(activity, R.id.tv_vencidas_vacunas));
        assertFalse(vacunasOnServer().contains("Tos de las perreras"));
    }

    @Test
    public void refusedChangesKeepTheDialogsAndTheList() throws Exception {
        PerfilVacunasActivity activity = openDemoVacunas();
        click(activity, R.id.btn_agregar_vacuna);
        Dialog agregar = ShadowDialog.getLatestDialog();
        waitUntil("the pets and types", () -> ((Spinner) agregar.findViewById(R.id.spinner_tipo_vacuna)).getCount() == 6);
        select(agregar, R.id.spinner_mascota, "1:Toby - Perro");
        select(agregar, R.id.spinner_tipo_vacuna, "Antirrábica");
        // An application date 2 days in the future is rejected by the server, and the add dialog
        // stays open with the error toast.
        pickDate(agregar, R.id.et_fecha_aplicacion, LocalDate.now().plusDays(2));
        agregar.findViewById(R.id.btn_guardar_vacuna).performClick();
        waitForToast("❌ Error:  Fecha de aplicación inválida");
        assertTrue(agregar.isShowing());
        agregar.findViewById(R.id.btn_cancelar_vacuna).performClick();

        clickOnCard(activity, "Antirrábica - Rocky", "✏️ Editar");
        Dialog editar = ShadowDialog.getLatestDialog();
        waitUntil("the pet and type chosen", () -> ((Spinner) editar.findViewById(R.id.spinner_mascotas)).getSelectedItemPosition() > 0
                && ((Spinner) editar.findViewById(R.id.spinner_tipos_vacuna)).getSelectedItemPosition() > 0);
        // A next dose 300 days in the past falls before Rocky's application date, so the server
        // refuses the edit and its message is shown inside the app's error prefix.
        pickDate(editar, R.id.et_proxima_dosis, LocalDate.now().minusDays(300));
        editar.findViewById(R.id.btn_guardar).performClick();
        waitForToast("❌ Error: ERROR: La próxima dosis debe ser posterior a la fecha de aplicación");
        assertTrue(editar.isShowing());
        editar.dismiss();

        clickOnCard(activity, "Antirrábica - Rocky", "🗑️ Borrar");
        // The negative button of the delete confirmation only shows a toast, and all 5 cards
        // remain.
        ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_NEGATIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals("Eliminación cancelada", ShadowToast.getTextOfLatestToast());
        assertEquals(5, cards(activity).size());
        String server = vacunasOnServer();
        // The server still reports 5 vaccines and still holds a next dose of today plus 165 days,
        // so none of the three refused actions changed anything.
        assertTrue(server, server.contains("\"total_vacunas\":5") && server.contains("\"proxima_dosis\":\"" + LocalDate.now().plusDays(165) + "\""));
    }

    @Test
    public void theAddDialogSavesOnceAndNotBeforeItsListsLoad() throws Exception {
        PerfilVacunasActivity activity = openDemoVacunas();
        activity.findViewById(R.id.btn_agregar_vacuna).performClick();
        Dialog dialog = ShadowDialog.getLatestDialog();
        View guardar = dialog.findViewById(R.id.btn_guardar_vacuna);
        guardar.performClick();
        assertEquals("❌ Complete todos los campos obligatorios (*)", ShadowToast.getTextOfLatestToast());

        waitUntil("the pets and types", () -> ((Spinner) dialog.findViewById(R.id.spinner_tipo_vacuna)).getCount() == 6);
        select(dialog, R.id.spinner_mascota, "3:Rocky - Perro");
        select(dialog, R.id.spinner_tipo_vacuna, "Leucemia felina");
        pickDate(dialog, R.id.et_fecha_aplicacion, LocalDate.now().plusDays(1));
        guardar.performClick();
        // Right after the tap, before any response, the save button is disabled so a second tap
        // cannot send a duplicate. It is enabled again once the error toast arrives.
        assertFalse("a second tap would send it again", guardar.isEnabled());
        waitForToast("❌ Error:  Fecha de aplicación inválida");
        assertTrue(guardar.isEnabled());
    }

    /** The session lapses while the dialogs load their lists, so they fall back to their samples. */
    @Test
    public void listsThatFailToLoadAreToldAndMoveNoVaccine() throws Exception {
        PerfilVacunasActivity activity = openDemoVacunas();
        // Emptying the cookie store of the client's shared cookie manager drops the session, so
        // the dialogs' list requests fail and they fill their spinners with sample entries
        // instead.
        ConexionHTTP.HttpClient.getCookieManager().getCookieStore().removeAll();
        click(activity, R.id.btn_agregar_vacuna);
        Dialog agregar = ShadowDialog.getLatestDialog();
        waitUntil("the sample lists", () -> ((Spinner) agregar.findViewById(R.id.spinner_tipo_vacuna)).getCount() > 0);
        assertTrue(ShadowToast.showedToast("⚠️ Error cargando mascotas: Error: No hay una sesión activa. Inicie sesión nuevamente."));
        agregar.dismiss();

        clickOnCard(activity, "Triple felina - Mishi", "✏️ Editar");
        Dialog editar = ShadowDialog.getLatestDialog();
        waitUntil("the sample lists", () -> ((Spinner) editar.findViewById(R.id.spinner_tipos_vacuna)).getCount() > 0);
        // Logging back in after the sample lists load makes the save reach the server with a
        // session. The refusal then comes from the unknown pet 'Max', not from a missing session.
        login(DEMO_EMAIL, DEMO_PASSWORD);
        select(editar, R.id.spinner_mascotas, "Max");
        select(editar, R.id.spinner_tipos_vacuna, "Pentavalente - VetCorp");
        editar.findViewById(R.id.btn_guardar).performClick();
        waitForToast("❌ Error: Exception: No se encontró la mascota 'Max'");
        // Mishi's Triple felina is still stored unchanged on the server.
        assertTrue(vacunasOnServer().contains("\"nombre_mascota\":\"Mishi\",\"tipo_vacuna\":\"Triple felina\""));
    }

    @Test
    public void aClientWithoutVaccinesSeesAnEmptyList() throws Exception {
        PerfilVacunasActivity activity = openVacunas("jorge.medina@correo.test", "cliente123");
        // With no vaccines the list holds a single placeholder entry, so size 1 signals that
        // loading finished.
        waitUntil("the empty list", () -> cards(activity).size() == 1);
        assertEquals("No hay vacunas que coincidan con el filtro seleccionado\n", cards(activity).get(0));
        assertEquals("0", text(activity, R.id.tv_total_vacunas));
        assertEquals("1", text(activity, R.id.tv_total_mascotas));
    }
}
