/*
 * Holds one hospitalization or emergency record for a pet. It has foreign IDs, clinical text, a
 * cost, and display names filled from related data. tipoRegistro decides whether getEstadoTexto
 * and getEstadoColorResource read the state through the emergency vocabulary or the normal one.
 * toJson and fromJson convert to and from org.json using snake_case keys; fromJson fills absent
 * keys with defaults and returns an empty record when parsing fails. estado is read as a lowercase
 * code, and fecha as yyyy-MM-dd by the history filter.
 */
package com.example.myapplication;

import org.json.JSONObject;

public class Internacion {
    private int id;
    private int idMascota;
    private int idVeterinario;
    /**
     * 0 is the int default here when no surgeon ID is given by a constructor, setter or JSON key.
     */
    private int idCirujano;
    /**
     * A lowercase code such as "internado" or "en_cirugia". Every comparison lowercases it first,
     * so the stored case does not matter.
     */
    private String estado;
    /**
     * HistorialFilterManager parses this as yyyy-MM-dd. Any other form makes date filters keep the
     * record.
     */
    private String fecha;
    private String hora;
    /**
     * isActiva reads a null or empty value here as "not yet discharged".
     */
    private String fechaAlta;
    private String motivo;
    private String sintomasObservados;
    private String diagnostico;
    private String tratamiento;
    private String medicamentosAplicados;
    private String observaciones;
    private String observacionesCirujano;
    private String recomendaciones;
    /**
     * A value of zero or less is left out of the cost total in
     * HistorialFilterManager.obtenerEstadisticas.
     */
    private double costo;

    // Campos adicionales para mostrar datos relacionados
    private String nombreMascota;
    private String nombreVeterinario;
    private String apellidoVeterinario;
    private String nombreCirujano;
    private String apellidoCirujano;
    private String tipoDetalle;
    private String estadoColor;
    private String mascota; // Para información formateada de la mascota
    /**
     * A null value is treated as an internacion by isInternacion, and fromJson defaults a missing
     * key to "internacion".
     */
    private String tipoRegistro; // "internacion" o "emergencia"
    private String gravedad; // Para emergencias

    // Constructor vacío
    public Internacion() {}

    // Constructor básico
    public Internacion(int id, int idMascota, String estado, String fecha, String motivo) {
        // Only these five fields are set. The other IDs and the cost stay 0, and the strings stay
        // null, so isActiva is true and isInternacion is true.
        this.id = id;
        this.idMascota = idMascota;
        this.estado = estado;
        this.fecha = fecha;
        this.motivo = motivo;
    }

    // Constructor completo
    public Internacion(int id, int idMascota, int idVeterinario, int idCirujano, String estado,
                       String fecha, String hora, String fechaAlta, String motivo,
                       String sintomasObservados, String diagnostico, String tratamiento,
                       String medicamentosAplicados, String observaciones,
                       String observacionesCirujano, String recomendaciones, double costo,
                       String nombreMascota, String nombreVeterinario, String apellidoVeterinario,
                       String nombreCirujano, String apellidoCirujano, String tipoDetalle,
                       String estadoColor, String mascota) {
        // Sets every field except tipoRegistro and gravedad, which stay null. A record built this
        // way counts as an internacion, not an emergency.
        this.id = id;
        this.idMascota = idMascota;
        this.idVeterinario = idVeterinario;
        this.idCirujano = idCirujano;
        this.estado = estado;
        this.fecha = fecha;
        this.hora = hora;
        this.fechaAlta = fechaAlta;
        this.motivo = motivo;
        this.sintomasObservados = sintomasObservados;
        this.diagnostico = diagnostico;
        this.tratamiento = tratamiento;
        this.medicamentosAplicados = medicamentosAplicados;
        this.observaciones = observaciones;
        this.observacionesCirujano = observacionesCirujano;
        this.recomendaciones = recomendaciones;
        this.costo = costo;
        this.nombreMascota = nombreMascota;
        this.nombreVeterinario = nombreVeterinario;
        this.apellidoVeterinario = apellidoVeterinario;
        this.nombreCirujano = nombreCirujano;
        this.apellidoCirujano = apellidoCirujano;
        this.tipoDetalle = tipoDetalle;
        this.estadoColor = estadoColor;
        this.mascota = mascota;
    }

