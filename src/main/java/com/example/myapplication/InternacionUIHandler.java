/*
 * Builds Android card views in code for one Internacion record, either an internment or an
 * emergency, with badges, pet and staff lines, medical text fields, a discharge date and a cost.
 * crearCardInternacion assembles a card from four private section builders in a fixed
 * top-to-bottom order. crearCardInternacionHistorial builds a second, denser card inline, with its
 * own state labels, colours and date formats. Every builder only reads getters of the record
 * passed in, and every view constructor and the dp-to-pixel conversion use the stored Context.
 * State and severity strings are lowercased and matched against fixed keys to pick colours and
 * labels, with grey or the raw text as the fallback. The date helpers turn yyyy-MM-dd text into
 * display forms and return the input unchanged when it cannot be parsed.
 */
package com.example.myapplication;

import android.content.Context;
import android.graphics.Color;
import android.graphics.Typeface;
import android.graphics.drawable.GradientDrawable;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.TextView;

import java.text.DecimalFormat;
import java.text.DecimalFormatSymbols;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;

/**
 * Its only state is the Context, so one instance can build any number of cards. Each public call
 * returns a new view tree with no parent, which the caller must add to a container before it is
 * shown.
 */
public class InternacionUIHandler {

    /**
     * Used as the constructor argument of every view and drawable host built here, and read by
     * dpToPx for display metrics, so it must be set before any card is built.
     */
    private Context context;

    /**
     * The Context is stored as given and kept for the handler's lifetime; every later build call
     * depends on it.
     */
    public InternacionUIHandler(Context context) {
        this.context = context;
    }

    // Método principal para crear card de internación completo
    public View crearCardInternacion(Internacion internacion) {

        // Card principal
        LinearLayout card = new LinearLayout(context);
        // The sections are appended in the order header, main info, medical fields, footer, and
        // the vertical orientation stacks them in that order, so reordering the addView calls
        // below reorders the card.
        card.setOrientation(LinearLayout.VERTICAL);
        LinearLayout.LayoutParams cardParams = new LinearLayout.LayoutParams(
                LinearLayout.LayoutParams.MATCH_PARENT,
                LinearLayout.LayoutParams.WRAP_CONTENT);
        // These margins are raw pixel values, not passed through dpToPx like the corner radius,
        // stroke and padding below, so their physical size changes with screen density.
        cardParams.setMargins(16, 8, 16, 8);
        card.setLayoutParams(cardParams);

        // Fondo de la card
        GradientDrawable cardBackground = new GradientDrawable();
        cardBackground.setColor(Color.WHITE);
        // The radius, stroke and padding are converted from dp. With a density of 2.75, for
        // example, 12 dp becomes 33 px and 1 dp truncates to 2 px in dpToPx.
        cardBackground.setCornerRadius(dpToPx(12));
        cardBackground.setStroke(dpToPx(1), Color.parseColor("#E5E7EB"));
        card.setBackground(cardBackground);
        card.setPadding(dpToPx(16), dpToPx(16), dpToPx(16), dpToPx(16));

        // 1. Header con badges y fecha
        LinearLayout headerLayout = crearHeaderInternacion(internacion);
        card.addView(headerLayout);

        // 2. Información principal
        LinearLayout infoLayout = crearInfoPrincipal(internacion);
        card.addView(infoLayout);

        // 3. Información médica
        LinearLayout medicalLayout = crearInfoMedica(internacion);
        card.addView(medicalLayout);

        // 4. Footer con alta y costo
        LinearLayout footerLayout = crearFooterInternacion(internacion);
        card.addView(footerLayout);

        // The returned card carries LinearLayout params with full parent width and content height.
        return card;
    }

    /**
     * Builds one horizontal row: a nested row of badges (type, an optional severity, then state)
     * at the start, followed by the date-and-time text, which receives the leftover width.
     */
    private LinearLayout crearHeaderInternacion(Internacion internacion) {
        LinearLayout headerLayout = new LinearLayout(context);
        headerLayout.setOrientation(LinearLayout.HORIZONTAL);
        headerLayout.setLayoutParams(new LinearLayout.LayoutParams(
                LinearLayout.LayoutParams.MATCH_PARENT,
                LinearLayout.LayoutParams.WRAP_CONTENT));

        // Contenedor de badges a la izquierda
        LinearLayout badgesLayout = new LinearLayout(context);
        badgesLayout.setOrientation(LinearLayout.HORIZONTAL);
        badgesLayout.setLayoutParams(new LinearLayout.LayoutParams(
                LinearLayout.LayoutParams.WRAP_CONTENT,
                LinearLayout.LayoutParams.WRAP_CONTENT));

        // Tag de tipo (Emergencia/Internación)
        TextView tvTipoBadge = new TextView(context);
        // isEmergencia is read here for the label, again for the badge colour and again in the
        // severity condition, so for a given record all three agree.
        String tipoTexto = internacion.isEmergencia() ? "Emergencia" : "Internación";
        tvTipoBadge.setText(tipoTexto);
        tvTipoBadge.setTextSize(TypedValue.COMPLEX_UNIT_SP, 10);
        tvTipoBadge.setTextColor(Color.WHITE);
        tvTipoBadge.setTypeface(null, Typeface.BOLD);
        tvTipoBadge.setPadding(dpToPx(8), dpToPx(4), dpToPx(8), dpToPx(4));

        GradientDrawable tipoBackground = new GradientDrawable();
        tipoBackground.setCornerRadius(dpToPx(12));
        // Red for emergencies, purple otherwise; the same flag also picks the default title in
        // crearInfoPrincipal.
        tipoBackground.setColor(Color.parseColor(internacion.isEmergencia() ? "#DC2626" : "#9333EA"));
        tvTipoBadge.setBackground(tipoBackground);

        LinearLayout.LayoutParams tipoParams = new LinearLayout.LayoutParams(
                LinearLayout.LayoutParams.WRAP_CONTENT,
                LinearLayout.LayoutParams.WRAP_CONTENT);
        // A 6 dp end margin spaces each badge from the next one in the row.
        tipoParams.setMargins(0, 0, dpToPx(6), 0);
        tvTipoBadge.setLayoutParams(tipoParams);

        badgesLayout.addView(tvTipoBadge);

        // Tag de gravedad (solo para emergencias, alineado a la izquierda)
        if (internacion.isEmergencia() && internacion.getGravedad() != null && !internacion.getGravedad().isEmpty()) {
            // Reached only for emergencies with a non-null, non-empty severity; internment records
            // never get this badge, even when they carry a severity.
            TextView tvGravedad = new TextView(context);
            // The display text and the colour are derived separately from the same raw value.
            // Stored "MODERADA" shows as "Moderada", and obtenerColorGravedad lowercases it again
            // to find amber.
            String gravedadTexto = capitalizarPrimeraLetra(internacion.getGravedad());
            tvGravedad.setText(gravedadTexto);
            tvGravedad.setTextSize(TypedValue.COMPLEX_UNIT_SP, 10);
            tvGravedad.setTextColor(Color.WHITE);
            tvGravedad.setTypeface(null, Typeface.BOLD);
            tvGravedad.setPadding(dpToPx(8), dpToPx(4), dpToPx(8), dpToPx(4));

            GradientDrawable gravedadBackground = new GradientDrawable();
            gravedadBackground.setCornerRadius(dpToPx(12));
            gravedadBackground.setColor(obtenerColorGravedad(internacion.getGravedad()));
            tvGravedad.setBackground(gravedadBackground);

            LinearLayout.LayoutParams gravedadParams = new LinearLayout.LayoutParams(
                    LinearLayout.LayoutParams.WRAP_CONTENT,
                    LinearLayout.LayoutParams.WRAP_CONTENT);
            gravedadParams.setMargins(0, 0, dpToPx(6), 0);
            tvGravedad.setLayoutParams(gravedadParams);

            badgesLayout.addView(tvGravedad);
        }

        // Tag de estado
        TextView tvEstado = new TextView(context);
        // The label comes from the record's getEstadoTexto, while the colour comes from
        // obtenerColorEstado in this class, which falls back to grey for any state it does not
        // list.
        tvEstado.setText(internacion.getEstadoTexto());
        tvEstado.setTextSize(TypedValue.COMPLEX_UNIT_SP, 12);
        tvEstado.setTextColor(Color.WHITE);
        tvEstado.setTypeface(null, Typeface.BOLD);
        tvEstado.setPadding(dpToPx(8), dpToPx(4), dpToPx(8), dpToPx(4));

        GradientDrawable estadoBackground = new GradientDrawable();
        estadoBackground.setCornerRadius(dpToPx(12));
        estadoBackground.setColor(obtenerColorEstado(internacion));
        tvEstado.setBackground(estadoBackground);

        LinearLayout.LayoutParams estadoParams = new LinearLayout.LayoutParams(
                LinearLayout.LayoutParams.WRAP_CONTENT,
                LinearLayout.LayoutParams.WRAP_CONTENT);
        // A wider 12 dp end margin on the last badge separates the badge group from the date text.
        estadoParams.setMargins(0, 0, dpToPx(12), 0);
        tvEstado.setLayoutParams(estadoParams);

        badgesLayout.addView(tvEstado);

        // Fecha y hora en la misma línea (derecha)
        TextView tvFechaHora = new TextView(context);
        // Gives "dd/MM/yyyy - hora" when the time is present and parsing succeeds, just the
        // reformatted date when the time is empty, and the raw fecha when parsing fails.
        String fechaHora = formatearFechaHora(internacion.getFecha(), internacion.getHora());
        tvFechaHora.setText(fechaHora);
        tvFechaHora.setTextSize(TypedValue.COMPLEX_UNIT_SP, 14);
        tvFechaHora.setTextColor(Color.parseColor("#6B7280"));

        LinearLayout.LayoutParams fechaParams = new LinearLayout.LayoutParams(
                LinearLayout.LayoutParams.WRAP_CONTENT,
                LinearLayout.LayoutParams.WRAP_CONTENT);
        // A weight of 1 with wrap-content width lets this text take all the header width left
        // after the badges, so the badges keep their natural size.
        fechaParams.weight = 1;
        tvFechaHora.setLayoutParams(fechaParams);

        // The badge group is added first, so it sits at the start of the row and the date follows
        // it.
        headerLayout.addView(badgesLayout);
        headerLayout.addView(tvFechaHora);

        return headerLayout;
    }

