/*
 * Shows a client's pending invoices from the local SQLite table CARTERA, matched on CLI_RUC_CEDULA
 * against the CLI_CODIGO argument, and lets the user type an amount to pay per invoice.
 * onCreateView opens the database, runs the query, fills the client header, adds up the balance
 * and adds one table row per invoice through agregarFilaTableView. Each row's editable cell has a
 * watcher that sums every editable cell in the table into txtMontoPagar. Cancelar swaps in
 * RutaDia. The database helper is opened in onCreateView and closed in onDestroyView.
 */
package ec.com.mundoweb.geotracking.Fragmentos.Entregas;

import android.database.sqlite.SQLiteDatabase;
import android.os.Bundle;
import android.text.Editable;
import android.text.InputType;
import android.text.TextWatcher;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.TableLayout;
import android.widget.TableRow;
import android.widget.TextView;

import androidx.core.content.ContextCompat;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentTransaction;

import ec.com.mundoweb.geotracking.DB.ManejadorDB;
import ec.com.mundoweb.geotracking.R;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Needs a Bundle with the key CLI_CODIGO set before it is shown, since getArguments() is read
 * without a null check.
 */
public class DetalleCobro extends Fragment {
    /** Elementos
     * rootView: Contenedor de todos los elementos del Fragmento (container).
     */
    private ViewGroup rootView;
    private TableLayout tabDetalleCobro;
    private TextView txtMontoPagar;
    private Button Cobrar, Imprimir, Cancelar;

    /**
     * Running total of FAC_SALDO over the loaded invoices, shown in txtSaldo.
     */
    private Double saldo = 0.00;
    /**
     * Total of all editable payment cells, rebuilt from zero on each keystroke and shown in
     * txtMontoPagar.
     */
    private Double montocancelar = 0.00;

    /**
     * mFragmentTransaction: Se utiliza para reemplazar el fragmento actual por otro, en este caso por el fragmento RutaDia.
     * mFragmentManager: Es el encargado de administrar las transacciones de los Fragmentos.*/
    private FragmentTransaction mFragmentTransaction;
    private FragmentManager mFragmentManager;

    /**
     * objDB: Clase para manejar la base de datos local (SQLite).
     * db: Base de datos local.*/
    private ManejadorDB objDB;
    private SQLiteDatabase db;

    @Override
    /**
     * onCreateView: Vista principal (Metodo para crear el fragmento)
     *
     * container: Contenedor (Layout) donde se muestra el fragmento con todos sus elementos.*/
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // Inflated with attachToRoot false, because the fragment manager attaches the returned
        // view itself.
        rootView = (ViewGroup) inflater.inflate(R.layout.fragment_detalle_cobro, container, false);
        // Manager of this fragment, used later by the Cancelar listener to run the replace
        // transaction.
        mFragmentManager = getFragmentManager();
        objDB = new ManejadorDB(rootView.getContext());
        // Shared by the query below and kept open until onDestroyView.
        db = objDB.getWritableDatabase();

        tabDetalleCobro = (TableLayout) rootView.findViewById(R.id.tabDetalleCobro);
        Cancelar = (Button) rootView.findViewById(R.id.btnCancelar);

        TextView txtID = (TextView) rootView.findViewById(R.id.txtID);
        TextView txtCIURC = (TextView) rootView.findViewById(R.id.txtCIURC);
        TextView txtNombre = (TextView) rootView.findViewById(R.id.txtNombre);
        TextView txtNombreComercial = (TextView) rootView.findViewById(R.id.txtNombreComercial);
        TextView txtDireccion = (TextView) rootView.findViewById(R.id.txtDireccion);
        TextView txtReferencia = (TextView) rootView.findViewById(R.id.txtReferencia);
        TextView txtSaldo = (TextView) rootView.findViewById(R.id.txtSaldo);
        txtMontoPagar = (TextView) rootView.findViewById(R.id.txtMontoPagar);

