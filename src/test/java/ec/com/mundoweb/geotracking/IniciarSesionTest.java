/*
 * Starts the app under Robolectric the way the home-screen launcher would, and checks that the
 * login screen comes up with its form shown, its progress indicator hidden and the build label
 * filled in.
 */
package ec.com.mundoweb.geotracking;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.content.Intent;
import android.view.View;
import android.widget.TextView;

import org.robolectric.RuntimeEnvironment;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class IniciarSesionTest {

    @Test
    public void elLanzadorAbreElFormularioDeIngreso() {
        // The intent comes from the package manager, so the activity starts with the same intent
        // the launcher would send.
        Intent lanzador = RuntimeEnvironment.getApplication().getPackageManager()
                .getLaunchIntentForPackage("ec.com.mundoweb.geotracking");
        IniciarSesion actividad = (IniciarSesion) Robolectric.buildActivity(IniciarSesion.class, lanzador).setup().get();
        assertEquals(View.VISIBLE, actividad.findViewById(R.id.login_form).getVisibility());
        // The progress view must be GONE, not just INVISIBLE.
        assertEquals(View.GONE, actividad.findViewById(R.id.login_progress).getVisibility());
        assertTrue(((TextView) actividad.findViewById(R.id.txtVersion)).getText().toString().contains("3.8.8 Assist V.M. PRD"));
    }
}