    /**
     * Stacks the title, the pet-and-vet line and, when a surgeon first name exists, a surgeon
     * line, with a 12 dp gap above the block.
     */
    private LinearLayout crearInfoPrincipal(Internacion internacion) {
        LinearLayout infoLayout = new LinearLayout(context);
        infoLayout.setOrientation(LinearLayout.VERTICAL);
        LinearLayout.LayoutParams infoParams = new LinearLayout.LayoutParams(
                LinearLayout.LayoutParams.MATCH_PARENT,
                LinearLayout.LayoutParams.WRAP_CONTENT);
        infoParams.setMargins(0, dpToPx(12), 0, 0);
        infoLayout.setLayoutParams(infoParams);

        // Título principal
        TextView tvTitulo = new TextView(context);
        // The type word is only the fallback; any non-null, non-empty getTipoDetalle replaces it
        // as the title.
        String titulo = internacion.isEmergencia() ? "Emergencia" : "Internación";
        if (internacion.getTipoDetalle() != null && !internacion.getTipoDetalle().isEmpty()) {
            titulo = internacion.getTipoDetalle();
        }
        tvTitulo.setText(titulo);
        tvTitulo.setTextSize(TypedValue.COMPLEX_UNIT_SP, 16);
        tvTitulo.setTextColor(Color.parseColor("#1F2937"));
        tvTitulo.setTypeface(null, Typeface.BOLD);

        LinearLayout.LayoutParams tituloParams = new LinearLayout.LayoutParams(
                LinearLayout.LayoutParams.WRAP_CONTENT,
                LinearLayout.LayoutParams.WRAP_CONTENT);
        tituloParams.setMargins(0, 0, 0, dpToPx(4));
        tvTitulo.setLayoutParams(tituloParams);

        // Información de mascota y veterinario
        TextView tvInfo = new TextView(context);
        String nombreVetCompleto = internacion.getNombreVeterinario();
        // The surname is appended after a single space only when it is non-null and non-empty, so
        // a vet without a surname shows just the first name with no trailing space.
        if (internacion.getApellidoVeterinario() != null && !internacion.getApellidoVeterinario().isEmpty()) {
            nombreVetCompleto += " " + internacion.getApellidoVeterinario();
        }
        // The line reads pet name, a spaced dash, then the vet's full name built above.
        String info = internacion.getNombreMascota() + " - " + nombreVetCompleto;
        tvInfo.setText(info);
        tvInfo.setTextSize(TypedValue.COMPLEX_UNIT_SP, 14);
        tvInfo.setTextColor(Color.parseColor("#6B7280"));

        LinearLayout.LayoutParams infoTextParams = new LinearLayout.LayoutParams(
                LinearLayout.LayoutParams.WRAP_CONTENT,
                LinearLayout.LayoutParams.WRAP_CONTENT);
        infoTextParams.setMargins(0, 0, 0, dpToPx(4));
        tvInfo.setLayoutParams(infoTextParams);

        // Title then info; the surgeon line, when present, is appended after both, so it is the
        // last line of this block.
        infoLayout.addView(tvTitulo);
        infoLayout.addView(tvInfo);

        // Cirujano (si existe)
        if (internacion.getNombreCirujano() != null && !internacion.getNombreCirujano().isEmpty()) {
            // Shown here for emergencies and internments alike whenever a surgeon first name
            // exists, whereas the history card shows it only for internments.
            TextView tvCirujano = new TextView(context);
            String nombreCirujanoCompleto = internacion.getNombreCirujano();
            if (internacion.getApellidoCirujano() != null && !internacion.getApellidoCirujano().isEmpty()) {
                nombreCirujanoCompleto += " " + internacion.getApellidoCirujano();
            }
            tvCirujano.setText("Cirujano: " + nombreCirujanoCompleto);
            tvCirujano.setTextSize(TypedValue.COMPLEX_UNIT_SP, 13);
            tvCirujano.setTextColor(Color.parseColor("#6B7280"));

            LinearLayout.LayoutParams cirujanoParams = new LinearLayout.LayoutParams(
                    LinearLayout.LayoutParams.WRAP_CONTENT,
                    LinearLayout.LayoutParams.WRAP_CONTENT);
            // An 8 dp bottom margin applies only when this line exists; otherwise the info line's
            // 4 dp margin is the last spacing.
            cirujanoParams.setMargins(0, 0, 0, dpToPx(8));
            tvCirujano.setLayoutParams(cirujanoParams);

            infoLayout.addView(tvCirujano);
        }

        return infoLayout;
    }

    // Síntomas y recomendaciones se muestran siempre ("No especificado" si están vacíos)
    private LinearLayout crearInfoMedica(Internacion internacion) {
        // Fields appear in a fixed order: Motivo, Síntomas, Diagnóstico, Tratamiento,
        // Medicamentos, Observaciones, Recomendaciones. Each line comes from crearCampoMedico, so
        // all share its size, colour and wrapping.
        LinearLayout medicalLayout = new LinearLayout(context);
        medicalLayout.setOrientation(LinearLayout.VERTICAL);
        LinearLayout.LayoutParams medicalParams = new LinearLayout.LayoutParams(
                LinearLayout.LayoutParams.MATCH_PARENT,
                LinearLayout.LayoutParams.WRAP_CONTENT);
        medicalParams.setMargins(0, dpToPx(8), 0, 0);
        medicalLayout.setLayoutParams(medicalParams);

        // Motivo (si existe)
        if (internacion.getMotivo() != null && !internacion.getMotivo().isEmpty()) {
            // Skipped entirely when the reason is null or empty; no placeholder line is shown for
            // it.
            TextView tvMotivo = crearCampoMedico("Motivo", internacion.getMotivo());
            medicalLayout.addView(tvMotivo);
        }

        // Síntomas (siempre, incluyendo si está vacío)
        String sintomas = (internacion.getSintomasObservados() != null && !internacion.getSintomasObservados().isEmpty())
                ? internacion.getSintomasObservados()
                : "No especificado";
        // One of the two fields that is always present, with "No especificado" standing in when
        // the record has no symptoms.
        TextView tvSintomas = crearCampoMedico("Síntomas", sintomas);
        medicalLayout.addView(tvSintomas);

        // Diagnóstico (si existe)
        if (internacion.getDiagnostico() != null && !internacion.getDiagnostico().isEmpty()) {
            TextView tvDiagnostico = crearCampoMedico("Diagnóstico", internacion.getDiagnostico());
            medicalLayout.addView(tvDiagnostico);
        }

        // Tratamiento (si existe)
        if (internacion.getTratamiento() != null && !internacion.getTratamiento().isEmpty()) {
            TextView tvTratamiento = crearCampoMedico("Tratamiento", internacion.getTratamiento());
            medicalLayout.addView(tvTratamiento);
        }

        // Medicamentos aplicados (si existe)
        String medicamentosTextoCard = internacion.getMedicamentosAplicados();
        // Medicamentos also treats the literal four-letter text "null" as absent, a check the
        // other fields in this method do not make.
        if (medicamentosTextoCard != null && !medicamentosTextoCard.isEmpty() && !medicamentosTextoCard.equals("null")) {
            TextView tvMedicamentos = crearCampoMedico("Medicamentos", medicamentosTextoCard);
            medicalLayout.addView(tvMedicamentos);
        }

        // Observaciones del cirujano (si existe)
        if (internacion.getObservacionesCirujano() != null && !internacion.getObservacionesCirujano().isEmpty()) {
            TextView tvObservaciones = crearCampoMedico("Observaciones", internacion.getObservacionesCirujano());
            medicalLayout.addView(tvObservaciones);
        }

        // Recomendaciones (siempre, incluyendo si está vacío)
        String recomendaciones = (internacion.getRecomendaciones() != null && !internacion.getRecomendaciones().isEmpty())
                ? internacion.getRecomendaciones()
                : "No especificado";
        // Always added as the last line, so the medical block never ends up empty: Síntomas and
        // Recomendaciones are present for every record.
        TextView tvRecomendaciones = crearCampoMedico("Recomendaciones", recomendaciones);
        medicalLayout.addView(tvRecomendaciones);

        return medicalLayout;
    }