        // Se duplican las comillas simples para que el codigo no altere la consulta
        String codigo = getArguments().getString("CLI_CODIGO","").replace("'", "''");
        // Dates are cut to year-month-day by strftime, and VENCIDO is 'S' once SQLite's current
        // time, in UTC, has reached the due date. Rows come oldest due date first, so the table
        // lists invoices in that order.
        String Sql= "SELECT CLI_ID, CLI_CODIGO, CLI_RUC_CEDULA, CLI_NOMBRE, CLI_NOMBRECOM, CLI_DIRECCION, CLI_REFERENCIA, " +
                "FAC_CODIGO, FAC_ID, FAC_MONTO, FAC_ABONO, FAC_SALDO," +
                "strftime('%Y-%m-%d',FEC_EMI) FEC_EMI, strftime('%Y-%m-%d',FEC_VEN) FEC_VEN, " +
                "CASE WHEN Datetime('now')>=Datetime(FEC_VEN) THEN 'S' ELSE 'N' END VENCIDO FROM CARTERA " +
                "WHERE CLI_RUC_CEDULA="+"'"+codigo+"'"+" ORDER BY FEC_VEN ASC";
        // The result is read as one JSONObject per row, keyed by the selected column names and
        // aliases.
        JSONArray registros = objDB.onSelect(db, Sql);
        try {
            // The header fields are rewritten on every row and end with the last row's values. If
            // no rows come back, they keep their layout text and the balance stays at 0.00.
            // A view made again from the back stack sums the balance from zero.
            saldo = 0.00;
            // Any missing key or bad number throws JSONException, which ends the loop and leaves
            // the rows added so far on screen.
            for(int i=0;i<registros.length();i++)
            {
                agregarFilaTableView(this.tabDetalleCobro, registros.getJSONObject(i));
                txtID.setText(registros.getJSONObject(i).getString("CLI_ID"));
                txtCIURC.setText(registros.getJSONObject(i).getString("CLI_RUC_CEDULA"));
                txtNombre.setText(registros.getJSONObject(i).getString("CLI_NOMBRE"));
                txtNombreComercial.setText(registros.getJSONObject(i).getString("CLI_NOMBRECOM"));
                txtDireccion.setText(registros.getJSONObject(i).getString("CLI_DIRECCION"));
                txtReferencia.setText(registros.getJSONObject(i).getString("CLI_REFERENCIA"));
                // Example: two invoices with FAC_SALDO 10.50 and 4.25 give saldo 14.75, shown as
                // "$ 14.75".
                saldo += registros.getJSONObject(i).getDouble("FAC_SALDO");
                // String.format without a Locale uses the device default, so the decimal separator
                // may be a comma.
                txtSaldo.setText("$ "+String.format("%.2f",saldo));
            }
        } catch (JSONException e) {
        }