    // Getters y Setters
    public int getId() { return id; }
    public void setId(int id) { this.id = id; }

    public int getIdMascota() { return idMascota; }
    public void setIdMascota(int idMascota) { this.idMascota = idMascota; }

    public int getIdVeterinario() { return idVeterinario; }
    public void setIdVeterinario(int idVeterinario) { this.idVeterinario = idVeterinario; }

    public int getIdCirujano() { return idCirujano; }
    public void setIdCirujano(int idCirujano) { this.idCirujano = idCirujano; }

    public String getEstado() { return estado; }
    public void setEstado(String estado) { this.estado = estado; }

    public String getFecha() { return fecha; }
    public void setFecha(String fecha) { this.fecha = fecha; }

    public String getHora() { return hora; }
    public void setHora(String hora) { this.hora = hora; }

    public String getFechaAlta() { return fechaAlta; }
    public void setFechaAlta(String fechaAlta) { this.fechaAlta = fechaAlta; }

    public String getMotivo() { return motivo; }
    public void setMotivo(String motivo) { this.motivo = motivo; }

    public String getSintomasObservados() { return sintomasObservados; }
    public void setSintomasObservados(String sintomasObservados) {
        this.sintomasObservados = sintomasObservados;
    }

    public String getDiagnostico() { return diagnostico; }
    public void setDiagnostico(String diagnostico) { this.diagnostico = diagnostico; }

    public String getTratamiento() { return tratamiento; }
    public void setTratamiento(String tratamiento) { this.tratamiento = tratamiento; }

    public String getMedicamentosAplicados() { return medicamentosAplicados; }
    public void setMedicamentosAplicados(String medicamentosAplicados) {
        this.medicamentosAplicados = medicamentosAplicados;
    }

    public String getObservaciones() { return observaciones; }
    public void setObservaciones(String observaciones) { this.observaciones = observaciones; }

    public String getObservacionesCirujano() { return observacionesCirujano; }
    public void setObservacionesCirujano(String observacionesCirujano) {
        this.observacionesCirujano = observacionesCirujano;
    }

    public String getRecomendaciones() { return recomendaciones; }
    public void setRecomendaciones(String recomendaciones) {
        this.recomendaciones = recomendaciones;
    }

    public double getCosto() { return costo; }
    public void setCosto(double costo) { this.costo = costo; }

    public String getNombreMascota() { return nombreMascota; }
    public void setNombreMascota(String nombreMascota) { this.nombreMascota = nombreMascota; }

    public String getNombreVeterinario() { return nombreVeterinario; }
    public void setNombreVeterinario(String nombreVeterinario) {
        this.nombreVeterinario = nombreVeterinario;
    }

    public String getApellidoVeterinario() { return apellidoVeterinario; }
    public void setApellidoVeterinario(String apellidoVeterinario) {
        this.apellidoVeterinario = apellidoVeterinario;
    }

    public String getNombreCirujano() { return nombreCirujano; }
    public void setNombreCirujano(String nombreCirujano) { this.nombreCirujano = nombreCirujano; }

    public String getApellidoCirujano() { return apellidoCirujano; }
    public void setApellidoCirujano(String apellidoCirujano) {
        this.apellidoCirujano = apellidoCirujano;
    }

    public String getTipoDetalle() { return tipoDetalle; }
    public void setTipoDetalle(String tipoDetalle) { this.tipoDetalle = tipoDetalle; }

    public String getEstadoColor() { return estadoColor; }
    public void setEstadoColor(String estadoColor) { this.estadoColor = estadoColor; }

    public String getMascota() { return mascota; }
    public void setMascota(String mascota) { this.mascota = mascota; }

    public String getTipoRegistro() { return tipoRegistro; }
    public void setTipoRegistro(String tipoRegistro) { this.tipoRegistro = tipoRegistro; }

    public String getGravedad() { return gravedad; }
    public void setGravedad(String gravedad) { this.gravedad = gravedad; }

    // Métodos helper
    public boolean isEmergencia() {
        // Case-insensitive. A tipoRegistro that is neither "emergencia" nor "internacion" makes
        // this and isInternacion both false.
        return "emergencia".equalsIgnoreCase(tipoRegistro);
    }