    // Método auxiliar para crear campos médicos
    private TextView crearCampoMedico(String etiqueta, String valor) {
        TextView tvCampo = new TextView(context);
        // The label and value are joined with ": ", for example "Diagnóstico: " followed by the
        // stored text, which is shown unmodified.
        tvCampo.setText(etiqueta + ": " + valor);
        tvCampo.setTextSize(TypedValue.COMPLEX_UNIT_SP, 13);
        tvCampo.setTextColor(Color.parseColor("#374151"));
        tvCampo.setMaxLines(Integer.MAX_VALUE); // Permitir múltiples líneas
        tvCampo.setEllipsize(null); // Sin ellipsis

        LinearLayout.LayoutParams campoParams = new LinearLayout.LayoutParams(
                LinearLayout.LayoutParams.MATCH_PARENT,
                LinearLayout.LayoutParams.WRAP_CONTENT);
        // The full-width params give wrapped lines the whole card width, and the 4 dp bottom
        // margin spaces consecutive fields.
        campoParams.setMargins(0, 0, 0, dpToPx(4));
        tvCampo.setLayoutParams(campoParams);

        return tvCampo;
    }

    /**
     * Places the discharge text at the start with weight 1 and the cost in its natural width after
     * it, which pushes the cost to the end of the row.
     */
    private LinearLayout crearFooterInternacion(Internacion internacion) {
        LinearLayout footerLayout = new LinearLayout(context);
        footerLayout.setOrientation(LinearLayout.HORIZONTAL);
        LinearLayout.LayoutParams footerParams = new LinearLayout.LayoutParams(
                LinearLayout.LayoutParams.MATCH_PARENT,
                LinearLayout.LayoutParams.WRAP_CONTENT);
        footerParams.setMargins(0, dpToPx(12), 0, 0);
        footerLayout.setLayoutParams(footerParams);

        // Fecha de alta (si existe)
        TextView tvAlta = new TextView(context);
        String textoAlta;
        // Without a discharge date the footer still shows "No tiene alta" rather than an empty
        // slot. A date that formatearFecha cannot parse is shown as stored, after "Alta: ".
        if (internacion.getFechaAlta() != null && !internacion.getFechaAlta().isEmpty()) {
            textoAlta = "Alta: " + formatearFecha(internacion.getFechaAlta());
        } else {
            textoAlta = "No tiene alta";
        }
        tvAlta.setText(textoAlta);
        tvAlta.setTextSize(TypedValue.COMPLEX_UNIT_SP, 12);
        tvAlta.setTextColor(Color.parseColor("#6B7280"));

        LinearLayout.LayoutParams altaParams = new LinearLayout.LayoutParams(
                LinearLayout.LayoutParams.WRAP_CONTENT,
                LinearLayout.LayoutParams.WRAP_CONTENT);
        // A weight of 1 gives this text all the width the cost does not need, so the cost ends up
        // at the right edge.
        altaParams.weight = 1;
        tvAlta.setLayoutParams(altaParams);

        // Costo a la derecha
        TextView tvCosto = new TextView(context);
        String costo;
        double costoDouble = internacion.getCosto();
        // Zero and negative costs show "$0,00".
        if (costoDouble > 0) {
            // Formatear con 2 decimales, punto de miles y coma decimal
            DecimalFormat formatter = new DecimalFormat("#,##0.00", DecimalFormatSymbols.getInstance(new Locale("es", "AR")));
            // Under the es-AR symbols the pattern groups thousands with a dot and uses a comma for
            // decimals, always with two decimals and at least one integer digit: 12345.5 becomes
            // "12.345,50" and 0.5 becomes "0,50".
            String costoFormateado = formatter.format(costoDouble);
            // The dollar sign is prefixed with no space, giving for example "$12.345,50".
            costo = "$" + costoFormateado;
        } else {
            // Reached for zero, any negative cost and NaN, since NaN > 0 is false; the literal
            // matches what the formatter would print for zero.
            costo = "$0,00";
        }
        tvCosto.setText(costo);
        tvCosto.setTextSize(TypedValue.COMPLEX_UNIT_SP, 14);
        // The green amount colour here differs from the one used in the history card footer.
        tvCosto.setTextColor(Color.parseColor("#059669"));
        tvCosto.setTypeface(null, Typeface.BOLD);

        LinearLayout.LayoutParams costoParams = new LinearLayout.LayoutParams(
                LinearLayout.LayoutParams.WRAP_CONTENT,
                LinearLayout.LayoutParams.WRAP_CONTENT);
        tvCosto.setLayoutParams(costoParams);

        footerLayout.addView(tvAlta);
        footerLayout.addView(tvCosto);

        return footerLayout;
    }

    // Método para determinar el color del estado según el tipo de atención
    private int obtenerColorEstado(Internacion internacion) {
        // The same state key can map to different colours by record type: en_recuperacion is amber
        // for emergencies but blue for internments.
        String estado = internacion.getEstado();
        if (estado == null) {
            // A null state returns grey here before toLowerCase is reached below, so null never
            // reaches the switch.
            return Color.parseColor("#6B7280"); // Gris por defecto
        }

        if (internacion.isEmergencia()) {
            // Estados para emergencias
            switch (estado.toLowerCase()) {
                // The keys are matched after lowercasing, so "EN_ATENCION" and "en_atencion" give
                // the same red.
                case "en_atencion":
                    return Color.parseColor("#EF4444"); // Rojo
                case "estable":
                    return Color.parseColor("#3B82F6"); // Azul
                case "critico":
                    return Color.parseColor("#DC2626"); // Rojo oscuro
                case "en_recuperacion":
                    return Color.parseColor("#F59E0B"); // Amarillo
                case "alta":
                case "alta_completa":
                    return Color.parseColor("#10B981"); // Verde
                case "fallecido":
                    return Color.parseColor("#6B7280"); // Gris
                default:
                    // Any state not listed above falls here, including internment-only keys such
                    // as en_cirugia on an emergency record.
                    return Color.parseColor("#6B7280");
            }
        } else {
            // Estados para internaciones
            switch (estado.toLowerCase()) {
                // This branch is taken for every non-emergency record; emergency-only keys such as
                // critico or estable fall to grey here.
                case "sin_cirujano_asignado":
                    return Color.parseColor("#F59E0B"); // Amarillo
                case "internado":
                    return Color.parseColor("#3B82F6"); // Azul
                case "asignado_cirujano":
                    return Color.parseColor("#8B5CF6"); // Púrpura
                case "en_cirugia":
                    return Color.parseColor("#EF4444"); // Rojo
                case "cirugia_terminada":
                    return Color.parseColor("#F97316"); // Naranja
                case "en_recuperacion":
                    return Color.parseColor("#3B82F6"); // Azul
                case "alta":
                case "alta_completa":
                    return Color.parseColor("#10B981"); // Verde
                case "fallecido":
                    return Color.parseColor("#6B7280"); // Gris
                default:
                    return Color.parseColor("#6B7280");
            }
        }
    }

