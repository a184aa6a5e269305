/*
 * Builds a sales dashboard from the local database: four gauges on a 0 to 100 percent scale, plus
 * texts with client counts, the active LQ, the order total, the daily target and the monthly
 * budget. onCreateView configures the gauges and warns with a blocking dialog when GPS location is
 * off. It then runs the count and select queries through the ManejadorDB helper and derives
 * coverage percentages and budget ratios from the results. The helper is opened in onCreateView
 * and kept in a field so that onDestroyView can close it.
 */
package ec.com.mundoweb.geotracking.Fragmentos;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.database.sqlite.SQLiteDatabase;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.fragment.app.Fragment;

import com.github.anastr.speedviewlib.SpeedView;

import ec.com.mundoweb.geotracking.Clases.Utils;
import ec.com.mundoweb.geotracking.DB.ManejadorDB;
import ec.com.mundoweb.geotracking.R;

import java.util.Calendar;

import org.json.JSONArray;
import org.json.JSONException;

public class InformacionGeneral extends Fragment {

    private ViewGroup rootView;
    /**
     * Opened in onCreateView and held until onDestroyView closes ObjDB.
     */
    private SQLiteDatabase db;
    private ManejadorDB ObjDB;
    private Context ctx;
    /**
     * Result of the GPS check made once at view creation; it is not checked again later.
     */
    private boolean GPSOn;
    private TextView txtTituloAPP;

    private TextView txtClientesProgramados;
    private TextView txtMovilDiario;
    private TextView txtPresupuesto;
    private TextView txtClientesVisitados;
    private TextView txtClientesPedido;
    private TextView txtLQ;
    private TextView txtUSD;

    @Override
    public View onCreateView(LayoutInflater inflater, final ViewGroup container, Bundle savedInstanceState) {
        rootView = (ViewGroup) inflater.inflate(R.layout.fragment_informacion_general, container, false);
        SpeedView speedViewMensual = (SpeedView) rootView.findViewById(R.id.speedViewMensual);
        SpeedView speedViewDiario = (SpeedView) rootView.findViewById(R.id.speedViewDiario);
        SpeedView speedViewEfectividad = (SpeedView) rootView.findViewById(R.id.speedViewEfectividad);
        SpeedView speedViewProductividad = (SpeedView) rootView.findViewById(R.id.speedViewProductividad);

        // All four gauges share this setup: range 0 to 100 with unit %, red below 60 percent of
        // the range, yellow from 60 to 90 and green above, and no tremble, so the needle rests on
        // the exact value.
        speedViewEfectividad.setMaxSpeed(100);
        speedViewEfectividad.setUnit("%");
        speedViewEfectividad.setHighSpeedColor(getResources().getColor(R.color.colorVerdeSpeedometer));
        speedViewEfectividad.setMediumSpeedColor(getResources().getColor(R.color.colorAmarilloSpeedometer));
        speedViewEfectividad.setLowSpeedColor(getResources().getColor(R.color.colorRojoSpeedometer));
        speedViewEfectividad.setLowSpeedPercent(60);
        speedViewEfectividad.setMediumSpeedPercent(90);
        speedViewEfectividad.setWithTremble(false);

        speedViewProductividad.setMaxSpeed(100);
        speedViewProductividad.setUnit("%");
        speedViewProductividad.setHighSpeedColor(getResources().getColor(R.color.colorVerdeSpeedometer));
        speedViewProductividad.setMediumSpeedColor(getResources().getColor(R.color.colorAmarilloSpeedometer));
        speedViewProductividad.setLowSpeedColor(getResources().getColor(R.color.colorRojoSpeedometer));
        speedViewProductividad.setLowSpeedPercent(60);
        speedViewProductividad.setMediumSpeedPercent(90);
        speedViewProductividad.setWithTremble(false);

        speedViewMensual.setMaxSpeed(100);
        speedViewMensual.setUnit("%");
        speedViewMensual.setHighSpeedColor(getResources().getColor(R.color.colorVerdeSpeedometer));
        speedViewMensual.setMediumSpeedColor(getResources().getColor(R.color.colorAmarilloSpeedometer));
        speedViewMensual.setLowSpeedColor(getResources().getColor(R.color.colorRojoSpeedometer));
        speedViewMensual.setLowSpeedPercent(60);
        speedViewMensual.setMediumSpeedPercent(90);
        speedViewMensual.setWithTremble(false);

        speedViewDiario.setMaxSpeed(100);
        speedViewDiario.setUnit("%");
        speedViewDiario.setHighSpeedColor(getResources().getColor(R.color.colorVerdeSpeedometer));
        speedViewDiario.setMediumSpeedColor(getResources().getColor(R.color.colorAmarilloSpeedometer));
        speedViewDiario.setLowSpeedColor(getResources().getColor(R.color.colorRojoSpeedometer));
        speedViewDiario.setLowSpeedPercent(60);
        speedViewDiario.setMediumSpeedPercent(90);
        speedViewDiario.setWithTremble(false);

        ctx = getContext();

        GPSOn = Utils.isGPSLocEnabled(ctx);

        // The dialog cannot be dismissed with back or an outside tap, and its only button finishes
        // the host activity. show() does not wait, so the rest of the dashboard is still built
        // underneath.
        if (!GPSOn) {
            AlertDialog.Builder builder = new AlertDialog.Builder(getContext());

            builder.setTitle(getResources().getString(R.string.str_nav_gps_apagado));

            builder.setMessage(getResources().getString(R.string.str_encienga_gps));

            builder.setCancelable(false);

            builder.setPositiveButton(getResources().getString(R.string.str_aceptar), new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int id) {

                    getActivity().finish();

                }
            });

