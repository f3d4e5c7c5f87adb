// Stand-in for the veterinary clinic's API server, written for the app's tests and local runs:
// booking an appointment (branches, services, vets, their weekly hours).
package com.example.stubs;

import static com.example.stubs.ApiServer.i;
import static com.example.stubs.ApiServer.ok;
import static com.example.stubs.ApiServer.s;

import com.example.stubs.ApiServer.Fail;
import com.example.stubs.ApiServer.Req;
import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;

import java.time.LocalDate;
import java.time.LocalDateTime;
import java.time.LocalTime;
import java.util.ArrayList;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Locale;
import java.util.Set;

/** The six booking steps: pet, branch, service, vet, day, hour. */
final class Reservas {
    /** Appointments start every 30 minutes within a vet's hours. */
    private static final int MINUTOS_POR_TURNO = 30;

    private final ApiServer db;

    Reservas(ApiServer db) {
        this.db = db;
        db.on("cliente/servicios/servicios-mascotas.php", true, this::mascotas);
        db.on("cliente/servicios/servicios-sucursales.php", true, this::sucursales);
        db.on("cliente/servicios/servicios-veterinarios.php", true, this::veterinarios);
        db.on("cliente/servicios/servicios-dias-veterinario.php", true, this::dias);
        db.on("cliente/servicios/servicios-horarios.php", true, this::horarios);
        db.on("cliente/turnos/servicios-reserva.php", true, this::reservar);
    }

    private static boolean contiene(JsonObject o, String lista, int id) {
        JsonArray a = o.getAsJsonArray(lista);
        if (a != null) {
            for (JsonElement e : a) {
                if (e.getAsInt() == id) {
                    return true;
                }
            }
        }
        return false;
    }

    /** The vet's weekly hours, at one branch, or at all when sucursal is 0. */
    private static List<JsonObject> horariosDe(JsonObject vet, int sucursal) {
        List<JsonObject> out = new ArrayList<>();
        for (JsonElement h : vet.getAsJsonArray("horarios")) {
            if (sucursal <= 0 || i(h.getAsJsonObject(), "id_sucursal") == sucursal) {
                out.add(h.getAsJsonObject());
            }
        }
        return out;
    }

    /** Every start time the vet has that day (at that branch), taken or not. */
    private static List<String> franjas(JsonObject vet, int sucursal, LocalDate fecha) {
        List<String> out = new ArrayList<>();
        for (JsonObject h : horariosDe(vet, sucursal)) {
            if (s(h, "dia").equals(ApiServer.dia(fecha))) {
                LocalTime hasta = LocalTime.parse(s(h, "hasta"));
                for (LocalTime t = LocalTime.parse(s(h, "desde")); t.isBefore(hasta); t = t.plusMinutes(MINUTOS_POR_TURNO)) {
                    out.add(t.toString());
                }
            }
        }
        return out;
    }

    /** Hours of the vet already booked that day (cancelled appointments free theirs). */
    private Set<String> ocupadas(int vet, LocalDate fecha) {
        Set<String> out = new LinkedHashSet<>();
        for (JsonObject t : db.t("turnos")) {
            if (i(t, "id_veterinario") == vet && s(t, "fecha").equals(fecha.toString()) && !s(t, "estado").equals("cancelado")) {
                out.add(s(t, "hora"));
            }
        }
        return out;
    }

    private JsonObject vet(int id) {
        JsonObject v = db.byId("veterinarios", id);
        if (v == null) {
            throw new Fail(200, "Veterinario no encontrado");
        }
        return v;
    }

    /** GET: the client's pets, with their age. */
    private JsonObject mascotas(Req r) {
        List<JsonObject> out = new ArrayList<>();
        for (JsonObject m : db.mascotasDe(r.cliente)) {
            out.add(Cuentas.mascota(m));
        }
        JsonObject res = ok(null);
        res.add("mascotas", ApiServer.array(out));
        return res;
    }

    /** GET: branches with their services as "id|nombre|descripcion|duracion|precio;...". */
    private JsonObject sucursales(Req r) {
        List<JsonObject> out = new ArrayList<>();
        for (JsonObject suc : db.t("sucursales")) {
            List<String> servicios = new ArrayList<>();
            for (JsonObject sv : db.t("servicios")) {
                if (contiene(suc, "servicios", i(sv, "id"))) {
                    servicios.add(i(sv, "id") + "|" + s(sv, "nombre") + "|" + s(sv, "descripcion") + "|" + i(sv, "duracion")
                            + "|" + String.format(Locale.ROOT, "%.2f", ApiServer.d(sv, "precio")));
                }
            }
            JsonObject o = new JsonObject();
            o.add("id", suc.get("id"));
            o.addProperty("nombre", s(suc, "nombre"));
            o.addProperty("direccion", s(suc, "direccion"));
            o.addProperty("telefono", s(suc, "telefono"));
            o.addProperty("servicios_data", String.join(";", servicios));
            out.add(o);
        }
        JsonObject res = ok(null);
        res.add("sucursales", ApiServer.array(out));
        return res;
    }