    // Método para obtener color de gravedad para badges
    private int obtenerColorGravedad(String gravedad) {
        // A null or empty severity gives grey without entering the switch; in practice the callers
        // already skip the badge in that case.
        if (gravedad == null || gravedad.isEmpty()) {
            return Color.parseColor("#6B7280");
        }

        // Only these four lowercase spellings match; any other spelling, including an accented one
        // or a masculine form, falls to grey.
        switch (gravedad.toLowerCase()) {
            case "leve":
                return Color.parseColor("#10B981"); // Verde
            case "moderada":
                return Color.parseColor("#F59E0B"); // Amarillo
            case "grave":
                return Color.parseColor("#F97316"); // Naranja
            case "critica":
                return Color.parseColor("#DC2626"); // Rojo
            default:
                return Color.parseColor("#6B7280"); // Gris
        }
    }

    // Método auxiliar para capitalizar primera letra
    private String capitalizarPrimeraLetra(String texto) {
        // Null and empty input are returned as they are, which avoids substring failing on an
        // empty string.
        if (texto == null || texto.isEmpty()) return texto;
        // The remainder is lowercased as well, so "gRAVE" becomes "Grave"; a single character such
        // as "x" becomes "X" followed by an empty string.
        return texto.substring(0, 1).toUpperCase() + texto.substring(1).toLowerCase();
    }

    // Utilidades de formato
    private String formatearFechaHora(String fecha, String hora) {
        try {
            // Both formatters are created per call and use the device's default locale.
            // SimpleDateFormat parses leniently by default, so an out-of-range month such as 13
            // rolls into the next year instead of failing.
            SimpleDateFormat inputFormat = new SimpleDateFormat("yyyy-MM-dd");
            SimpleDateFormat outputFormat = new SimpleDateFormat("dd/MM/yyyy");
            // DateFormat.parse(String) need not consume the whole text, so input with trailing
            // characters after the yyyy-MM-dd part, such as a time, still yields a date.
            Date date = inputFormat.parse(fecha);
            String fechaFormateada = outputFormat.format(date);

            if (hora != null && !hora.isEmpty()) {
                // The time is appended as stored, after a spaced dash, without any parsing or
                // reformatting.
                return fechaFormateada + " - " + hora;
            } else {
                return fechaFormateada;
            }
        } catch (Exception e) {
            // Any failure, including a null fecha, returns fecha as given and drops the time
            // entirely.
            return fecha; // Si hay error, devolver fecha original
        }
    }

    /**
     * The same conversion as formatearFechaHora without the time part, used by both main and
     * history-helper footers for the discharge date.
     */
    private String formatearFecha(String fecha) {
        try {
            SimpleDateFormat inputFormat = new SimpleDateFormat("yyyy-MM-dd");
            SimpleDateFormat outputFormat = new SimpleDateFormat("dd/MM/yyyy");
            Date date = inputFormat.parse(fecha);
            return outputFormat.format(date);
        } catch (Exception e) {
            return fecha; // Si hay error, devolver fecha original
        }
    }