            builder.show();
        }


        //Titulo
        txtTituloAPP = (TextView) rootView.findViewById(R.id.txtTituloAPP);
        txtTituloAPP.setText(getResources().getString(R.string.str_tit_nombre_sistema) + " " + getResources().getString(R.string.app_name) + " " + getResources().getString(R.string.str_ambiente));
        txtClientesProgramados = (TextView) rootView.findViewById(R.id.txtClientesProgramados);
        txtMovilDiario = (TextView) rootView.findViewById(R.id.txtMovilDiario);
        txtPresupuesto = (TextView) rootView.findViewById(R.id.txtPresupuesto);
        txtClientesVisitados = (TextView) rootView.findViewById(R.id.txtClientesVisitados);
        txtClientesPedido = (TextView) rootView.findViewById(R.id.txtClientesPedido);
        txtLQ = (TextView) rootView.findViewById(R.id.txtLQ);
        txtUSD = (TextView) rootView.findViewById(R.id.txtUSD);

        Integer ClientesProgramados = 0;
        Integer ClientesVisitados = 0;
        Integer ClientesConPedidos = 0;
        ObjDB = new ManejadorDB(rootView.getContext());
        db = ObjDB.getWritableDatabase();

        // CLIENTE is counted by rows. Visits count distinct GES_CLIID values and orders distinct
        // CLI_CODIGO values, so a client managed or ordering twice counts once.
        ClientesProgramados = ObjDB.onSelectCount(db, "SELECT * FROM CLIENTE");
        ClientesVisitados = ObjDB.onSelectCount(db, "SELECT DISTINCT GES_CLIID FROM GESTIONCLIENTE");
        ClientesConPedidos = ObjDB.onSelectCount(db, "SELECT DISTINCT CLI_CODIGO FROM CABECERAPEDIDO");

        JSONArray Usuario = ObjDB.onSelect(db, "SELECT * FROM LQ WHERE LQ_ESTADO='A'");
        // Each detail line adds (PRO_PRECIO + PRO_ICE) × quantity, times 1.12, plus PRO_IRBP ×
        // quantity, rounded to cents before summing. Price 10, quantity 2, ICE 0 and IRBP 0.02
        // give 20 × 1.12 + 0.04 = 22.44.
        JSONArray Total = ObjDB.onSelect(db, "SELECT SUM(ROUND((PRO_PRECIO*PRO_CANTIDAD+PRO_ICE*PRO_CANTIDAD)*1.12+PRO_IRBP*PRO_CANTIDAD,2)) USD FROM DETALLEPEDIDO");
        JSONArray Presupuesto = ObjDB.onSelect(db, "SELECT * FROM PRESUPUESTO");

        // These stay 0 when their query row is missing. With PresupuestoDiario at 0 the daily
        // ratio becomes an infinite or NaN double rather than throwing, since the division is on
        // doubles.
        Double TotalPedido = 0.00;
        Double PresupuestoMensual = 0.00;
        Double PresupuestoMensualAcumulado = 0.00;
        Double PresupuestoDiario = 0.00;

        txtClientesProgramados.setText(ClientesProgramados.toString() + " " + getResources().getString(R.string.str_clientes_programados));
        txtClientesVisitados.setText(ClientesVisitados.toString() + " " + getResources().getString(R.string.str_clientes_visitados));
        txtClientesPedido.setText(ClientesConPedidos.toString() + " " + getResources().getString(R.string.str_clientes_con_pedido));



        // Only the first row of each result is used. LQ and USD are read in separate tries, so the
        // LQ shows before the first order (the SUM is null then) and the total without an active LQ.
        try {

            String lq = Usuario.getJSONObject(0).getString("LQ");
            txtLQ.setText(lq);

        } catch (JSONException e) {
            e.printStackTrace();
        }
        try {

            // If getDouble fails, TotalPedido stays 0, and the daily gauge below then uses that 0.
            TotalPedido = Total.getJSONObject(0).getDouble("USD");
            // Double.toString gives "$22.44" for 22.44 but "$22.0" for 22.0, with no fixed
            // decimals.
            txtUSD.setText("$" + TotalPedido.toString());

        } catch (JSONException e) {
            e.printStackTrace();
        }


        try {

            Calendar calFechaActual = Calendar.getInstance();// Fecha actual

            Calendar calPrimeroDiaMes = Calendar.getInstance();
            // Moves the date to day 1 of the current month, keeping the current time of day.
            calPrimeroDiaMes.set(Calendar.DAY_OF_MONTH, calPrimeroDiaMes.getActualMinimum(Calendar.DAY_OF_MONTH));

            Calendar calUltimoDiaMes = Calendar.getInstance();
            // Sets the last day of the same month, 28 to 31 depending on month and year.
            calUltimoDiaMes.set(Calendar.DAY_OF_MONTH, calPrimeroDiaMes.getActualMaximum(Calendar.DAY_OF_MONTH));


            // This whole-month count is replaced on the next line; only the remaining working days
            // from today to month end feed the daily target.
            int DiasLaborables = Utils.getDiasLaborables(calPrimeroDiaMes, calUltimoDiaMes);//Dias laborables del mes

            DiasLaborables = Utils.getDiasLaborables(calFechaActual, calUltimoDiaMes);//Dias laborables restantes desde la fecha actual

            // If there is no PRESUPUESTO row, the budget stays 0 and the monthly gauge unset; the
            // effectiveness, productivity and daily gauges and the two amount texts are still set.
            PresupuestoMensualAcumulado = Presupuesto.getJSONObject(0).getDouble("ACUMULADO");
            // The monthly gauge is accumulated / budget × 100, so 3000 of 5000 gives 60, in the
            // yellow band. The remaining budget is then spread over the remaining working days,
            // e.g. (5000 − 3000) / 8 = 250 per day; a non-zero remainder over 0 days gives
            // infinity.
            PresupuestoMensual = Presupuesto.getJSONObject(0).getDouble("PRESUPUESTO");

            //! ---------------------- OBTENCION VELOCIMETROS PRESUPUESTO MENSUAL ---------------------- !//
            speedViewMensual.speedTo(Double.valueOf((PresupuestoMensualAcumulado / PresupuestoMensual) * 100).floatValue(), 0);

            //Presupuesto restante dividido para los dias laborables restantes
            PresupuestoDiario = (PresupuestoMensual - PresupuestoMensualAcumulado) / DiasLaborables;

        } catch (JSONException e) {
            e.printStackTrace();
        }


        //! ---------------------- OBTENCION EFECTIVIDAD Y PRODUCTIVIDAD ---------------------- !//

        Double Efectividad = Double.valueOf(ClientesVisitados) * 100 / Double.valueOf(ClientesProgramados);
        // Both ratios divide by the count of CLIENTE rows: 20 programmed, 15 visited and 9 with
        // orders give 75 and 45 percent. With no clients both are 0/0, i.e. NaN.
        Double Productividad = Double.valueOf(ClientesConPedidos) * 100 / Double.valueOf(ClientesProgramados);

        // speedTo with a duration of 0 moves the needle to the value without animation.
        speedViewEfectividad.speedTo(Float.valueOf(Efectividad.floatValue()), 0);
        speedViewProductividad.speedTo(Float.valueOf(Productividad.floatValue()), 0);

        //! ---------------------- OBTENCION VELOCIMETROS PRESUPUESTO DIARIO ---------------------- !//
        speedViewDiario.speedTo(Double.valueOf(((TotalPedido / PresupuestoDiario) * 100)).floatValue(), 0);

        // The daily gauge just above shows today's order total against this daily target, so 200
        // of 250 gives 80. String.format uses the default locale, so 250 prints as "250.00" or
        // "250,00".
        txtMovilDiario.setText("Móvil diario: $ " + String.format("%.2f", PresupuestoDiario));

        // Shows the monthly budget, or 0.00 when PRESUPUESTO has no row.
        txtPresupuesto.setText("Presupuesto: $ " + String.format("%.2f", PresupuestoMensual));


        return rootView;
    }

    @Override
    public void onDestroyView() {
        super.onDestroyView();
        // Closes the helper held since onCreateView; a later onCreateView creates and opens a new
        // one.
        ObjDB.close();
    }
}