    public boolean isInternacion() {
        // A null type counts as an internacion, but getEstadoTexto and getEstadoColorResource only
        // test isEmergencia. Any non-emergency record, whatever its type, uses the normal
        // vocabulary there.
        return tipoRegistro == null || "internacion".equalsIgnoreCase(tipoRegistro);
    }

    /**
     * Maps a state code to a display label, ignoring case. "alta" and "alta_completa" both give
     * "Alta Completa". An unknown code is returned as stored, so new states still show some text.
     */
    public String getEstadoTexto() {
        if (estado == null) return "Desconocido";

        if (isEmergencia()) {
            // Estados para emergencias
            switch (estado.toLowerCase()) {
                case "en_atencion":
                    return "En Atención";
                case "estable":
                    return "Estable";
                case "critico":
                    return "Crítico";
                case "en_recuperacion":
                    return "En Recuperación";
                case "fallecido":
                    return "Fallecido";
                case "alta":
                case "alta_completa":
                    return "Alta Completa";
                default:
                    return estado;
            }
        } else {
            // Estados para internaciones normales
            switch (estado.toLowerCase()) {
                case "sin_cirujano_asignado":
                    return "Sin Cirujano";
                case "internado":
                    return "Internado";
                case "asignado_cirujano":
                    return "Cirujano Asignado";
                case "en_cirugia":
                    return "En Cirugía";
                case "cirugia_terminada":
                    return "Cirugía Terminada";
                case "en_recuperacion":
                    return "En Recuperación";
                case "fallecido":
                    return "Fallecido";
                case "alta":
                case "alta_completa":
                    return "Alta Completa";
                default:
                    return estado;
            }
        }
    }

    /**
     * Reads only fechaAlta, and isCompletada reads only estado. So a record in state "alta" with
     * an empty fechaAlta is both active and completed.
     */
    public boolean isActiva() {
        return fechaAlta == null || fechaAlta.isEmpty();
    }

    /**
     * Unlike the label mapping, this accepts "alta" but not "alta_completa".
     */
    public boolean isCompletada() {
        return "alta".equalsIgnoreCase(estado) || "fallecido".equalsIgnoreCase(estado);
    }

    /**
     * Returns Android framework color resource IDs, not ARGB values; callers resolve them to
     * colors. The same mapping split applies here as in getEstadoTexto: isEmergencia picks the
     * branch, and unknown codes give darker_gray.
     */
    public int getEstadoColorResource() {
        if (isEmergencia()) {
            // Colores para emergencias
            switch (estado.toLowerCase()) {
                case "en_atencion":
                    return android.R.color.holo_red_light;
                case "critico":
                    return android.R.color.holo_red_dark;
                case "estable":
                    return android.R.color.holo_blue_light;
                case "en_recuperacion":
                    return android.R.color.holo_orange_light;
                case "fallecido":
                    return android.R.color.darker_gray;
                case "alta":
                case "alta_completa":
                    return android.R.color.holo_green_light;
                default:
                    return android.R.color.darker_gray;
            }
        } else {
            // Colores para internaciones normales
            switch (estado.toLowerCase()) {
                case "sin_cirujano_asignado":
                    return android.R.color.holo_orange_light;
                case "internado":
                    return android.R.color.holo_blue_light;
                case "asignado_cirujano":
                    return android.R.color.holo_purple;
                case "en_cirugia":
                    return android.R.color.holo_red_light;
                case "cirugia_terminada":
                    return android.R.color.holo_orange_dark;
                case "en_recuperacion":
                    return android.R.color.holo_blue_light;
                case "alta":
                case "alta_completa":
                    return android.R.color.holo_green_light;
                case "fallecido":
                    return android.R.color.darker_gray;
                default:
                    return android.R.color.darker_gray;
            }
        }
    }