    /**
     * Builds the history card in one method rather than through the section builders: a header
     * row, a title, a pet and staff block, a full medical list with placeholders, and a footer
     * with the discharge date and cost.
     */
    public View crearCardInternacionHistorial(Internacion internacion) {
        // Card principal
        LinearLayout card = new LinearLayout(context);
        card.setOrientation(LinearLayout.VERTICAL);
        LinearLayout.LayoutParams cardParams = new LinearLayout.LayoutParams(
                LinearLayout.LayoutParams.MATCH_PARENT,
                LinearLayout.LayoutParams.WRAP_CONTENT);
        // There is only a bottom margin, in raw pixels, so stacked history cards are separated
        // vertically and span the parent's full width.
        cardParams.setMargins(0, 0, 0, 12);
        card.setLayoutParams(cardParams);

        // Fondo de la card con aspecto más suave y limpio
        GradientDrawable cardBackground = new GradientDrawable();
        cardBackground.setColor(Color.parseColor("#FEFCFB")); // Fondo ligeramente cálido
        cardBackground.setCornerRadius(dpToPx(8));
        cardBackground.setStroke(dpToPx(1), Color.parseColor("#E5E7EB"));
        card.setBackground(cardBackground);
        card.setPadding(dpToPx(16), dpToPx(16), dpToPx(16), dpToPx(16));

        // 1. Header superior con fecha, estado y hora
        LinearLayout headerTopLayout = new LinearLayout(context);
        headerTopLayout.setOrientation(LinearLayout.HORIZONTAL);
        headerTopLayout.setLayoutParams(new LinearLayout.LayoutParams(
                LinearLayout.LayoutParams.MATCH_PARENT,
                LinearLayout.LayoutParams.WRAP_CONTENT));
        // Vertical centring aligns the date, the badge pill and the time, which have different
        // text sizes and paddings.
        headerTopLayout.setGravity(Gravity.CENTER_VERTICAL);

        // Fecha completa (izquierda)
        TextView tvFecha = new TextView(context);
        // Month names come from a fixed Spanish list in formatearFechaInternacion, so this text
        // does not change with the device locale.
        tvFecha.setText(formatearFechaCompletaInternacion(internacion.getFecha()));
        // The single-argument setTextSize interprets the value as sp, the same unit the main card
        // passes explicitly.
        tvFecha.setTextSize(12);
        tvFecha.setTextColor(Color.parseColor("#6B7280"));

        LinearLayout.LayoutParams fechaParams = new LinearLayout.LayoutParams(
                LinearLayout.LayoutParams.WRAP_CONTENT,
                LinearLayout.LayoutParams.WRAP_CONTENT);
        tvFecha.setLayoutParams(fechaParams);

        headerTopLayout.addView(tvFecha);

        // Espaciador flexible para empujar el resto a la derecha
        View spacer1 = new View(context);
        // Together with spacer2 below, two zero-width spacers of weight 1 split the leftover width
        // equally, so the badge group sits midway between the date and the time. With no time, it
        // sits midway between the date and the right edge.
        LinearLayout.LayoutParams spacer1Params = new LinearLayout.LayoutParams(
                0,
                LinearLayout.LayoutParams.WRAP_CONTENT,
                1.0f);
        spacer1.setLayoutParams(spacer1Params);
        headerTopLayout.addView(spacer1);

        // Tag de estado (centrado entre los espaciadores)
        LinearLayout badgesEstadoLayout = new LinearLayout(context);
        badgesEstadoLayout.setOrientation(LinearLayout.HORIZONTAL);
        badgesEstadoLayout.setLayoutParams(new LinearLayout.LayoutParams(
                LinearLayout.LayoutParams.WRAP_CONTENT,
                LinearLayout.LayoutParams.WRAP_CONTENT));

        // Tag de gravedad (solo para emergencias, alineado a la izquierda del estado)
        if (internacion.isEmergencia() && internacion.getGravedad() != null && !internacion.getGravedad().isEmpty()) {
            // Same emergency-only rule and styling as the severity badge in
            // crearHeaderInternacion, placed before the state badge in the same group.
            TextView tvGravedad = new TextView(context);
            String gravedadTexto = capitalizarPrimeraLetra(internacion.getGravedad());
            tvGravedad.setText(gravedadTexto);
            tvGravedad.setTextSize(10);
            tvGravedad.setTextColor(Color.WHITE);
            tvGravedad.setTypeface(null, Typeface.BOLD);
            tvGravedad.setPadding(dpToPx(8), dpToPx(4), dpToPx(8), dpToPx(4));

            GradientDrawable gravedadBackground = new GradientDrawable();
            gravedadBackground.setCornerRadius(dpToPx(12));
            gravedadBackground.setColor(obtenerColorGravedad(internacion.getGravedad()));
            tvGravedad.setBackground(gravedadBackground);

            LinearLayout.LayoutParams gravedadParams = new LinearLayout.LayoutParams(
                    LinearLayout.LayoutParams.WRAP_CONTENT,
                    LinearLayout.LayoutParams.WRAP_CONTENT);
            gravedadParams.setMargins(0, 0, dpToPx(6), 0);
            tvGravedad.setLayoutParams(gravedadParams);

            badgesEstadoLayout.addView(tvGravedad);
        }

        TextView tvEstado = new TextView(context);
        // The label comes from this class's own mapping rather than getEstadoTexto, so an unlisted
        // state shows its raw key in upper case.
        String estadoTexto = obtenerTextoEstadoInternacion(internacion.getEstado());
        tvEstado.setText(estadoTexto);
        tvEstado.setTextSize(10);
        tvEstado.setTextColor(Color.WHITE);
        tvEstado.setTypeface(null, Typeface.BOLD);
        // The larger padding and the 16 dp radius below make this state badge a wider pill than
        // the badges in the main card.
        tvEstado.setPadding(dpToPx(12), dpToPx(6), dpToPx(12), dpToPx(6));

        GradientDrawable estadoBackground = new GradientDrawable();
        estadoBackground.setCornerRadius(dpToPx(16));
        // The colour comes from obtenerColorTagEstadoInternacion, which ignores the emergency flag
        // and differs from obtenerColorEstado for some keys: en_cirugia is amber here but red in
        // the main card.
        estadoBackground.setColor(obtenerColorTagEstadoInternacion(internacion.getEstado()));
        tvEstado.setBackground(estadoBackground);

        LinearLayout.LayoutParams estadoParams = new LinearLayout.LayoutParams(
                LinearLayout.LayoutParams.WRAP_CONTENT,
                LinearLayout.LayoutParams.WRAP_CONTENT);
        tvEstado.setLayoutParams(estadoParams);

        badgesEstadoLayout.addView(tvEstado);
        headerTopLayout.addView(badgesEstadoLayout);

        // Espaciador flexible adicional para empujar la hora hacia la derecha
        View spacer2 = new View(context);
        LinearLayout.LayoutParams spacer2Params = new LinearLayout.LayoutParams(
                0,
                LinearLayout.LayoutParams.WRAP_CONTENT,
                1.0f);
        spacer2.setLayoutParams(spacer2Params);
        headerTopLayout.addView(spacer2);

        // Solo hora (extremo derecho)
        LinearLayout infoDerechaHeader = new LinearLayout(context);
        infoDerechaHeader.setOrientation(LinearLayout.VERTICAL);
        // End gravity keeps the time flush with the right side of its container, the last child of
        // the header row.
        infoDerechaHeader.setGravity(Gravity.END);
        LinearLayout.LayoutParams infoDerechaHeaderParams = new LinearLayout.LayoutParams(
                LinearLayout.LayoutParams.WRAP_CONTENT,
                LinearLayout.LayoutParams.WRAP_CONTENT);
        infoDerechaHeader.setLayoutParams(infoDerechaHeaderParams);

        // Hora
        TextView tvHoraHeader = new TextView(context);
        // The time view is always created but only attached when the time is non-empty; otherwise
        // infoDerechaHeader stays empty and takes no width.
        String hora = internacion.getHora();
        if (hora != null && !hora.isEmpty()) {
            tvHoraHeader.setText(hora);
            tvHoraHeader.setTextSize(12);
            tvHoraHeader.setTextColor(Color.parseColor("#3B82F6"));

            LinearLayout.LayoutParams horaHeaderParams = new LinearLayout.LayoutParams(
                    LinearLayout.LayoutParams.WRAP_CONTENT,
                    LinearLayout.LayoutParams.WRAP_CONTENT);
            tvHoraHeader.setLayoutParams(horaHeaderParams);
            infoDerechaHeader.addView(tvHoraHeader);
        }

        headerTopLayout.addView(infoDerechaHeader);
        card.addView(headerTopLayout);

        // 2. Título principal de la internación
        TextView tvTitulo = new TextView(context);
        // The same title rule as crearInfoPrincipal: any non-empty tipoDetalle wins, otherwise the
        // word is chosen from the emergency flag.
        String tituloHistorial = internacion.isEmergencia() ? "Emergencia" : "Internación";
        if (internacion.getTipoDetalle() != null && !internacion.getTipoDetalle().isEmpty()) {
            tituloHistorial = internacion.getTipoDetalle();
        }
        tvTitulo.setText(tituloHistorial);
        tvTitulo.setTextSize(16);
        tvTitulo.setTextColor(Color.parseColor("#1F2937"));
        tvTitulo.setTypeface(null, Typeface.BOLD);

        LinearLayout.LayoutParams tituloParams = new LinearLayout.LayoutParams(
                LinearLayout.LayoutParams.WRAP_CONTENT,
                LinearLayout.LayoutParams.WRAP_CONTENT);
        tituloParams.setMargins(0, dpToPx(8), 0, dpToPx(4));
        tvTitulo.setLayoutParams(tituloParams);
        card.addView(tvTitulo);

        // 3. Información principal (mascota, profesionales) - Layout horizontal
        LinearLayout infoPrincipalLayout = new LinearLayout(context);
        // This row holds only infoIzquierda, whose zero width and weight of 1 make it fill the
        // row.
        infoPrincipalLayout.setOrientation(LinearLayout.HORIZONTAL);
        infoPrincipalLayout.setLayoutParams(new LinearLayout.LayoutParams(
                LinearLayout.LayoutParams.MATCH_PARENT,
                LinearLayout.LayoutParams.WRAP_CONTENT));

        // Información izquierda (mascota y profesionales)
        LinearLayout infoIzquierda = new LinearLayout(context);
        infoIzquierda.setOrientation(LinearLayout.VERTICAL);
        LinearLayout.LayoutParams infoIzquierdaParams = new LinearLayout.LayoutParams(
                0,
                LinearLayout.LayoutParams.WRAP_CONTENT,
                1.0f); // weight = 1 para ocupar el espacio disponible
        infoIzquierda.setLayoutParams(infoIzquierdaParams);

        // Mascota - Veterinario
        TextView tvMascotaVet = new TextView(context);
        String nombreVetCompleto = internacion.getNombreVeterinario();
        if (internacion.getApellidoVeterinario() != null && !internacion.getApellidoVeterinario().isEmpty()) {
            nombreVetCompleto += " " + internacion.getApellidoVeterinario();
        }
        // The same pet, dash and vet composition as the main card, but shown darker and not
        // followed by a bottom margin.
        String mascotaVet = internacion.getNombreMascota() + " - " + nombreVetCompleto;
        tvMascotaVet.setText(mascotaVet);
        tvMascotaVet.setTextSize(14);
        tvMascotaVet.setTextColor(Color.parseColor("#1F2937"));
        infoIzquierda.addView(tvMascotaVet);

        // Cirujano (solo para internaciones)
        if (!internacion.isEmergencia() && internacion.getNombreCirujano() != null && !internacion.getNombreCirujano().isEmpty()) {
            // Unlike the main card, the surgeon line is shown only for non-emergency records that
            // have a surgeon first name.
            TextView tvCirujano = new TextView(context);
            String nombreCirujanoCompleto = internacion.getNombreCirujano();
            if (internacion.getApellidoCirujano() != null && !internacion.getApellidoCirujano().isEmpty()) {
                nombreCirujanoCompleto += " " + internacion.getApellidoCirujano();
            }
            tvCirujano.setText("Cirujano: " + nombreCirujanoCompleto);
            tvCirujano.setTextSize(13);
            tvCirujano.setTextColor(Color.parseColor("#6B7280"));

            LinearLayout.LayoutParams cirujanoParams = new LinearLayout.LayoutParams(
                    LinearLayout.LayoutParams.WRAP_CONTENT,
                    LinearLayout.LayoutParams.WRAP_CONTENT);
            cirujanoParams.setMargins(0, dpToPx(4), 0, 0);
            tvCirujano.setLayoutParams(cirujanoParams);

            infoIzquierda.addView(tvCirujano);
        }

        infoPrincipalLayout.addView(infoIzquierda);

        card.addView(infoPrincipalLayout);

        // 5. Información médica (campo por campo)
        LinearLayout medicalLayout = new LinearLayout(context);
        medicalLayout.setOrientation(LinearLayout.VERTICAL);
        LinearLayout.LayoutParams medicalParams = new LinearLayout.LayoutParams(
                LinearLayout.LayoutParams.MATCH_PARENT,
                LinearLayout.LayoutParams.WRAP_CONTENT);
        medicalParams.setMargins(0, dpToPx(12), 0, 0);
        medicalLayout.setLayoutParams(medicalParams);

        // Motivo
        TextView tvMotivo = new TextView(context);
        // Unlike crearInfoMedica, every field except Medicamentos is always shown here, with "No
        // especificado" when the value is null or empty.
        String motivo = internacion.getMotivo() != null && !internacion.getMotivo().isEmpty() ?
                internacion.getMotivo() : "No especificado";
        tvMotivo.setText("Motivo: " + motivo);
        tvMotivo.setTextSize(14);
        tvMotivo.setTextColor(Color.parseColor("#1F2937"));
        // Each field is built inline with the same unlimited lines and no ellipsis as
        // crearCampoMedico, but at 14 sp, in a darker colour and without per-field margins.
        tvMotivo.setMaxLines(Integer.MAX_VALUE);
        tvMotivo.setEllipsize(null);
        medicalLayout.addView(tvMotivo);

        // Síntomas
        TextView tvSintomas = new TextView(context);
        String sintomas = internacion.getSintomasObservados() != null && !internacion.getSintomasObservados().isEmpty() ?
                internacion.getSintomasObservados() : "No especificado";
        tvSintomas.setText("Síntomas: " + sintomas);
        tvSintomas.setTextSize(14);
        tvSintomas.setTextColor(Color.parseColor("#1F2937"));
        tvSintomas.setMaxLines(Integer.MAX_VALUE);
        tvSintomas.setEllipsize(null);
        medicalLayout.addView(tvSintomas);

        // Diagnóstico
        TextView tvDiagnostico = new TextView(context);
        String diagnostico = internacion.getDiagnostico() != null && !internacion.getDiagnostico().isEmpty() ?
                internacion.getDiagnostico() : "No especificado";
        tvDiagnostico.setText("Diagnóstico: " + diagnostico);
        tvDiagnostico.setTextSize(14);
        tvDiagnostico.setTextColor(Color.parseColor("#1F2937"));
        tvDiagnostico.setMaxLines(Integer.MAX_VALUE);
        tvDiagnostico.setEllipsize(null);
        medicalLayout.addView(tvDiagnostico);

        // Tratamiento
        TextView tvTratamiento = new TextView(context);
        String tratamiento = internacion.getTratamiento() != null && !internacion.getTratamiento().isEmpty() ?
                internacion.getTratamiento() : "No especificado";
        tvTratamiento.setText("Tratamiento: " + tratamiento);
        tvTratamiento.setTextSize(14);
        tvTratamiento.setTextColor(Color.parseColor("#1F2937"));
        tvTratamiento.setMaxLines(Integer.MAX_VALUE);
        tvTratamiento.setEllipsize(null);
        medicalLayout.addView(tvTratamiento);

        // Medicamentos aplicados
        String medicamentosTexto = internacion.getMedicamentosAplicados();
        // As in crearInfoMedica, the literal text "null" counts as absent, and this is the only
        // field that is dropped instead of getting a placeholder.
        if (medicamentosTexto != null && !medicamentosTexto.isEmpty() && !medicamentosTexto.equals("null")) {
            TextView tvMedicamentos = new TextView(context);
            tvMedicamentos.setText("Medicamentos: " + medicamentosTexto);
            tvMedicamentos.setTextSize(14);
            tvMedicamentos.setTextColor(Color.parseColor("#1F2937"));
            tvMedicamentos.setMaxLines(Integer.MAX_VALUE);
            tvMedicamentos.setEllipsize(null);
            medicalLayout.addView(tvMedicamentos);
        }

        // Observaciones del cirujano
        TextView tvObservaciones = new TextView(context);
        String observaciones = internacion.getObservacionesCirujano() != null && !internacion.getObservacionesCirujano().isEmpty() ?
                internacion.getObservacionesCirujano() : "No especificado";
        tvObservaciones.setText("Observaciones: " + observaciones);
        tvObservaciones.setTextSize(14);
        tvObservaciones.setTextColor(Color.parseColor("#1F2937"));
        tvObservaciones.setMaxLines(Integer.MAX_VALUE);
        tvObservaciones.setEllipsize(null);
        medicalLayout.addView(tvObservaciones);

        // Recomendaciones
        TextView tvRecomendaciones = new TextView(context);
        String recomendaciones = internacion.getRecomendaciones() != null && !internacion.getRecomendaciones().isEmpty() ?
                internacion.getRecomendaciones() : "No especificado";
        tvRecomendaciones.setText("Recomendaciones: " + recomendaciones);
        tvRecomendaciones.setTextSize(14);
        tvRecomendaciones.setTextColor(Color.parseColor("#1F2937"));
        tvRecomendaciones.setMaxLines(Integer.MAX_VALUE);
        tvRecomendaciones.setEllipsize(null);
        medicalLayout.addView(tvRecomendaciones);

        card.addView(medicalLayout);

        // 6. Footer con fecha de alta y costo
        LinearLayout footerLayout = new LinearLayout(context);
        footerLayout.setOrientation(LinearLayout.HORIZONTAL);
        footerLayout.setLayoutParams(new LinearLayout.LayoutParams(
                LinearLayout.LayoutParams.MATCH_PARENT,
                LinearLayout.LayoutParams.WRAP_CONTENT));

        // Fecha de alta
        TextView tvAlta = new TextView(context);
        String fechaAlta = internacion.getFechaAlta();
        String textoAlta;
        // This footer also treats the literal text "null" as no discharge, a check the main footer
        // does not make.
        if (fechaAlta != null && !fechaAlta.isEmpty() && !fechaAlta.equals("null")) {
            // The short format keeps only day and month without zero padding: a month part of 03
            // and a day part of 07 give "Alta: 7/3".
            textoAlta = "Alta: " + formatearFechaCortaInternacion(fechaAlta);
        } else {
            textoAlta = "No tiene alta";
        }
        tvAlta.setText(textoAlta);
        tvAlta.setTextSize(12);
        tvAlta.setTextColor(Color.parseColor("#6B7280"));

        LinearLayout.LayoutParams altaParams = new LinearLayout.LayoutParams(
                LinearLayout.LayoutParams.WRAP_CONTENT,
                LinearLayout.LayoutParams.WRAP_CONTENT);
        altaParams.weight = 1; // Ocupa el espacio restante
        tvAlta.setLayoutParams(altaParams);
        footerLayout.addView(tvAlta);

        // Costo alineado a la derecha
        TextView tvCosto = new TextView(context);
        String costo;
        double costoDouble = internacion.getCosto();
        // Same rule as the main footer: a non-positive cost prints "$0,00". This card uses a
        // different green for the amount.
        if (costoDouble > 0) {
            // Formatear con 2 decimales, punto de miles y coma decimal
            DecimalFormat formatter = new DecimalFormat("#,##0.00", DecimalFormatSymbols.getInstance(new Locale("es", "AR")));
            // The same es-AR grouping and two decimals as the main footer, so 12345.5 also prints
            // as "$12.345,50" here.
            String costoFormateado = formatter.format(costoDouble);
            costo = "$" + costoFormateado;
        } else {
            costo = "$0,00";
        }
        tvCosto.setText(costo);
        tvCosto.setTextSize(14);
        // This amount is drawn in a lighter green than the one used in crearFooterInternacion.
        tvCosto.setTextColor(Color.parseColor("#10B981"));
        tvCosto.setTypeface(null, Typeface.BOLD);

        LinearLayout.LayoutParams costoParams = new LinearLayout.LayoutParams(
                LinearLayout.LayoutParams.WRAP_CONTENT,
                LinearLayout.LayoutParams.WRAP_CONTENT);
        // El peso de tvAlta empuja el costo a la derecha
        tvCosto.setLayoutParams(costoParams);
        // The cost is added after tvAlta, so the weighted discharge text pushes it to the end of
        // the row.
        footerLayout.addView(tvCosto);

        card.addView(footerLayout);

        return card;
    }

