/*
 * Runs as a background service that stores the device's position, battery level, accuracy and
 * speed in the local MOVIMIENTO table each time a location fix arrives. onCreate opens the
 * database, reads the first user and the active LQ for the ongoing notification, starts a
 * HandlerThread, and registers one listener with both the GPS and network providers on that
 * thread's looper. On each fix, the listener first pushes stored data if a network is present. If
 * the device has a user of type ENT, it then invoices each pending delivery order through
 * WS_facturar and writes the resulting message back as the order's state. onDestroy stops updates
 * and closes the database on the same thread.
 */
package ec.com.mundoweb.geotracking.Servicios;

import android.Manifest;
import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.PackageManager;
import android.database.sqlite.SQLiteDatabase;
import android.graphics.BitmapFactory;
import android.location.Location;
import android.location.LocationListener;
import android.location.LocationManager;
import android.os.BatteryManager;
import android.os.Bundle;
import android.os.Handler;
import android.os.HandlerThread;
import android.os.IBinder;
import android.os.StrictMode;
import android.provider.Settings;
import android.util.Log;
import android.widget.Toast;

import androidx.core.app.ActivityCompat;
import androidx.core.app.NotificationCompat;
import androidx.core.app.TaskStackBuilder;

import ec.com.mundoweb.geotracking.Actividades.Inicio;
import ec.com.mundoweb.geotracking.Clases.Utils;
import ec.com.mundoweb.geotracking.DB.ManejadorDB;
import ec.com.mundoweb.geotracking.R;
import ec.com.mundoweb.geotracking.WS.WS_facturar;

