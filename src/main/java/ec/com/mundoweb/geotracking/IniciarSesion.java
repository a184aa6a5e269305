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
        // permitAll lifts StrictMode's checks on this thread, so the database queries in onCreate
        // are not flagged.
        StrictMode.setThreadPolicy(new StrictMode.ThreadPolicy.Builder().permitAll().build());
        ManejadorDB manejadorDB = new ManejadorDB(this.ctx);
        this.ObjDB = manejadorDB;
        SQLiteDatabase writableDatabase = manejadorDB.getWritableDatabase();
        this.db = writableDatabase;
        Integer LQ_A = Integer.valueOf(this.ObjDB.onSelectCount(writableDatabase, "SELECT * FROM LQ WHERE LQ_ESTADO='A'").intValue());
        Integer count_PRE = Integer.valueOf(this.ObjDB.onSelectCount(this.db, "SELECT * FROM USUARIO WHERE USR_TIPO='PRE'").intValue());
        Integer count_ENT = Integer.valueOf(this.ObjDB.onSelectCount(this.db, "SELECT * FROM USUARIO WHERE USR_TIPO='ENT'").intValue());
        Integer count_VEN = Integer.valueOf(this.ObjDB.onSelectCount(this.db, "SELECT * FROM USUARIO WHERE USR_TIPO='VEN'").intValue());
        Integer count_Users = Integer.valueOf(this.ObjDB.onSelectCount(this.db, "SELECT * FROM USUARIO WHERE USR_ID IN('USUARIO_A','USUARIO_B')").intValue());
        // A session already stored locally skips the login screen
        if (count_PRE.intValue() > 0 && LQ_A.intValue() > 0) {
            startActivity(new Intent(getApplicationContext(), (Class<?>) Inicio.class));
            finish();
        } else if (count_ENT.intValue() > 0) {
            startActivity(new Intent(getApplicationContext(), (Class<?>) Inicio.class));
            finish();
        } else if (count_Users.intValue() > 0) {
            startActivity(new Intent(getApplicationContext(), (Class<?>) Inicio.class));
            finish();
        } else if (count_VEN.intValue() > 0 && LQ_A.intValue() > 0) {
            startActivity(new Intent(getApplicationContext(), (Class<?>) Inicio.class));
            finish();
        }
        // finish() does not return from onCreate, so the views below are still bound even when
        // another activity was just started.
        this.txtVersion = (TextView) findViewById(R.id.txtVersion);
        this.mLoginFormView = (ScrollView) findViewById(R.id.login_form);
        this.mProgressView = (LinearLayout) findViewById(R.id.login_progress);
        this.txtPassword = (TextInputEditText) findViewById(R.id.txtPassword);
        this.txtUser = (TextInputEditText) findViewById(R.id.txtUser);
        this.txtMensajes = (TextView) findViewById(R.id.txtMensajes);
        String ambiente = getResources().getString(R.string.str_ambiente);
        // This version text is written out by hand, so it must be kept in step with
        // BuildConfig.VERSION_NAME.
        this.txtVersion.setText(getString(R.string.str_version) + ": 3.8.8 Assist V.M. " + ambiente);
    }

    public void ingresar(View view) {
        Utils.hideKeyboard(this);
        // Local data is wiped before every attempt, so a failed login leaves the tables empty and
        // the login screen shows again on the next start.
        this.ObjDB.onDeleteAll(this.db);
        mostrarCargaDatos(true);
        new UserLoginTask(this.txtUser.getText().toString(), this.txtPassword.getText().toString()).execute(new Void[]{(Void) null});
    }

    /**
     * Checks the credentials off the UI thread. On success it starts UserDownloadDataTask.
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
            WS_login wsLogin = new WS_login(this.muser, this.mPassword, IniciarSesion.this.ctx);
            wsLogin.VerificaIngreso();
            String msgError = wsLogin.getMsgError();
            if (wsLogin.getEstado()) {
                result = true;
            } else {
                this.mMessage = msgError;
            }
            return Boolean.valueOf(result);
        }

        @Override
        protected void onPreExecute() {
            IniciarSesion.this.txtMensajes.setText(IniciarSesion.this.getResources().getString(R.string.str_verificando_usuarios));
        }

        @Override
        protected void onPostExecute(final Boolean success) {
            if (success.booleanValue()) {
                // On success the progress view stays up while the download task runs. Only the
                // download task hides it.
                new UserDownloadDataTask(this.muser, this.mPassword).execute(new Void[]{(Void) null});
                return;
            }
            IniciarSesion.this.mostrarCargaDatos(false);
            // The error is shown on the user field. mMessage is only set when getEstado was false.
            IniciarSesion.this.txtUser.setError(this.mMessage);
            IniciarSesion.this.txtUser.requestFocus();
        }

        @Override
        protected void onCancelled() {
            IniciarSesion.this.mostrarCargaDatos(false);
        }
    }

    /**
     * Downloads data for each role found in USUARIO, then lets seleccionaLQ decide where to go
     * next.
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
            // These counts are read after the login task has finished, so they see whatever
            // USUARIO rows the login step stored.
            Integer count_PRE = Integer.valueOf(IniciarSesion.this.ObjDB.onSelectCount(IniciarSesion.this.db, "SELECT * FROM USUARIO WHERE USR_TIPO='PRE'").intValue());
            Integer count_ENT = Integer.valueOf(IniciarSesion.this.ObjDB.onSelectCount(IniciarSesion.this.db, "SELECT * FROM USUARIO WHERE USR_TIPO='ENT'").intValue());
            Integer count_VEN = Integer.valueOf(IniciarSesion.this.ObjDB.onSelectCount(IniciarSesion.this.db, "SELECT * FROM USUARIO WHERE USR_TIPO='VEN'").intValue());
            Integer count_Users = Integer.valueOf(IniciarSesion.this.ObjDB.onSelectCount(IniciarSesion.this.db, "SELECT * FROM USUARIO WHERE USR_ID IN('USUARIO_A','USUARIO_B')").intValue());
            WS_data obj_Data = new WS_data(this.muser, this.mPassword, IniciarSesion.this.ctx);
            // A user with several roles triggers each matching download, in the order PRE, VEN,
            // ENT.
            if (count_PRE.intValue() > 0) {
                obj_Data.DescargaDatosPRE();
            }
            if (count_VEN.intValue() > 0) {
                obj_Data.DescargaDatosVEN();
            }
            if (count_ENT.intValue() > 0) {
                obj_Data.DescargaDatosENT();
            }
            // The two named users succeed whatever the download outcome. For everyone else,
            // getEstado decides, even when no role matched and no download was called.
            if (count_Users.intValue() > 0) {
                result = true;
            } else {
                String msgError = obj_Data.getMsgError();
                if (obj_Data.getEstado()) {
                    result = true;
                } else {
                    this.mMessage = msgError;
                }
            }
            return Boolean.valueOf(result);
        }

        @Override
        protected void onPreExecute() {
            IniciarSesion.this.txtMensajes.setText(IniciarSesion.this.getResources().getString(R.string.str_cargando_datos));
        }

        @Override
        protected void onPostExecute(Boolean success) {
            // The progress view is hidden before any dialog or activity switch, so a failure shows
            // the form again.
            IniciarSesion.this.mostrarCargaDatos(false);
            if (success.booleanValue()) {
                IniciarSesion.this.seleccionaLQ();
                return;
            }
            IniciarSesion.this.txtUser.setError(this.mMessage);
            IniciarSesion.this.txtUser.requestFocus();
        }

        @Override
        protected void onCancelled() {
            IniciarSesion.this.mostrarCargaDatos(false);
        }
    }

    private void mostrarCargaDatos(Boolean showProgress) {
        if (showProgress.booleanValue()) {
            // 0 is View.VISIBLE and 8 is View.GONE. The form and the progress view are never shown
            // together.
            this.mProgressView.setVisibility(0);
            this.mLoginFormView.setVisibility(8);
            return;
        }
        this.mProgressView.setVisibility(8);
        this.mLoginFormView.setVisibility(0);
    }

    /**
     * Routes the user after a download. USUARIO_A and ENT users open Inicio. PRE and VEN users
     * must pick an LQ, or are told none is available.
     */
    private void seleccionaLQ() {
        final List<String> listLQ = new ArrayList<>();
        JSONArray registros = this.ObjDB.onSelect(this.db, "SELECT LQ FROM LQ");
        // A row that fails to parse is skipped. items is built from the same list, so a dialog
        // index still maps to the right LQ.
        for (int i = 0; i < registros.length(); i++) {
            try {
                listLQ.add(registros.getJSONObject(i).getString("LQ"));
            } catch (JSONException e) {
                e.printStackTrace();
            }
        }
        CharSequence[] items = (CharSequence[]) listLQ.toArray(new CharSequence[listLQ.size()]);
        Integer count_LQ = Integer.valueOf(this.ObjDB.onSelectCount(this.db, "SELECT * FROM LQ").intValue());
        Integer count_PRE = Integer.valueOf(this.ObjDB.onSelectCount(this.db, "SELECT * FROM USUARIO WHERE USR_TIPO='PRE'").intValue());
        Integer count_ENT = Integer.valueOf(this.ObjDB.onSelectCount(this.db, "SELECT * FROM USUARIO WHERE USR_TIPO='ENT'").intValue());
        Integer count_UsuarioA = Integer.valueOf(this.ObjDB.onSelectCount(this.db, "SELECT * FROM USUARIO WHERE USR_ID IN('USUARIO_A')").intValue());
        Integer count_VEN = Integer.valueOf(this.ObjDB.onSelectCount(this.db, "SELECT * FROM USUARIO WHERE USR_TIPO='VEN'").intValue());
        // finish() does not end this method, so each branch that opens Inicio returns: Inicio opens
        // once, and the LQ dialog is not shown on a finishing activity.
        if (count_UsuarioA.intValue() > 0) {
            startActivity(new Intent(getApplicationContext(), (Class<?>) Inicio.class));
            finish();
            return;
        }
        if (count_ENT.intValue() > 0) {
            startActivity(new Intent(getApplicationContext(), (Class<?>) Inicio.class));
            finish();
            return;
        }
        if (count_PRE.intValue() > 0 || count_VEN.intValue() > 0) {
            if (count_LQ.intValue() > 0 && (count_PRE.intValue() > 0 || count_VEN.intValue() > 0)) {
                AlertDialog.Builder builder = new AlertDialog.Builder(this);
                builder.setTitle((int) R.string.str_seleccione_lq);
                // The dialog cannot be dismissed, so the user must pick an LQ before leaving.
                builder.setCancelable(false);
                builder.setItems(items, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialogo1, int item) {
                        // 0 is Toast.LENGTH_SHORT.
                        Toast.makeText(IniciarSesion.this.ctx, "LQ: " + ((String) listLQ.get(item)), 0).show();
                        // Quotes are doubled so the value stays a SQL literal
                        String lq = ((String) listLQ.get(item)).replace("'", "''");
                        // After these two updates exactly the chosen LQ is 'A' and all others are
                        // 'B'. onCreate checks for that 'A' on later starts.
                        IniciarSesion.this.ObjDB.onUpdateData(IniciarSesion.this.db, "UPDATE LQ SET LQ_ESTADO='A' WHERE LQ='" + lq + "'");
                        IniciarSesion.this.ObjDB.onUpdateData(IniciarSesion.this.db, "UPDATE LQ SET LQ_ESTADO='B' WHERE LQ<>'" + lq + "'");
                        Intent siguiente = new Intent(IniciarSesion.this.getApplicationContext(), Inicio.class);
                        IniciarSesion.this.startActivity(siguiente);
                        IniciarSesion.this.finish();
                    }
                });
                builder.show();
                return;
            }
            // Reached by PRE or VEN users when no LQ was downloaded. Accepting wipes local data,
            // so the next start shows the login form.
            AlertDialog.Builder builder2 = new AlertDialog.Builder(this);
            builder2.setMessage(R.string.str_seleccione_nolq).setPositiveButton(R.string.str_aceptar, new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int id) {
                    IniciarSesion.this.ObjDB.onDeleteAll(IniciarSesion.this.db);
                }
            });
            builder2.show();
        }
    }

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