    /**
     * Builds a two-item row: a long-form date that takes the leftover width through weight 1, then
     * a state badge using getEstadoTexto and obtenerColorEstado, the same pair as the main header.
     */
    private LinearLayout crearHeaderInternacionHistorial(Internacion internacion) {
        LinearLayout headerLayout = new LinearLayout(context);
        headerLayout.setOrientation(LinearLayout.HORIZONTAL);
        headerLayout.setLayoutParams(new LinearLayout.LayoutParams(
                LinearLayout.LayoutParams.MATCH_PARENT,
                LinearLayout.LayoutParams.WRAP_CONTENT));

        // Fecha
        TextView tvFecha = new TextView(context);
        // formatearFechaCompleta takes its month names from the device's default locale through
        // the MMMM pattern, unlike the fixed Spanish list used by the history card.
        tvFecha.setText(formatearFechaCompleta(internacion.getFecha()));
        tvFecha.setTextSize(TypedValue.COMPLEX_UNIT_SP, 14);
        tvFecha.setTextColor(Color.parseColor("#6B7280"));

        LinearLayout.LayoutParams fechaParams = new LinearLayout.LayoutParams(
                LinearLayout.LayoutParams.WRAP_CONTENT,
                LinearLayout.LayoutParams.WRAP_CONTENT);
        fechaParams.weight = 1;
        tvFecha.setLayoutParams(fechaParams);

        // Estado
        TextView tvEstado = new TextView(context);
        tvEstado.setText(internacion.getEstadoTexto());
        tvEstado.setTextSize(TypedValue.COMPLEX_UNIT_SP, 12);
        tvEstado.setTextColor(Color.WHITE);
        tvEstado.setTypeface(null, Typeface.BOLD);
        tvEstado.setPadding(dpToPx(8), dpToPx(4), dpToPx(8), dpToPx(4));

        GradientDrawable estadoBackground = new GradientDrawable();
        estadoBackground.setCornerRadius(dpToPx(12));
        estadoBackground.setColor(obtenerColorEstado(internacion));
        tvEstado.setBackground(estadoBackground);

        LinearLayout.LayoutParams estadoParams = new LinearLayout.LayoutParams(
                LinearLayout.LayoutParams.WRAP_CONTENT,
                LinearLayout.LayoutParams.WRAP_CONTENT);
        tvEstado.setLayoutParams(estadoParams);

        headerLayout.addView(tvFecha);
        headerLayout.addView(tvEstado);

        return headerLayout;
    }

