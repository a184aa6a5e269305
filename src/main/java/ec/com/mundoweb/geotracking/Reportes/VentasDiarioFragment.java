package ec.com.mundoweb.geotracking.Reportes;

import ec.com.mundoweb.geotracking.Fragmentos.Pedidos.PedidoIngresados;

/**
 * The van seller's daily sales: the same list of sales stored on the device.
 */
public class VentasDiarioFragment extends PedidoIngresados {
}
