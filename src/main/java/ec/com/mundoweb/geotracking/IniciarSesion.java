/*
 * Login screen that sends a user who already has a usable local session straight to Inicio, and
 * otherwise signs them in and loads their data. On creation it counts rows in the local SQLite
 * tables USUARIO and LQ to decide whether a session is already stored. Pressing the login button
 * clears local data and runs UserLoginTask, which checks the credentials through WS_login. On
 * success that task starts UserDownloadDataTask, which downloads data through WS_data, and
 * seleccionaLQ then opens Inicio or asks for an LQ. All steps, including the background threads,
 * share the activity's ObjDB and db fields, and each step reads the rows the one before it left.
 */
package ec.com.mundoweb.geotracking;

import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.database.sqlite.SQLiteDatabase;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.StrictMode;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.app.AppCompatActivity;

import com.google.android.material.textfield.TextInputEditText;

import ec.com.mundoweb.geotracking.Actividades.Inicio;
import ec.com.mundoweb.geotracking.Clases.Utils;
import ec.com.mundoweb.geotracking.DB.ManejadorDB;
import ec.com.mundoweb.geotracking.WS.WS_data;
import ec.com.mundoweb.geotracking.WS.WS_login;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.OutputStream;
import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;

public class IniciarSesion extends AppCompatActivity {
    /**
     * One helper and one writable database handle are opened in onCreate and reused by the UI
     * thread and by both tasks' background threads.
     */
    private ManejadorDB ObjDB;
    private Context ctx;
    private SQLiteDatabase db;
    private ScrollView mLoginFormView;
    private LinearLayout mProgressView;
    private TextView txtMensajes;
    private TextInputEditText txtPassword;
    private TextInputEditText txtUser;
    private TextView txtVersion;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_iniciar_sesion);
        this.ctx = this;
        Utils.checkAndRequestPermissions(this);
        // Relaxes StrictMode so that database and other blocking work on the main thread, such as
        // the counts below, is not flagged.
        StrictMode.setThreadPolicy(new StrictMode.ThreadPolicy.Builder().permitAll().build());
        this.ObjDB = new ManejadorDB(this.ctx);
        this.db = this.ObjDB.getWritableDatabase();
        // onSelectCount is given full SELECT statements and its results are used as row counts.
        // LQ_A counts LQ rows in state 'A', the state seleccionaLQ sets when the user picks an LQ.
        Integer LQ_A = this.ObjDB.onSelectCount(this.db, "SELECT * FROM LQ WHERE LQ_ESTADO='A'");
        Integer count_PRE = this.ObjDB.onSelectCount(this.db, "SELECT * FROM USUARIO WHERE USR_TIPO='PRE'");
        Integer count_ENT = this.ObjDB.onSelectCount(this.db, "SELECT * FROM USUARIO WHERE USR_TIPO='ENT'");
        Integer count_VEN = this.ObjDB.onSelectCount(this.db, "SELECT * FROM USUARIO WHERE USR_TIPO='VEN'");
        Integer count_Users = this.ObjDB.onSelectCount(this.db, "SELECT * FROM USUARIO WHERE USR_ID IN('USUARIO_A','USUARIO_B')");
        // A session already stored locally skips the login screen
        if (count_PRE > 0 && LQ_A > 0) {
            startActivity(new Intent(getApplicationContext(), Inicio.class));
            finish();
        } else if (count_ENT > 0) {
            startActivity(new Intent(getApplicationContext(), Inicio.class));
            finish();
        } else if (count_Users > 0) {
            startActivity(new Intent(getApplicationContext(), Inicio.class));
            finish();
        } else if (count_VEN > 0 && LQ_A > 0) {
            startActivity(new Intent(getApplicationContext(), Inicio.class));
            finish();
        }
        // onCreate keeps running after finish(), so the views are still bound on every path.
        this.txtVersion = (TextView) findViewById(R.id.txtVersion);
        this.mLoginFormView = (ScrollView) findViewById(R.id.login_form);
        this.mProgressView = (LinearLayout) findViewById(R.id.login_progress);
        this.txtPassword = (TextInputEditText) findViewById(R.id.txtPassword);
        this.txtUser = (TextInputEditText) findViewById(R.id.txtUser);
        this.txtMensajes = (TextView) findViewById(R.id.txtMensajes);
        String ambiente = getResources().getString(R.string.str_ambiente);
        // The version text is a literal that repeats BuildConfig.VERSION_NAME rather than reading
        // it, so the two must be changed together.
        this.txtVersion.setText(getString(R.string.str_version) + ": 3.8.8 Assist V.M. " + ambiente);
    }

    /**
     * Local data is wiped through onDeleteAll before each attempt, and the form stays hidden until
     * a task's result or cancellation brings it back.
     */
    public void ingresar(View view) {
        Utils.hideKeyboard(this);
        this.ObjDB.onDeleteAll(this.db);
        mostrarCargaDatos(true);
        new UserLoginTask(this.txtUser.getText().toString(), this.txtPassword.getText().toString()).execute();
    }

    /**
     * Holds the credentials captured at construction. doInBackground calls the web service off the
     * UI thread, and the result is true only when WS_login reports a good state after
     * VerificaIngreso.
     */
    public class UserLoginTask extends AsyncTask<Void, Void, Boolean> {
        private final String muser;
        private final String mPassword;
        private String mMessage;

        UserLoginTask(String user, String password) {
            this.muser = user;
            this.mPassword = password;
            this.mMessage = "";
        }

        @Override
        protected Boolean doInBackground(Void... params) {
            boolean result = false;
            WS_login wsLogin = new WS_login(this.muser, this.mPassword, ctx);
            wsLogin.VerificaIngreso();
            // The message is read on every run but kept only on failure, where onPostExecute shows
            // it as the error on the user field.
            String msgError = wsLogin.getMsgError();
            if (wsLogin.getEstado()) {
                result = true;
            } else {
                this.mMessage = msgError;
            }
            return result;
        }

        @Override
        protected void onPreExecute() {
            txtMensajes.setText(getResources().getString(R.string.str_verificando_usuarios));
        }

        @Override
        protected void onPostExecute(final Boolean success) {
            // On success the same credentials go to the download task. The progress view stays
            // visible because this path returns before mostrarCargaDatos(false).
            if (success) {
                new UserDownloadDataTask(this.muser, this.mPassword).execute();
                return;
            }
            mostrarCargaDatos(false);
            txtUser.setError(this.mMessage);
            txtUser.requestFocus();
        }

        /**
         * A cancelled task brings the form back so the user can try again.
         */
        @Override
        protected void onCancelled() {
            mostrarCargaDatos(false);
        }
    }

    /**
     * Second stage of the login. It downloads data for each user type now present in USUARIO and
     * decides whether the login counts as complete.
     */
    public class UserDownloadDataTask extends AsyncTask<Void, Void, Boolean> {
        private final String muser;
        private final String mPassword;
        private String mMessage;

        UserDownloadDataTask(String user, String password) {
            this.muser = user;
            this.mPassword = password;
            this.mMessage = "";
        }

        @Override
        protected Boolean doInBackground(Void... params) {
            boolean result = false;
            // These counts are taken after the login step has run, so they reflect the USUARIO
            // rows present once login succeeded.
            Integer count_PRE = ObjDB.onSelectCount(db, "SELECT * FROM USUARIO WHERE USR_TIPO='PRE'");
            Integer count_ENT = ObjDB.onSelectCount(db, "SELECT * FROM USUARIO WHERE USR_TIPO='ENT'");
            Integer count_VEN = ObjDB.onSelectCount(db, "SELECT * FROM USUARIO WHERE USR_TIPO='VEN'");
            Integer count_Users = ObjDB.onSelectCount(db, "SELECT * FROM USUARIO WHERE USR_ID IN('USUARIO_A','USUARIO_B')");
            WS_data obj_Data = new WS_data(this.muser, this.mPassword, ctx);
            // The checks are independent, so a user found under several types gets several
            // downloads, in the order PRE, VEN, ENT.
            if (count_PRE > 0) {
                obj_Data.DescargaDatosPRE();
            }
            if (count_VEN > 0) {
                obj_Data.DescargaDatosVEN();
            }
            if (count_ENT > 0) {
                obj_Data.DescargaDatosENT();
            }
            // Rows for USUARIO_A or USUARIO_B make the result true whatever the download state.
            // Otherwise WS_data decides: for example, an ENT-only user whose download fails gets
            // false and the WS_data message.
            if (count_Users > 0) {
                result = true;
            } else {
                String msgError = obj_Data.getMsgError();
                if (obj_Data.getEstado()) {
                    result = true;
                } else {
                    this.mMessage = msgError;
                }
            }
            return result;
        }

        @Override
        protected void onPreExecute() {
            txtMensajes.setText(getResources().getString(R.string.str_cargando_datos));
        }

        @Override
        protected void onPostExecute(Boolean success) {
            // Progress is hidden before either outcome, so the form is visible behind the LQ
            // dialog or beside the error.
            mostrarCargaDatos(false);
            if (success) {
                seleccionaLQ();
                return;
            }
            txtUser.setError(this.mMessage);
            txtUser.requestFocus();
        }

        @Override
        protected void onCancelled() {
            mostrarCargaDatos(false);
        }
    }

    /**
     * Passing true hides the login form and shows the progress view; false does the reverse.
     */
    private void mostrarCargaDatos(Boolean showProgress) {
        if (showProgress) {
            // The form and the progress view are never shown together.
            this.mProgressView.setVisibility(View.VISIBLE);
            this.mLoginFormView.setVisibility(View.GONE);
            return;
        }
        this.mProgressView.setVisibility(View.GONE);
        this.mLoginFormView.setVisibility(View.VISIBLE);
    }

    /**
     * Offers LQ choices to PRE and VEN users and sends the other matched users straight to Inicio.
     * A row whose LQ value can't be read is skipped and its stack trace printed, so the dialog's
     * item index and listLQ stay aligned and listLQ.get(item) returns the tapped entry.
     */
    private void seleccionaLQ() {
        final List<String> listLQ = new ArrayList<>();
        JSONArray registros = this.ObjDB.onSelect(this.db, "SELECT LQ FROM LQ");
        for (int i = 0; i < registros.length(); i++) {
            try {
                listLQ.add(registros.getJSONObject(i).getString("LQ"));
            } catch (JSONException e) {
                e.printStackTrace();
            }
        }
        CharSequence[] items = listLQ.toArray(new CharSequence[listLQ.size()]);
        // Branches are tried in order: USUARIO_A, then any ENT user, then PRE or VEN. When none
        // match, the method returns without a dialog and the login form stays visible.
        Integer count_LQ = this.ObjDB.onSelectCount(this.db, "SELECT * FROM LQ");
        Integer count_PRE = this.ObjDB.onSelectCount(this.db, "SELECT * FROM USUARIO WHERE USR_TIPO='PRE'");
        Integer count_ENT = this.ObjDB.onSelectCount(this.db, "SELECT * FROM USUARIO WHERE USR_TIPO='ENT'");
        Integer count_UsuarioA = this.ObjDB.onSelectCount(this.db, "SELECT * FROM USUARIO WHERE USR_ID IN('USUARIO_A')");
        Integer count_VEN = this.ObjDB.onSelectCount(this.db, "SELECT * FROM USUARIO WHERE USR_TIPO='VEN'");
        // finish() does not end this method, so each branch that opens Inicio returns: Inicio opens
        // once, and the LQ dialog is not shown on a finishing activity.
        if (count_UsuarioA > 0) {
            startActivity(new Intent(getApplicationContext(), Inicio.class));
            finish();
            return;
        }
        if (count_ENT > 0) {
            startActivity(new Intent(getApplicationContext(), Inicio.class));
            finish();
            return;
        }
        if (count_PRE > 0 || count_VEN > 0) {
            if (count_LQ > 0 && (count_PRE > 0 || count_VEN > 0)) {
                AlertDialog.Builder builder = new AlertDialog.Builder(this);
                builder.setTitle(R.string.str_seleccione_lq);
                // The dialog can't be dismissed, so the only way forward is to pick an LQ.
                builder.setCancelable(false);
                builder.setItems(items, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialogo1, int item) {
                        Toast.makeText(ctx, "LQ: " + listLQ.get(item), Toast.LENGTH_SHORT).show();
                        // Quotes are doubled so the value stays a SQL literal
                        String lq = listLQ.get(item).replace("'", "''");
                        // The picked LQ becomes 'A' and every other becomes 'B'. On the next start
                        // onCreate's LQ_A count then finds it, and a PRE or VEN user skips the
                        // login screen.
                        ObjDB.onUpdateData(db, "UPDATE LQ SET LQ_ESTADO='A' WHERE LQ='" + lq + "'");
                        ObjDB.onUpdateData(db, "UPDATE LQ SET LQ_ESTADO='B' WHERE LQ<>'" + lq + "'");
                        Intent siguiente = new Intent(getApplicationContext(), Inicio.class);
                        startActivity(siguiente);
                        finish();
                    }
                });
                builder.show();
                return;
            }
            // Reached when a PRE or VEN user has no LQ rows. Accepting clears local data, so no
            // session is kept and the next attempt starts from an empty store.
            AlertDialog.Builder builder2 = new AlertDialog.Builder(this);
            builder2.setMessage(R.string.str_seleccione_nolq).setPositiveButton(R.string.str_aceptar, new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int id) {
                    ObjDB.onDeleteAll(db);
                }
            });
            builder2.show();
        }
    }

    /**
     * Copies the database file from the app's files directory into its databases directory under
     * the name geotracking. mkdir creates only the last directory level, and any exception ends
     * the copy with no report to the caller.
     */
    private void restoreDatabase() {
        try {
            String packetName = getPackageName();
            FileInputStream myInput = new FileInputStream(new File(getFilesDir().toString() + "/GasguaDB/db/GasguaDB.sqlite"));
            String outFileName = "/data/data/" + packetName + "/databases/";
            File f = new File(outFileName);
            if (!f.exists()) {
                f.mkdir();
            }
            OutputStream myOutput = new FileOutputStream(outFileName + "geotracking");
            byte[] buffer = new byte[2048];
            // read returns -1 at end of stream, which ends the loop. The output is flushed and
            // closed only after the last chunk is written.
            int length = myInput.read(buffer);
            while (length > 0) {
                myOutput.write(buffer, 0, length);
                length = myInput.read(buffer);
            }
            myOutput.flush();
            myOutput.close();
            myInput.close();
        } catch (Exception e) {
            e.toString();
        }
    }
}