    /**
     * Builds a vertical block with an optional surgeon line, then the title, then the pet or
     * pet-and-vet line, with a 12 dp gap above it.
     */
    private LinearLayout crearInfoPrincipalHistorial(Internacion internacion) {
        LinearLayout infoLayout = new LinearLayout(context);
        infoLayout.setOrientation(LinearLayout.VERTICAL);
        LinearLayout.LayoutParams infoParams = new LinearLayout.LayoutParams(
                LinearLayout.LayoutParams.MATCH_PARENT,
                LinearLayout.LayoutParams.WRAP_CONTENT);
        infoParams.setMargins(0, dpToPx(12), 0, 0);
        infoLayout.setLayoutParams(infoParams);

        // Título principal
        TextView tvTitulo = new TextView(context);
        // Only null falls back to "Internación" here. An empty tipoDetalle gives an empty title,
        // and the emergency flag is not consulted.
        tvTitulo.setText(internacion.getTipoDetalle() != null ? internacion.getTipoDetalle() : "Internación");
        tvTitulo.setTextSize(TypedValue.COMPLEX_UNIT_SP, 16);
        tvTitulo.setTextColor(Color.parseColor("#1F2937"));
        tvTitulo.setTypeface(null, Typeface.BOLD);

        LinearLayout.LayoutParams tituloParams = new LinearLayout.LayoutParams(
                LinearLayout.LayoutParams.WRAP_CONTENT,
                LinearLayout.LayoutParams.WRAP_CONTENT);
        tituloParams.setMargins(0, 0, 0, dpToPx(4));
        tvTitulo.setLayoutParams(tituloParams);

        // Información de mascota y profesionales
        TextView tvInfo = new TextView(context);
        String nombreVetCompleto = internacion.getNombreVeterinario();
        if (internacion.getApellidoVeterinario() != null && !internacion.getApellidoVeterinario().isEmpty()) {
            nombreVetCompleto += " " + internacion.getApellidoVeterinario();
        }

        String info;
        // A non-null getMascota replaces the whole line, so the vet name computed above is shown
        // only when getMascota returns null.
        if (internacion.getMascota() != null) {
            info = internacion.getMascota();
        } else {
            info = internacion.getNombreMascota() + " - " + nombreVetCompleto;
        }

        tvInfo.setText(info);
        tvInfo.setTextSize(TypedValue.COMPLEX_UNIT_SP, 14);
        tvInfo.setTextColor(Color.parseColor("#6B7280"));

        LinearLayout.LayoutParams infoTextParams = new LinearLayout.LayoutParams(
                LinearLayout.LayoutParams.WRAP_CONTENT,
                LinearLayout.LayoutParams.WRAP_CONTENT);
        infoTextParams.setMargins(0, 0, 0, dpToPx(4));
        tvInfo.setLayoutParams(infoTextParams);

        // Información adicional (cirujano si existe)
        if (internacion.getNombreCirujano() != null && !internacion.getNombreCirujano().isEmpty()) {
            // Same name composition as elsewhere: the surname is appended after one space only
            // when it is non-empty.
            TextView tvCirujano = new TextView(context);
            String nombreCirujanoCompleto = internacion.getNombreCirujano();
            if (internacion.getApellidoCirujano() != null && !internacion.getApellidoCirujano().isEmpty()) {
                nombreCirujanoCompleto += " " + internacion.getApellidoCirujano();
            }
            tvCirujano.setText("Cirujano: " + nombreCirujanoCompleto);
            tvCirujano.setTextSize(TypedValue.COMPLEX_UNIT_SP, 13);
            tvCirujano.setTextColor(Color.parseColor("#6B7280"));

            LinearLayout.LayoutParams cirujanoParams = new LinearLayout.LayoutParams(
                    LinearLayout.LayoutParams.WRAP_CONTENT,
                    LinearLayout.LayoutParams.WRAP_CONTENT);
            cirujanoParams.setMargins(0, 0, 0, dpToPx(8));
            tvCirujano.setLayoutParams(cirujanoParams);

            // This view is added before the title and info views below, so the surgeon line
            // appears at the top of this block.
            infoLayout.addView(tvCirujano);
        }

        infoLayout.addView(tvTitulo);
        infoLayout.addView(tvInfo);

        return infoLayout;
    }

    /**
     * Builds a row with the time chip, the discharge text and, for a positive cost only, a cost
     * label.
     */
    private LinearLayout crearFooterInternacionHistorial(Internacion internacion) {
        LinearLayout footerLayout = new LinearLayout(context);
        footerLayout.setOrientation(LinearLayout.HORIZONTAL);
        LinearLayout.LayoutParams footerParams = new LinearLayout.LayoutParams(
                LinearLayout.LayoutParams.MATCH_PARENT,
                LinearLayout.LayoutParams.WRAP_CONTENT);
        footerParams.setMargins(0, dpToPx(12), 0, 0);
        footerLayout.setLayoutParams(footerParams);

        // Hora de la internación/emergencia
        TextView tvHora = new TextView(context);
        // A null time gives empty text, but the chip is still added with its padding and rounded
        // background.
        tvHora.setText(internacion.getHora() != null ? internacion.getHora() : "");
        tvHora.setTextSize(TypedValue.COMPLEX_UNIT_SP, 12);
        tvHora.setTextColor(Color.parseColor("#3B82F6"));
        tvHora.setBackgroundColor(Color.parseColor("#EBF8FF"));
        tvHora.setPadding(dpToPx(8), dpToPx(4), dpToPx(8), dpToPx(4));

        GradientDrawable horaBackground = new GradientDrawable();
        horaBackground.setCornerRadius(dpToPx(8));
        horaBackground.setColor(Color.parseColor("#EBF8FF"));
        // The rounded drawable set here is the background the chip keeps.
        tvHora.setBackground(horaBackground);

        LinearLayout.LayoutParams horaParams = new LinearLayout.LayoutParams(
                LinearLayout.LayoutParams.WRAP_CONTENT,
                LinearLayout.LayoutParams.WRAP_CONTENT);
        // A weight of 1 on the time chip gives it the spare width, which pushes the discharge text
        // and the cost to the end.
        horaParams.weight = 1;
        tvHora.setLayoutParams(horaParams);

        // Fecha de alta (si existe)
        TextView tvAlta = new TextView(context);
        // With no discharge date the text stays empty instead of showing "No tiene alta" as the
        // other footers do.
        String textoAlta = "";
        if (internacion.getFechaAlta() != null && !internacion.getFechaAlta().isEmpty()) {
            textoAlta = "Alta: " + formatearFecha(internacion.getFechaAlta());
        }
        tvAlta.setText(textoAlta);
        tvAlta.setTextSize(TypedValue.COMPLEX_UNIT_SP, 12);
        tvAlta.setTextColor(Color.parseColor("#6B7280"));

        LinearLayout.LayoutParams altaParams = new LinearLayout.LayoutParams(
                LinearLayout.LayoutParams.WRAP_CONTENT,
                LinearLayout.LayoutParams.WRAP_CONTENT);
        tvAlta.setLayoutParams(altaParams);

        // Costo si existe
        if (internacion.getCosto() > 0) {
            // The cost label exists only for a strictly positive cost; zero, negative and NaN
            // costs leave just the time and the discharge text.
            TextView tvCosto = new TextView(context);
            // String.format uses the device's default locale and no grouping: 1234.5 prints as
            // "1234.50" in an English locale and "1234,50" in a Spanish one.
            tvCosto.setText("$" + String.format("%.2f", internacion.getCosto()));
            tvCosto.setTextSize(TypedValue.COMPLEX_UNIT_SP, 14);
            tvCosto.setTextColor(Color.parseColor("#059669"));
            tvCosto.setTypeface(null, Typeface.BOLD);

            LinearLayout.LayoutParams costoParams = new LinearLayout.LayoutParams(
                    LinearLayout.LayoutParams.WRAP_CONTENT,
                    LinearLayout.LayoutParams.WRAP_CONTENT);
            costoParams.setMargins(dpToPx(8), 0, 0, 0);
            tvCosto.setLayoutParams(costoParams);

            // Both branches add the time and discharge views in the same order; they differ only
            // in the trailing cost label.
            footerLayout.addView(tvHora);
            footerLayout.addView(tvAlta);
            footerLayout.addView(tvCosto);
        } else {
            footerLayout.addView(tvHora);
            footerLayout.addView(tvAlta);
        }

        return footerLayout;
    }

