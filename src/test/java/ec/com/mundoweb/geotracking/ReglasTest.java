/*
 * Unit-checks the identification validators by changing one digit at a time, counts working days
 * over short ranges, and checks accent removal, all without opening any screen.
 */
package ec.com.mundoweb.geotracking;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import ec.com.mundoweb.geotracking.Clases.Utils;
import ec.com.mundoweb.geotracking.Fragmentos.Clientes.NuevoCliente;

import java.util.Calendar;
import java.util.GregorianCalendar;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/** The rules that the new-client form, the dashboard and the receipt rest on. */
@RunWith(RobolectricTestRunner.class)
public class ReglasTest {

    @Test
    public void laCedulaYElRucSeValidanConSuDigitoVerificador() throws Exception {
        NuevoCliente form = new NuevoCliente();
        // The valid ten-digit number passes. Changing only its last digit or only its third digit
        // makes it fail, and an eight-digit number fails.
        assertTrue(form.validadorDeCedula("1710034065"));
        assertFalse(form.validadorDeCedula("1710034066"));
        assertFalse(form.validadorDeCedula("1760034065"));
        assertFalse(form.validadorDeCedula("17100340"));
        // The thirteen-digit company check passes one number and fails it with one digit changed.
        // It also fails a valid personal number with 001 appended.
        assertTrue(form.validadorDeSociedadPrivada("1790012344001"));
        assertFalse(form.validadorDeSociedadPrivada("1790012345001"));
        assertFalse(form.validadorDeSociedadPrivada("1710034065001"));
    }

    @Test
    public void losDiasLaborablesSaltanDomingosYFeriados() {
        // A Monday-to-Sunday week counts 6, dropping only Sunday. A Monday-to-Saturday span counts
        // 5, so one day in it is treated as a holiday. An end before the start gives 0.
        assertEquals(6, Utils.getDiasLaborables(new GregorianCalendar(2026, Calendar.DECEMBER, 14), new GregorianCalendar(2026, Calendar.DECEMBER, 20)));
        assertEquals(5, Utils.getDiasLaborables(new GregorianCalendar(2018, Calendar.MAY, 21), new GregorianCalendar(2018, Calendar.MAY, 26)));
        assertEquals(0, Utils.getDiasLaborables(new GregorianCalendar(2026, Calendar.DECEMBER, 20), new GregorianCalendar(2026, Calendar.DECEMBER, 14)));
    }

    @Test
    public void losAcentosSeQuitanParaLaImpresora() {
        // Ñ and accented vowels become plain letters, and case is kept.
        assertEquals("Ano Nandu Cesar", Utils.remove1("Año Ñandú César"));
    }
}