        // Cancel leaves without saving anything; it only swaps this screen for RutaDia.
        Cancelar.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                RutaDia mframenet = new RutaDia();
                mFragmentTransaction = mFragmentManager.beginTransaction();
                mFragmentTransaction.replace(R.id.frame_container, mframenet);
                // With the transaction on the back stack, pressing Back brings this fragment back
                // and rebuilds its view through onCreateView.
                mFragmentTransaction.addToBackStack(null);
                mFragmentTransaction.commit();
            }
        });

        return rootView;
    }
    @Override
    public void onDestroyView() {
        super.onDestroyView();
        // Closes the helper opened in onCreateView; a view rebuilt later gets a new helper and
        // connection.
        objDB.close();
    }
    /* ------------------------------------------------------------------------------------------ */
    private void agregarFilaTableView(TableLayout tbTabla, JSONObject objeto) throws JSONException
    {
        // Builds one invoice row. The cells are created and styled one by one, and only the last
        // cell is editable.
        TableRow row= new TableRow(rootView.getContext());
        LinearLayout.LayoutParams lp = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.WRAP_CONTENT,LinearLayout.LayoutParams.WRAP_CONTENT);
        lp.setMargins(0,0,0,0);

        // FAC_ID
        String FAC_ID= objeto.getString("FAC_ID");
        TextView txt0 = new TextView(rootView.getContext());
        txt0.setText(FAC_ID);
        txt0.setGravity(Gravity.CENTER);
        txt0.setBackground(ContextCompat.getDrawable(rootView.getContext(),R.drawable.border));
        txt0.setTextAppearance(rootView.getContext(), android.R.style.TextAppearance_Medium);
        // Fecha Emision
        String FECEMI= objeto.getString("FEC_EMI");
        TextView txt1 = new TextView(rootView.getContext());
        txt1.setText(FECEMI);
        txt1.setGravity(Gravity.RIGHT);
        txt1.setBackground(ContextCompat.getDrawable(rootView.getContext(),R.drawable.border));
        txt1.setTextAppearance(rootView.getContext(), android.R.style.TextAppearance_Medium);
        // Monto
        Double MONTO= objeto.getDouble("FAC_MONTO");
        TextView txt2 = new TextView(rootView.getContext());
        txt2.setText("$ "+String.format("%.2f",MONTO));
        txt2.setGravity(Gravity.RIGHT);
        txt2.setBackground(ContextCompat.getDrawable(rootView.getContext(),R.drawable.border));
        txt2.setTextAppearance(rootView.getContext(), android.R.style.TextAppearance_Medium);
        // Abono
        Double ABONO= objeto.getDouble("FAC_ABONO");
        TextView txt3 = new TextView(rootView.getContext());
        txt3.setText("$ "+String.format("%.2f",ABONO));
        txt3.setGravity(Gravity.RIGHT);
        txt3.setBackground(ContextCompat.getDrawable(rootView.getContext(),R.drawable.border));
        txt3.setTextAppearance(rootView.getContext(), android.R.style.TextAppearance_Medium);

        // Saldo
        Double SALDO= objeto.getDouble("FAC_SALDO");
        TextView txt4 = new TextView(rootView.getContext());
        txt4.setText("$ "+String.format("%.2f",SALDO));
        txt4.setGravity(Gravity.RIGHT);
        txt4.setBackground(ContextCompat.getDrawable(rootView.getContext(),R.drawable.border));
        txt4.setTextAppearance(rootView.getContext(), android.R.style.TextAppearance_Medium);
        // Fecha Vencimiento
        String FECVEN= objeto.getString("FEC_VEN");
        TextView txt5 = new TextView(rootView.getContext());
        txt5.setText(FECVEN);
        txt5.setGravity(Gravity.RIGHT);
        txt5.setBackground(ContextCompat.getDrawable(rootView.getContext(),R.drawable.border));
        txt5.setTextAppearance(rootView.getContext(), android.R.style.TextAppearance_Medium);

        // ABONO EN EL MOMENTO DE PAGAR
        EditText txt6 = new EditText(rootView.getContext());
        // The value is set before the watcher is attached, so building rows does not fire it.
        // txtMontoPagar keeps its layout text until the first edit.
        txt6.setText("0.00");
        txt6.setGravity(Gravity.RIGHT);
        // Numeric keypad with a decimal point. No sign flag is set, so no minus key is offered.
        txt6.setInputType(InputType.TYPE_CLASS_NUMBER | InputType.TYPE_NUMBER_FLAG_DECIMAL);
        txt6.setBackground(ContextCompat.getDrawable(rootView.getContext(),R.drawable.border));
        // The watcher holds tbTabla, so any edit in any row recomputes the total over the whole
        // table.
        txt6.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence charSequence, int i, int i1, int i2) { }
            @Override
            public void onTextChanged(CharSequence charSequence, int i, int i1, int i2) { // Siempre se debe borrar el valor para que sume de nuevo.
                Double valor1=0.00;
                try{
                    valor1 = Double.parseDouble(charSequence.toString());
                }catch (Exception e){
                    valor1=0.00;
                }
                // The total is rebuilt from every cell each time rather than changed by the
                // difference, so it stays right whichever row was edited.
                montocancelar=0.00;

                // onTextChanged runs after the Editable already holds the new text, so the edited
                // cell's new value is counted.
                for (int k = 0; k < tbTabla.getChildCount(); k++) {
                    // SI ES UNA FILA
                    View hijo = tbTabla.getChildAt(k);
                    // Only TableRow children are scanned; any other view in the table is skipped.
                    if (hijo instanceof TableRow) {
                        TableRow fila = (TableRow) hijo;
                        for (int j = 0; j < fila.getChildCount(); j++) {
                            // Solo las celdas EditText suman; las demas fallan el cast y se ignoran
                            try{
                                String celda = ((EditText)fila.getChildAt(j)).getText().toString();
                                Double valor2=0.00;
                                // An empty cell counts as 0, and text that does not parse as a
                                // number throws and also adds 0. Example: cells "2.50", "" and
                                // "abc" give 2.50.
                                valor2 = celda.equals("") ? 0.00 : Double.parseDouble(celda);
                                montocancelar +=valor2;
                            }catch (Exception e){
                                montocancelar +=0.00;
                            }
                        }
                    }
                }
                // Shown with two decimals in the default locale, the same way as the balance.
                txtMontoPagar.setText("$ "+String.format("%.2f",montocancelar));
            }
            @Override
            public void afterTextChanged(Editable s) { }
        });

        // Cells go in this order: FAC_ID, amount, issue date, payment, balance, due date, then the
        // editable payment cell.
        row.addView(txt0);
        row.addView(txt2);
        row.addView(txt1);
        row.addView(txt3);
        row.addView(txt4);
        row.addView(txt5);
        row.addView(txt6);
        // The row is appended after any rows already in the table, so rows keep the query order.
        tbTabla.addView(row);
    }
}
