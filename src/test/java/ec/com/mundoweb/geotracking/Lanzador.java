package ec.com.mundoweb.geotracking;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/**
 * Runs the app from its launcher under Robolectric against the server stand-in, logs in with the
 * user and password given as -Dusuario and -Dclave, and prints the screen reached (see README).
 */
@RunWith(RobolectricTestRunner.class)
public class Lanzador extends Escenario {

    @Test
    public void iniciar() {
        System.out.println("\n" + describir(ingresar(System.getProperty("usuario", ""), System.getProperty("clave", ""))));
    }
}