    /** GET ?servicio=S&sucursal=B: the vets who give that service at that branch. */
    private JsonObject veterinarios(Req r) {
        int servicio = r.q("servicio");
        int sucursal = r.q("sucursal");
        JsonObject suc = db.byId("sucursales", sucursal);
        List<JsonObject> out = new ArrayList<>();
        for (JsonObject v : db.t("veterinarios")) {
            List<JsonObject> horarios = horariosDe(v, sucursal);
            if (suc == null || !contiene(suc, "servicios", servicio) || !contiene(v, "servicios", servicio) || horarios.isEmpty()) {
                continue;
            }
            List<String> texto = new ArrayList<>();
            for (JsonObject h : horarios) {
                String dia = s(h, "dia");
                texto.add(dia.substring(0, 1).toUpperCase(Locale.ROOT) + dia.substring(1) + " " + s(h, "desde") + "-" + s(h, "hasta"));
            }
            JsonObject o = new JsonObject();
            o.add("id", v.get("id"));
            o.addProperty("nombre", ApiServer.nombreCompleto(v));
            o.addProperty("especialidad", s(v, "especialidad"));
            o.addProperty("horarios", String.join(", ", texto));
            o.addProperty("url_foto", s(v, "url_foto"));
            out.add(o);
        }
        JsonObject res = ok(null);
        res.add("veterinarios", ApiServer.array(out));
        return res;
    }

    /** GET ?veterinario=V&servicio=S&sucursal=B: the weekdays the vet works there, Monday first. */
    private JsonObject dias(Req r) {
        JsonObject v = vet(r.q("veterinario"));
        JsonArray dias = new JsonArray();
        for (String dia : ApiServer.DIAS) {
            for (JsonObject h : horariosDe(v, r.q("sucursal"))) {
                if (s(h, "dia").equals(dia)) {
                    dias.add(dia);
                    break;
                }
            }
        }
        JsonObject res = ok(null);
        res.add("dias", dias);
        return res;
    }

    /** GET ?veterinario=V&fecha=dd-MM-yyyy&servicio=S&sucursal=B: that day's free and booked hours. */
    private JsonObject horarios(Req r) {
        JsonObject v = vet(r.q("veterinario"));
        LocalDate fecha = ApiServer.fecha(r.query.getOrDefault("fecha", ""));
        if (fecha == null) {
            throw new Fail(200, "Fecha inválida");
        }
        Set<String> ocupadas = ocupadas(i(v, "id"), fecha);
        JsonArray libres = new JsonArray();
        JsonArray tomadas = new JsonArray();
        for (String hora : franjas(v, r.q("sucursal"), fecha)) {
            if (!LocalDateTime.of(fecha, LocalTime.parse(hora)).isAfter(LocalDateTime.now())) {
                continue;
            }
            (ocupadas.contains(hora) ? tomadas : libres).add(hora);
        }
        JsonObject res = ok(null);
        res.add("horarios_disponibles", libres);
        res.add("horarios_ocupados", tomadas);
        return res;
    }

    /** POST {id_mascota, id_sucursal, id_veterinario, id_servicio, fecha dd-MM-yyyy, hora}: a pending appointment. */
    private JsonObject reservar(Req r) {
        JsonObject b = r.json();
        JsonObject m = db.mascotaDe(r.cliente, i(b, "id_mascota"));
        if (m == null) {
            throw new Fail(200, "La mascota no pertenece al cliente");
        }
        JsonObject suc = db.byId("sucursales", i(b, "id_sucursal"));
        JsonObject servicio = db.byId("servicios", i(b, "id_servicio"));
        if (suc == null || servicio == null || !contiene(suc, "servicios", i(servicio, "id"))) {
            throw new Fail(200, "El servicio no se ofrece en esa sucursal");
        }
        JsonObject v = vet(i(b, "id_veterinario"));
        if (!contiene(v, "servicios", i(servicio, "id"))) {
            throw new Fail(200, "El veterinario no realiza ese servicio");
        }
        LocalDate fecha = ApiServer.fecha(s(b, "fecha"));
        String hora = s(b, "hora").trim();
        if (fecha == null || !hora.matches("\\d{1,2}:\\d{2}(:\\d{2})?")) {
            throw new Fail(200, "Fecha u hora inválida");
        }
        hora = LocalTime.parse(hora.length() == 4 ? "0" + hora : hora).toString();
        if (!franjas(v, i(suc, "id"), fecha).contains(hora)) {
            throw new Fail(200, "El veterinario no atiende en ese día y horario");
        }
        if (!LocalDateTime.of(fecha, LocalTime.parse(hora)).isAfter(LocalDateTime.now())) {
            throw new Fail(200, "No se puede reservar un horario pasado");
        }
        if (ocupadas(i(v, "id"), fecha).contains(hora)) {
            throw new Fail(200, "El horario " + hora + " ya está ocupado. Elegí otro horario.");
        }
        JsonObject t = new JsonObject();
        t.add("id_mascota", m.get("id"));
        t.add("id_sucursal", suc.get("id"));
        t.add("id_veterinario", v.get("id"));
        t.add("id_servicio", servicio.get("id"));
        t.addProperty("fecha", fecha.toString());
        t.addProperty("hora", hora);
        t.addProperty("estado", "pendiente");
        db.insert("turnos", t);
        JsonObject res = ok("Turno reservado para " + s(m, "nombre") + " el " + ApiServer.dmy(fecha.toString()) + " a las " + hora);
        res.addProperty("id_turno", i(t, "id"));
        return res;
    }
}