    /**
     * Writes all fields under snake_case keys. org.json's put removes a key when its value is
     * null, so null fields are left out of the output. Any exception while building the JSON
     * returns "{}" instead of throwing.
     */
    public String toJson() {
        try {
            JSONObject json = new JSONObject();
            json.put("id", id);
            json.put("id_mascota", idMascota);
            json.put("id_veterinario", idVeterinario);
            json.put("id_cirujano", idCirujano);
            json.put("estado", estado);
            json.put("fecha", fecha);
            json.put("hora", hora);
            json.put("fecha_alta", fechaAlta);
            json.put("motivo", motivo);
            json.put("sintomas_observados", sintomasObservados);
            json.put("diagnostico", diagnostico);
            json.put("tratamiento", tratamiento);
            json.put("medicamentos_aplicados", medicamentosAplicados);
            json.put("observaciones", observaciones);
            json.put("observaciones_cirujano", observacionesCirujano);
            json.put("recomendaciones", recomendaciones);
            // A double cost that is NaN or infinite makes put throw, and the method then returns
            // "{}".
            json.put("costo", costo);
            json.put("nombre_mascota", nombreMascota);
            json.put("nombre_veterinario", nombreVeterinario);
            json.put("apellido_veterinario", apellidoVeterinario);
            json.put("nombre_cirujano", nombreCirujano);
            json.put("apellido_cirujano", apellidoCirujano);
            json.put("tipo_detalle", tipoDetalle);
            json.put("estado_color", estadoColor);
            json.put("mascota", mascota);
            json.put("tipo_registro", tipoRegistro);
            json.put("gravedad", gravedad);
            return json.toString();
        } catch (Exception e) {
            return "{}";
        }
    }

    /**
     * Each key is optional and gets a default when absent. Ints and the cost become 0, most
     * strings become "", and tipo_registro becomes "internacion". A null field sent through toJson
     * therefore comes back as "". Malformed input, or a null string, returns a fresh empty
     * Internacion rather than null.
     */
    public static Internacion fromJson(String jsonString) {
        try {
            JSONObject json = new JSONObject(jsonString);
            Internacion internacion = new Internacion();
            internacion.setId(json.optInt("id", 0));
            internacion.setIdMascota(json.optInt("id_mascota", 0));
            internacion.setIdVeterinario(json.optInt("id_veterinario", 0));
            internacion.setIdCirujano(json.optInt("id_cirujano", 0));
            internacion.setEstado(json.optString("estado", ""));
            internacion.setFecha(json.optString("fecha", ""));
            internacion.setHora(json.optString("hora", ""));
            // A missing fecha_alta becomes "", which isActiva treats as still active.
            internacion.setFechaAlta(json.optString("fecha_alta", ""));
            internacion.setMotivo(json.optString("motivo", ""));
            internacion.setSintomasObservados(json.optString("sintomas_observados", ""));
            internacion.setDiagnostico(json.optString("diagnostico", ""));
            internacion.setTratamiento(json.optString("tratamiento", ""));
            internacion.setMedicamentosAplicados(json.optString("medicamentos_aplicados", ""));
            internacion.setObservaciones(json.optString("observaciones", ""));
            internacion.setObservacionesCirujano(json.optString("observaciones_cirujano", ""));
            internacion.setRecomendaciones(json.optString("recomendaciones", ""));
            internacion.setCosto(json.optDouble("costo", 0.0));
            internacion.setNombreMascota(json.optString("nombre_mascota", ""));
            internacion.setNombreVeterinario(json.optString("nombre_veterinario", ""));
            internacion.setApellidoVeterinario(json.optString("apellido_veterinario", ""));
            internacion.setNombreCirujano(json.optString("nombre_cirujano", ""));
            internacion.setApellidoCirujano(json.optString("apellido_cirujano", ""));
            internacion.setTipoDetalle(json.optString("tipo_detalle", ""));
            internacion.setEstadoColor(json.optString("estado_color", ""));
            internacion.setMascota(json.optString("mascota", ""));
            // Defaulting to "internacion" keeps older JSON that has no type key in the normal
            // state vocabulary.
            internacion.setTipoRegistro(json.optString("tipo_registro", "internacion"));
            internacion.setGravedad(json.optString("gravedad", ""));
            return internacion;
        } catch (Exception e) {
            return new Internacion();
        }
    }

    @Override
    public String toString() {
        // Shows only id, pet name, state, date and reason. Null fields print as "null".
        return "Internacion{" +
                "id=" + id +
                ", mascota='" + nombreMascota + '\'' +
                ", estado='" + estado + '\'' +
                ", fecha='" + fecha + '\'' +
                ", motivo='" + motivo + '\'' +
                '}';
    }
}