import java.text.SimpleDateFormat;
import java.util.Calendar;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class ServicioGPS extends Service {

    /**
     * Also names the HandlerThread created in onCreate, so log lines and the thread share one
     * label.
     */
    public static String TAG = "Mi Servicio";
    /**
     * the minimum distance to change Updates in meters
     */
    private static long MIN_CAMBIO_DISTANCIA_PARA_UPDATES;
    /**
     * the minimum time between updates in milliseconds
     */
    private static long MIN_TIEMPO_ENTRE_UPDATES = 60000 * 6;// Milliseconds
    private static NotificationManager notificationManager;
    /**
     * A fixed id makes every notify call replace the same status bar entry instead of adding
     * another.
     */
    private static int NOTIFICATION_ID = 8675309;
    protected LocationManager locationManager;
    protected Context context;
    private SQLiteDatabase db;
    private ManejadorDB objDB;
    /**
     * Built once in showNotification and reused by later calls.
     */
    private NotificationCompat.Builder notificationBuilder = null;
    /**
     * Fallback values, which onCreate restores when either lookup finds no row.
     */
    private String mUser = "NA";
    private String mLQ = "LQ-000-000";
    /**
     * Values of the most recent fix, overwritten on every call of onLocationChanged.
     */
    private Double mLat = 0.0;
    private Double mLon = 0.0;
    private Double mBat = 0.0;
    private Double mPre = 0.0;
    private Double mVel = 0.0;
    /**
     * Read once in onCreate; invoicing in the listener runs only while it is above zero.
     */
    private Integer contENT = 0;
    private Integer contENTPedidos = 0;
    // las posiciones se atienden en este hilo, porque suben datos y facturan por la red
    private HandlerThread hilo;

    public ServicioGPS() {
        // The listener passes this to Utils and WS_facturar, so it must be the service itself.
        context = this;
    }

    @Override
    public void onCreate() {
        super.onCreate();
        Log.d(TAG, "ON CREATE");

        // Permite operaciones de red en el hilo principal
        StrictMode.ThreadPolicy policy = new StrictMode.ThreadPolicy.Builder().permitAll().build();
        StrictMode.setThreadPolicy(policy);

        objDB = new ManejadorDB(this);
        // A single writable handle stays open for the service's lifetime and is shared by every
        // listener query.
        db = objDB.getWritableDatabase();

        JSONArray usuarioArray = objDB.onSelect(db, "SELECT * FROM USUARIO");
        JSONArray lqArray = objDB.onSelect(db, "SELECT LQ FROM LQ WHERE  LQ_ESTADO='A'");
        // Counted only here, so a change to a user's type takes effect only when the service is
        // created again.
        this.contENT = objDB.onSelectCount(db, "SELECT * FROM USUARIO WHERE USR_TIPO='ENT'");
        try {
            // Each lookup takes only the first row; an empty result makes getJSONObject(0) throw
            // JSONException.
            this.mUser = usuarioArray.getJSONObject(0).getString("USR_ID");
            this.mLQ = lqArray.getJSONObject(0).getString("LQ");
        } catch (JSONException e) {
            // Both fields are reset together, so a missing active LQ also discards a user that was
            // already read.
            this.mUser = "NA";
            this.mLQ = "LQ-000-000";
            e.printStackTrace();
        }

        // The notification title is mLQ, so it must be shown after the lookups above.
        showNotification();

        locationManager = (LocationManager) getSystemService(Context.LOCATION_SERVICE);
        // The thread starts before the permission check, so onDestroy can always post to its
        // looper even when no updates were requested.
        hilo = new HandlerThread(TAG);
        hilo.start();
        // Without either location permission, the service keeps running with its notification but
        // never receives a fix, so nothing is recorded.
        if (ActivityCompat.checkSelfPermission(ServicioGPS.this, Manifest.permission.ACCESS_FINE_LOCATION) != PackageManager.PERMISSION_GRANTED && ActivityCompat.checkSelfPermission(ServicioGPS.this, Manifest.permission.ACCESS_COARSE_LOCATION) != PackageManager.PERMISSION_GRANTED) {
            return;
        }
        // The distance threshold is never assigned and stays 0, so only the 360000 ms (6 minute)
        // interval limits updates. Both providers feed the same listener, so a fix from each
        // triggers its own full pass.
        locationManager.requestLocationUpdates(LocationManager.GPS_PROVIDER, ServicioGPS.MIN_TIEMPO_ENTRE_UPDATES, ServicioGPS.MIN_CAMBIO_DISTANCIA_PARA_UPDATES, locListener, hilo.getLooper());
        locationManager.requestLocationUpdates(LocationManager.NETWORK_PROVIDER, ServicioGPS.MIN_TIEMPO_ENTRE_UPDATES, ServicioGPS.MIN_CAMBIO_DISTANCIA_PARA_UPDATES, locListener, hilo.getLooper());
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        Log.d(TAG, "ON START COMMAND");
        // START_STICKY asks the system to recreate the service after it is killed, which runs
        // onCreate and its lookups again.
        return START_STICKY;
    }

    @Override
    public IBinder onBind(Intent intent) {
        // TODO: Return the communication channel to the service.
        throw new UnsupportedOperationException("Not yet implemented");
    }

    /**
     * Notifies the user that location tracking has started
     */
    private void showNotification() {
        Intent intObj = new Intent(this, ServicioGPS.class);
        intObj.setAction("NotificationButton_STOP");
        PendingIntent.getService(this, 0,  intObj, 0);

        String textForNotification = this.mLQ;
        Intent resultIntent = new Intent(this, Inicio.class);
        TaskStackBuilder stackBuilder = TaskStackBuilder.create(this);
        stackBuilder.addNextIntent(resultIntent);
        // Tapping the notification opens Inicio through a back stack built by TaskStackBuilder;
        // FLAG_UPDATE_CURRENT refreshes an existing matching PendingIntent instead of creating
        // another.
        PendingIntent resultPendingIntent = stackBuilder.getPendingIntent(0, PendingIntent.FLAG_UPDATE_CURRENT);

        long when = System.currentTimeMillis();

        if (notificationBuilder == null) {
            notificationBuilder = new NotificationCompat.Builder(getApplicationContext())
                    .setSmallIcon(R.drawable.logo_512)
                    .setLargeIcon(BitmapFactory.decodeResource(this.getResources(), R.drawable.logo_512))
                    .setCategory(Notification.CATEGORY_SERVICE)
                    .setVisibility(NotificationCompat.VISIBILITY_SECRET)
                    .setContentTitle(textForNotification)
                    .setOngoing(true)
                    .setContentIntent(resultPendingIntent);
        }

        // Set again on every call so a reused builder shows the current mLQ.
        notificationBuilder.setContentTitle(textForNotification);
        notificationBuilder.setContentText(getString(R.string.app_name));
        notificationBuilder.setWhen(when);

        notificationManager = (NotificationManager) getSystemService(NOTIFICATION_SERVICE);
        notificationManager.notify(NOTIFICATION_ID, notificationBuilder.build());
    }

    /**
     * Removes the notification from the status bar
     */
    private void removeNotification() {
        notificationManager = (NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);
        // cancelAll removes every notification this app has posted, not only NOTIFICATION_ID.
        notificationManager.cancelAll();
    }

    @Override
    public void onDestroy() {
        // Removing updates first stops new fixes from being queued behind the close posted next.
        locationManager.removeUpdates(locListener);
        // la base se cierra en el hilo, después de la última posición en curso
        new Handler(hilo.getLooper()).post(new Runnable() {
            @Override
            public void run() {
                objDB.close();
            }
        });
        // quitSafely still runs the messages already queued, including the close, before the
        // looper stops.
        hilo.quitSafely();
        removeNotification();
        super.onDestroy();
    }

    /**
     * Created when the service is constructed, before onCreate assigns objDB and db; callbacks
     * only arrive after registration in onCreate, on the hilo thread.
     */
    public LocationListener locListener = new LocationListener() {
        public void onLocationChanged(Location location) {
            if (Utils.isNetworkAvailable(context)) {
                // Without a network, stored data stays local until a later fix finds one.
                objDB.onUploadDataGes(db);
            }

            // los pedidos pendientes se cuentan en cada posición: pueden quedar pendientes después de iniciar el servicio
            contENTPedidos = objDB.onSelectCount(db, "SELECT * FROM PEDIDOSENTREGA WHERE PED_ESTADO='P'");
            // Invoicing needs an ENT user, at least one pending order and a network, all checked
            // on this fix.
            if (contENT > 0 && contENTPedidos > 0 && Utils.isNetworkAvailable(context)) {
                // DISTINCT reduces the product lines of an order to one row per PED, CODPED and
                // CODLQ, so each order is invoiced once per pass.
                JSONArray jsonArray = objDB.onSelect(db, "SELECT DISTINCT PED,CODPED,CODLQ FROM PEDIDOSENTREGA WHERE PED_ESTADO='P'");
                for (int i = 0; i < jsonArray.length(); i++) {
                    try {
                        String PED = jsonArray.getJSONObject(i).getString("PED");
                        String CODPED = jsonArray.getJSONObject(i).getString("CODPED");
                        String CODLQ = jsonArray.getJSONObject(i).getString("CODLQ");
                        // The quantity is capped at the remaining stock. For example, CANPRO 5
                        // with PRO_CANTIDAD 10 and PRO_CANTIDAD_ENTREGADA 7 gives 3. A product
                        // with no STOCKENTREGA row gets NULL from the left join, which IFNULL
                        // turns into 0.
                        JSONArray array = objDB.onSelect(db, "SELECT CODLQ, PED, LQ ,CODPED ,POLITICA ,CANPRO,NOMPRO PRO_NOMBRE,CASE WHEN CANPRO>IFNULL(PRO_CANTIDAD-PRO_CANTIDAD_ENTREGADA,0) THEN IFNULL(PRO_CANTIDAD-PRO_CANTIDAD_ENTREGADA,0) ELSE CANPRO END PRO_CANTIDAD, PREPRO, TOTPRO, ICEPRO, IRBPPRO, IVAPRO, DSCPRO, SECPRO, CODPRO, IDPRO, NOMCLI, (PRO_CANTIDAD-PRO_CANTIDAD_ENTREGADA) STOCK, PED_ESTADO FROM PEDIDOSENTREGA LEFT JOIN STOCKENTREGA ON CODPRO=PRO_ID WHERE PED='" + PED.replace("'", "''") + "'");
                        WS_facturar facturar = new WS_facturar(CODPED, CODLQ, array.toString(), ServicioGPS.this.context);
                        // The call runs synchronously on the hilo thread, so a slow service delays
                        // recording this fix.
                        facturar.generaFactura();

                        // Las comillas simples se duplican para no romper la sentencia SQL
                        objDB.onUpdateData(db, "UPDATE PEDIDOSENTREGA SET PED_ESTADO='" + String.valueOf(facturar.getMsgError()).replace("'", "''") + "' WHERE CODPED='" + CODPED.replace("'", "''") + "'");

                    } catch (JSONException e) {
                        // A row that fails to parse skips only that order; the loop goes on with
                        // the next one.
                        e.printStackTrace();
                    }
                }
            }

            Log.d(TAG, "Enviando datos");
            mBat = (double) getBatteryPercentage(getApplicationContext());
            mPre = (double) location.getAccuracy();
            // Converts meters per second to km/h; for example, 10 m/s gives 36.0.
            mVel = (double) (location.getSpeed() * 3600 / 1000.0f);
            mLat = location.getLatitude();
            mLon = location.getLongitude();
            // Date and time are formatted from one Calendar so both columns describe the same
            // instant, in the device's time zone.
            Calendar fecha = Calendar.getInstance();
            SimpleDateFormat fecformat = new SimpleDateFormat("yyyy-MM-dd");
            String fecsql = fecformat.format(fecha.getTime());
            SimpleDateFormat horformat = new SimpleDateFormat("HH:mm:ss");
            String horsql = horformat.format(fecha.getTime());

            JSONObject jsonObject = new JSONObject();
            try {
                jsonObject.put("MOV_LAT", location.getLatitude());
                jsonObject.put("MOV_LON", location.getLongitude());
                jsonObject.put("MOV_DIR", "");
                jsonObject.put("MOV_BAT", mBat);
                jsonObject.put("MOV_POS", mPre);
                jsonObject.put("MOV_VEL", mVel);
                jsonObject.put("MOV_FEC", fecsql);
                jsonObject.put("MOV_HOR", horsql);
                jsonObject.put("MOV_EST", "N");
                // The row is inserted only if every put above succeeded; MOV_DIR is always empty
                // and MOV_EST always starts as N.
                objDB.onInsert(db, "MOVIMIENTO", jsonObject);
            } catch (JSONException e) {
                e.printStackTrace();
            }
        }

        public void onProviderDisabled(String provider) {
            Log.i(ServicioGPS.TAG, "onProviderDisabled()");
            Intent intent = new Intent(Settings.ACTION_LOCATION_SOURCE_SETTINGS);
            // A service has no activity task, so starting an activity from it requires
            // FLAG_ACTIVITY_NEW_TASK.
            intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            startActivity(intent);
            // Runs on the hilo thread, which has a looper, after the settings screen is requested.
            Toast.makeText(getBaseContext(), getResources().getString(R.string.str_errorgps), Toast.LENGTH_LONG).show();
        }

        public void onProviderEnabled(String provider) {
            Log.i(ServicioGPS.TAG, "onProviderEnabled()");
        }

        public void onStatusChanged(String provider, int status, Bundle extras) {
            Log.i(ServicioGPS.TAG, "onStatusChanged()");
        }
    };

    /**
     * Reads the sticky ACTION_BATTERY_CHANGED broadcast by registering a null receiver, so no
     * receiver is left registered.
     */
    public static int getBatteryPercentage(Context context) {
        Intent batteryIntent = context.registerReceiver(null, new IntentFilter(Intent.ACTION_BATTERY_CHANGED));
        int currentLevel = batteryIntent != null ? batteryIntent.getIntExtra(BatteryManager.EXTRA_LEVEL, -1) : -1;
        int scale = batteryIntent != null ? batteryIntent.getIntExtra(BatteryManager.EXTRA_SCALE, -1) : -1;
        // level divided by scale, truncated to a whole percent; for example, 45 of 100 gives 45.
        // When no broadcast is found, both values are -1, the ratio is 1, and the result is 100.
        float batteryPct = currentLevel / (float) scale;
        return (int) (batteryPct * 100);
    }
}
