package ec.com.mundoweb.geotracking;

import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.Application;
import android.app.Dialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.location.Location;
import android.location.LocationListener;
import android.location.LocationManager;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AutoCompleteTextView;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentActivity;

import com.google.android.material.navigation.NavigationView;

import ec.com.mundoweb.geotracking.Actividades.Inicio;
import ec.com.mundoweb.geotracking.DB.ManejadorDB;

import java.io.File;
import java.nio.file.Files;
import java.util.List;
import java.util.function.BooleanSupplier;
import java.util.function.Predicate;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;
import org.junit.Before;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;

import servidor.ServidorGA;

/**
 * Does the host's part for the tests and the launcher: starts the server stand-in, grants the
 * permissions, turns GPS on, and drives the app's screens as a user does.
 */
public abstract class Escenario {
    protected static ServidorGA servidor;
    protected Application app;
    /** The host's hold on the running Inicio, to hand it new intents. */
    protected ActivityController<Inicio> control;

    @Before
    public void prepararHost() throws Exception {
        if (servidor == null) servidor = new ServidorGA(0);
        servidor.reiniciar();
        System.setProperty("geotracking.servidor", servidor.url());
        System.setProperty("zebra.carpeta", Files.createTempDirectory("zebra").toString());
        app = RuntimeEnvironment.getApplication();
        shadowOf(app).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION, Manifest.permission.ACCESS_COARSE_LOCATION,
                Manifest.permission.CAMERA, Manifest.permission.READ_EXTERNAL_STORAGE, Manifest.permission.WRITE_EXTERNAL_STORAGE,
                Manifest.permission.READ_PHONE_STATE, Manifest.permission.BLUETOOTH, Manifest.permission.BLUETOOTH_ADMIN,
                Manifest.permission.READ_CONTACTS, Manifest.permission.INTERNET);
        LocationManager lm = app.getSystemService(LocationManager.class);
        shadowOf(lm).setLocationEnabled(true);
        shadowOf(lm).setProviderEnabled(LocationManager.GPS_PROVIDER, true);
        shadowOf(lm).setProviderEnabled(LocationManager.NETWORK_PROVIDER, true);
    }

    /** Runs the main thread until the condition holds, while background tasks go on. */
    public static void esperar(BooleanSupplier condicion) {
        long limite = System.currentTimeMillis() + 30000;
        while (true) {
            shadowOf(Looper.getMainLooper()).idle();
            if (condicion.getAsBoolean()) return;
            assertTrue("la pantalla no llegó a lo esperado; último aviso: " + org.robolectric.shadows.ShadowToast.getTextOfLatestToast(), System.currentTimeMillis() < limite);
            try {
                Thread.sleep(20);
            } catch (InterruptedException e) {
                throw new IllegalStateException(e);
            }
        }
    }

    /** Opens the launcher, types the user and password and taps Ingresar; picks the first LQ when asked. */
    public FragmentActivity ingresar(String usuario, String clave) {
        IniciarSesion login = Robolectric.buildActivity(IniciarSesion.class).setup().get();
        Intent siguiente = shadowOf(login).getNextStartedActivity();
        if (siguiente == null) {
            ((EditText) login.findViewById(R.id.txtUser)).setText(usuario);
            ((EditText) login.findViewById(R.id.txtPassword)).setText(clave);
            pulsar(login, "Ingresar");
            esperar(() -> shadowOf(login).peekNextStartedActivity() != null || dialogo() != null
                    || login.findViewById(R.id.login_form).getVisibility() == View.VISIBLE && ((TextView) login.findViewById(R.id.txtUser)).getError() != null);
            if (shadowOf(login).peekNextStartedActivity() == null && dialogo() != null) elegir(dialogo(), 0);
            siguiente = shadowOf(login).getNextStartedActivity();
            if (siguiente == null) return login;
        }
        control = Robolectric.buildActivity(Inicio.class, siguiente).setup();
        Inicio inicio = control.get();
        esperar(() -> true);
        return inicio;
    }

    /** The dialog on top, if one is showing. */
    public static Dialog dialogo() {
        Dialog d = ShadowDialog.getLatestDialog();
        return d != null && d.isShowing() ? d : null;
    }

    public static void elegir(Dialog d, int posicion) {
        ListView lista = d instanceof androidx.appcompat.app.AlertDialog ? ((androidx.appcompat.app.AlertDialog) d).getListView()
                : ((android.app.AlertDialog) d).getListView();
        shadowOf(lista).performItemClick(posicion);
        esperar(() -> true);
    }

    /** Taps a dialog's button: DialogInterface.BUTTON_POSITIVE or BUTTON_NEGATIVE. */
    public static void boton(Dialog d, int cual) {
        Button b = d instanceof androidx.appcompat.app.AlertDialog ? ((androidx.appcompat.app.AlertDialog) d).getButton(cual)
                : ((android.app.AlertDialog) d).getButton(cual);
        b.performClick();
        esperar(() -> true);
    }

    /** Taps the menu entry of the drawer. */
    public static void menu(Activity inicio, int id) {
        ((NavigationView) inicio.findViewById(R.id.nav_view)).getMenu().performIdentifierAction(id, 0);
        esperar(() -> true);
    }

    public static Fragment pantalla(FragmentActivity a) {
        esperar(() -> true);
        return a.getSupportFragmentManager().findFragmentById(R.id.frame_container);
    }

    /** Taps the visible button whose text is the one given. */
    public static void pulsar(Activity a, String texto) {
        View b = buscar(a.getWindow().getDecorView(), v -> v instanceof Button && v.isShown() && ((Button) v).getText().toString().equals(texto));
        assertTrue("no hay botón " + texto, b != null);
        b.performClick();
        esperar(() -> true);
    }

    /** The first view under v, v included, that meets the condition. */
    private static View buscar(View v, Predicate<View> condicion) {
        if (condicion.test(v)) return v;
        if (v instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) v).getChildCount(); i++) {
                View b = buscar(((ViewGroup) v).getChildAt(i), condicion);
                if (b != null) return b;
            }
        }
        return null;
    }

    /** The visible texts under a view, one a line. */
    public static String textos(View v) {
        StringBuilder s = new StringBuilder();
        if (v.getVisibility() != View.VISIBLE) return "";
        if (v instanceof TextView && ((TextView) v).getText().length() > 0) s.append(((TextView) v).getText()).append('\n');
        if (v instanceof TextView && ((TextView) v).getError() != null) s.append("Error: ").append(((TextView) v).getError()).append('\n');
        if (v instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) v).getChildCount(); i++) s.append(textos(((ViewGroup) v).getChildAt(i)));
        }
        return s.toString();
    }

    /** The screen reached: the activity, the fragment in frame_container and its visible texts. */
    public static String describir(FragmentActivity a) {
        Fragment f = a instanceof Inicio ? pantalla(a) : null;
        View raiz = f != null ? f.getView() : a.getWindow().getDecorView();
        return "Actividad: " + a.getClass().getSimpleName() + "\nPantalla: " + (f == null ? "-" : f.getClass().getSimpleName())
                + "\n" + textos(raiz) + (dialogo() == null ? "" : "Diálogo:\n" + textos(dialogo().getWindow().getDecorView()));
    }

    protected JSONArray consultar(String sql) {
        ManejadorDB objDB = new ManejadorDB(app);
        return objDB.onSelect(objDB.getWritableDatabase(), sql);
    }

    protected static String texto(Fragment f, int id) {
        return ((TextView) f.getView().findViewById(id)).getText().toString();
    }

    /** The rows of a list as the user sees them, one a line. */
    protected static String filas(ListView lista) {
        StringBuilder s = new StringBuilder();
        for (int i = 0; i < lista.getAdapter().getCount(); i++) {
            View fila = lista.getAdapter().getView(i, null, lista);
            s.append(textos(fila).trim().replace('\n', '|')).append('\n');
        }
        return s.toString();
    }

    /** Taps the first row of a list that shows the text given. */
    protected static void tocar(ListView lista, String texto) {
        for (int i = 0; i < lista.getAdapter().getCount(); i++) {
            View fila = lista.getAdapter().getView(i, null, lista);
            if (textos(fila).contains(texto)) {
                lista.performItemClick(fila, i, i);
                esperar(() -> true);
                return;
            }
        }
        throw new AssertionError("no hay fila " + texto);
    }

    /** Types into the text field of the dialog on top and taps its positive button. */
    protected static void escribirEnDialogo(String texto) {
        Dialog d = dialogo();
        ((EditText) buscar(d.getWindow().getDecorView(), v -> v instanceof EditText)).setText(texto);
        boton(d, DialogInterface.BUTTON_POSITIVE);
    }


    /** Picks a product in the autocomplete as its dropdown does; a quantity, if given, is typed in the dialog. */
    protected static void agregarProducto(Fragment f, String producto, String cantidad) {
        AutoCompleteTextView actv = f.getView().findViewById(R.id.myautocomplete);
        for (int i = 0; i < actv.getAdapter().getCount(); i++) {
            String item = actv.getAdapter().getItem(i).toString();
            if (item.startsWith(producto)) {
                actv.setText(item);
                actv.getOnItemClickListener().onItemClick(null, null, i, i);
                esperar(() -> true);
                if (cantidad != null) escribirEnDialogo(cantidad);
                return;
            }
        }
        throw new AssertionError("no se ofrece " + producto);
    }

    /** An order of 30 × 1001 for client 101, stored on the device and not yet sent. */
    protected void guardarPedido(String firma) throws JSONException {
        ManejadorDB objDB = new ManejadorDB(app);
        JSONArray detalle = new JSONArray().put(new JSONObject().put("PRO_CODIGO", "1001").put("PED_CODIGO", 0).put("PRO_PRECIO", 0.35)
                .put("PRO_ICE", 0.0).put("PRO_IRBP", 0.02).put("PRO_CANTIDAD", 30).put("PRO_IMPUESTO", 1));
        objDB.onInsertPedido(objDB.getWritableDatabase(), "101", new JSONObject().put("DETALLEPEDIDO", detalle), 0.0, 0.0, firma);
    }

    /** A location fix from the GPS provider. */
    protected void ubicar(double latitud, double longitud) {
        Location fijo = new Location(LocationManager.GPS_PROVIDER);
        fijo.setLatitude(latitud);
        fijo.setLongitude(longitud);
        fijo.setAccuracy(5);
        fijo.setTime(System.currentTimeMillis());
        shadowOf(app.getSystemService(LocationManager.class)).simulateLocation(fijo);
        esperar(() -> true);
    }

    /** The listeners that GPS fixes reach now. */
    protected List<LocationListener> oyentesGps() {
        return shadowOf(app.getSystemService(LocationManager.class)).getLocationUpdateListeners();
    }

    public static File zpl(String direccion) {
        return com.zebra.sdk.comm.BluetoothConnection.archivo(direccion);
    }
}