    // Métodos auxiliares para formateo de fechas
    private String formatearFechaCompleta(String fecha) {
        try {
            SimpleDateFormat inputFormat = new SimpleDateFormat("yyyy-MM-dd");
            // The quoted 'de' parts are literal text, and MMMM gives the full month name in the
            // default locale.
            SimpleDateFormat outputFormat = new SimpleDateFormat("dd 'de' MMMM 'de' yyyy");

            Date date = inputFormat.parse(fecha);
            return outputFormat.format(date);
        } catch (Exception e) {
            // A null or unparseable date is returned unchanged, exactly as the other
            // SimpleDateFormat helpers do.
            return fecha;
        }
    }

    // Método para obtener el texto del estado de internación
    private String obtenerTextoEstadoInternacion(String estado) {
        // Null gives "Desconocido" before toLowerCase is reached, so null never reaches the
        // switch.
        if (estado == null) return "Desconocido";

        // Several states accept two spellings, such as alta and alta_completa or cirujano_asignado
        // and asignado_cirujano, and each pair shares one label.
        switch (estado.toLowerCase()) {
            case "alta_completa":
            case "alta":
                return "ALTA COMPLETA";
            case "internado":
                return "INTERNADO";
            case "cirujano_asignado":
            case "asignado_cirujano":
                return "CIRUJANO ASIGNADO";
            case "en_cirugia":
                return "EN CIRUGÍA";
            case "cirugia_terminada":
                return "CIRUGÍA TERMINADA";
            case "en_recuperacion":
                return "EN RECUPERACIÓN";
            case "en_atencion":
                return "EN ATENCIÓN";
            case "estable":
                return "ESTABLE";
            case "critico":
                return "CRÍTICO";
            case "fallecido":
                return "FALLECIDO";
            case "sin_cirujano":
            case "sin_cirujano_asignado":
                return "SIN CIRUJANO";
            default:
                // Any unlisted key is shown upper-cased with its underscores kept: "en_espera"
                // becomes "EN_ESPERA".
                return estado.toUpperCase();
        }
    }

    // Método para obtener el color del tag de estado
    private int obtenerColorTagEstadoInternacion(String estado) {
        // A null state gives the same grey as the default branch below.
        if (estado == null) return Color.parseColor("#6B7280"); // Gris por defecto

        // The keys match those of obtenerTextoEstadoInternacion, so every state with its own label
        // also has its own colour, and any other key gets grey.
        switch (estado.toLowerCase()) {
            case "alta_completa":
            case "alta":
                return Color.parseColor("#10B981"); // Verde
            case "internado":
                return Color.parseColor("#3B82F6"); // Azul
            case "cirujano_asignado":
            case "asignado_cirujano":
                return Color.parseColor("#8B5CF6"); // Púrpura
            case "en_cirugia":
                return Color.parseColor("#F59E0B"); // Amarillo
            case "cirugia_terminada":
                return Color.parseColor("#EF4444"); // Rojo
            case "en_recuperacion":
                return Color.parseColor("#3B82F6"); // Azul
            case "en_atencion":
                return Color.parseColor("#EF4444"); // Rojo
            case "estable":
                return Color.parseColor("#3B82F6"); // Azul
            case "critico":
                return Color.parseColor("#DC2626"); // Rojo oscuro
            case "fallecido":
                return Color.parseColor("#6B7280"); // Gris
            case "sin_cirujano":
            case "sin_cirujano_asignado":
                return Color.parseColor("#F97316"); // Naranja
            default:
                return Color.parseColor("#6B7280"); // Gris por defecto
        }
    }

    /**
     * Builds "day de month de year" with Spanish month names from a fixed list, so the output does
     * not depend on the device locale.
     */
    private String formatearFechaInternacion(String fecha) {
        if (fecha == null || fecha.isEmpty()) {
            // Null and empty input return a fixed message instead of being echoed, unlike the
            // other date helpers.
            return "Fecha no disponible";
        }

        try {
            // Parsear fecha en formato yyyy-MM-dd
            String[] partes = fecha.split("-");
            // Requires exactly three dash-separated parts with the year first and the day last;
            // any other count skips straight to the fallback.
            if (partes.length == 3) {
                // parseInt fails on any non-digit text: a day part of "05T10:00" throws, the
                // exception is caught, and the original string is returned.
                int dia = Integer.parseInt(partes[2]);
                int mes = Integer.parseInt(partes[1]);
                int año = Integer.parseInt(partes[0]);

                // Array de meses en español
                String[] meses = {
                        "enero", "febrero", "marzo", "abril", "mayo", "junio",
                        "julio", "agosto", "septiembre", "octubre", "noviembre", "diciembre"
                };

                // Obtener nombre del mes
                if (mes >= 1 && mes <= 12) {
                    // The month is a 1-based index: a month part of "09" parses to 9 and selects
                    // meses[8], "septiembre", and a day part of "05" prints as 5 without the zero.
                    String nombreMes = meses[mes - 1];
                    return dia + " de " + nombreMes + " de " + año;
                }
            }
        } catch (Exception e) {
            // Si falla el parsing, devolver la fecha original
        }

        // Reached when the part count is not three, when the month is outside 1 to 12, or when
        // parsing threw.
        return fecha; // Fallback a la fecha original
    }

    /**
     * Delegates unchanged, so the history header and formatearFechaInternacion always give the
     * same text.
     */
    private String formatearFechaCompletaInternacion(String fecha) {
        // Usa el mismo formato expandido
        return formatearFechaInternacion(fecha);
    }

    /**
     * Returns day/month with no year and no zero padding, and an empty string for null or empty
     * input.
     */
    private String formatearFechaCortaInternacion(String fecha) {
        if (fecha == null || fecha.isEmpty()) {
            return "";
        }

        try {
            // Parsear fecha en formato yyyy-MM-dd
            SimpleDateFormat inputFormat = new SimpleDateFormat("yyyy-MM-dd");
            // Single-letter d and M drop leading zeros, so a day of 7 and a month of 3 give "7/3".
            SimpleDateFormat outputFormat = new SimpleDateFormat("d/M");

            // Lenient parsing of only the leading part means most yyyy-MM-dd text succeeds here,
            // and the manual fallback runs only when this throws.
            Date date = inputFormat.parse(fecha);
            return outputFormat.format(date);
        } catch (Exception e) {
            // Si falla el SimpleDateFormat, intentar parsing manual
            try {
                // The manual fallback gives the same day/month form for three numeric parts and
                // otherwise leaves the method to return the input.
                String[] partes = fecha.split("-");
                if (partes.length == 3) {
                    int dia = Integer.parseInt(partes[2]);
                    int mes = Integer.parseInt(partes[1]);
                    return dia + "/" + mes;
                }
            } catch (Exception e2) {
                // Si todo falla, devolver la fecha original
            }
        }

        return fecha; // Fallback a la fecha original
    }

    /**
     * Converts dp to whole pixels by truncation: at a density of 1.5, 1 dp becomes 1 px and 12 dp
     * becomes 18 px.
     */
    private int dpToPx(int dp) {
        // Reads display metrics from the stored Context on every call, so the conversion follows
        // that Context's current density.
        return (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, dp,
                context.getResources().getDisplayMetrics());
    }
}
