/*
 * Builds a fixed description of local tables as nested JSON, once per instance. jsonTablas maps
 * each table name to an object whose keys are column names and whose values are type strings such
 * as INTEGER, TEXT, NUMERIC, DOUBLE, DATE or VARCHAR(1). The constructor fills it table by table,
 * and getJsonTablas hands out the result; nothing else in the class reads or changes it.
 */
package ec.com.mundoweb.geotracking.DB;

import org.json.JSONException;
import org.json.JSONObject;

public class EstructuraDB {

    /**
     * Filled only by the constructor. The getter returns this same object rather than a copy, so a
     * caller that adds or removes keys changes what every later reader of this instance sees.
     */
    private JSONObject jsonTablas = new JSONObject();
    public JSONObject getJsonTablas() {
        return jsonTablas;
    }

    /**
     * JSONObject.put replaces an existing key, so a repeated column name within one table, or a
     * repeated table name, silently keeps only the last definition. If a put throws, that table
     * and all later ones are missing from jsonTablas.
     */
    public EstructuraDB(){
        try {

            /*Tabla Usuario*/
            JSONObject jsonUsuario = new JSONObject();
            // Only names and type strings are described here: no keys, constraints or defaults.
            jsonUsuario.put("USR_CODIGO", "INTEGER");
            jsonUsuario.put("USR_ID", "TEXT");
            jsonUsuario.put("USR_NOMBRE", "TEXT");
            jsonUsuario.put("USR_ALMACEN", "INTEGER");
            jsonUsuario.put("USR_CLAVE", "TEXT");
            jsonUsuario.put("USR_TIPO", "TEXT");
            jsonUsuario.put("AGE_CODIGO", "TEXT");
            jsonUsuario.put("USR_MINIMO", "DOUBLE");
            jsonTablas.put("USUARIO", jsonUsuario);

            /*Tabla Cliente*/
            JSONObject jsonCliente = new JSONObject();
            jsonCliente.put("CLI_CODIGO", "INTEGER");
            jsonCliente.put("CLI_ID", "TEXT");
            jsonCliente.put("CLI_NOMBRE", "TEXT");
            jsonCliente.put("CLI_RUC_CEDULA", "TEXT");
            jsonCliente.put("CLI_DIRECCION", "TEXT");
            jsonCliente.put("CLI_TELEFONO1", "TEXT");
            jsonCliente.put("CLI_CIUDAD", "TEXT");
            jsonCliente.put("CLI_MAIL", "TEXT");
            jsonCliente.put("CLI_NOMBRECOM", "TEXT");
            jsonCliente.put("RUT_CODIGO", "INTEGER");
            jsonCliente.put("RUT_ID", "TEXT");
            // Client coordinates are NUMERIC here and in GESTIONCLIENTE, but DOUBLE in
            // CABECERAPEDIDO, PEDIDOSENTREGA, CARTERA and MOVIMIENTO.
            jsonCliente.put("CLI_LATITUD","NUMERIC");
            jsonCliente.put("CLI_LONGITUD","NUMERIC");
            jsonCliente.put("CLI_LISTAPRE", "INTEGER");
            jsonCliente.put("CLI_POLITICAS","INTEGER" );
            jsonCliente.put("CLI_ACTUALIZAR", "INTEGER");
            jsonCliente.put("CLI_CANAL", "TEXT");
            jsonCliente.put("CLI_SALDO", "DOUBLE");
            jsonTablas.put("CLIENTE", jsonCliente);

            /*Tabla Producto*/
            JSONObject jsonProducto = new JSONObject();
            // PRO_CODIGO is INTEGER here and in DETALLEPEDIDO, but TEXT in STOCKENTREGA.
            jsonProducto.put("PRO_CODIGO", "INTEGER");
            jsonProducto.put("PRO_ID", "TEXT");
            jsonProducto.put("PRO_NOMBRE", "TEXT");
            jsonProducto.put("MAR_NOMBRE","TEXT");
            jsonProducto.put("PRO_IMPUESTO", "INTEGER");
            jsonTablas.put("PRODUCTO", jsonProducto);

            /*Tabla Gestion*/
            JSONObject jsonGestion = new JSONObject();
            jsonGestion.put("TVI_CODIGO", "INTEGER");
            // TVI_ID is INTEGER, whereas USR_ID, CLI_ID, PRO_ID and FAC_ID are TEXT.
            jsonGestion.put("TVI_ID","INTEGER");
            jsonGestion.put("TVI_NOMBRE", "TEXT");
            jsonTablas.put("GESTION", jsonGestion);

            /*Tabla Lista de Precio*/
            JSONObject jsonListaPrecio = new JSONObject();
            // DLP_LISTAPRE and DLP_PRODUCTO have the same INTEGER type as CLIENTE's CLI_LISTAPRE
            // and PRODUCTO's PRO_CODIGO.
            jsonListaPrecio.put("DLP_LISTAPRE", "INTEGER");
            jsonListaPrecio.put("DLP_PRODUCTO", "INTEGER");
            jsonListaPrecio.put("DLP_PRECIO", "NUMERIC");
            jsonListaPrecio.put("DLP_ICE","NUMERIC");
            jsonListaPrecio.put("DLP_IRBP","NUMERIC");
            jsonTablas.put("LISTAPRECIO", jsonListaPrecio);

            /*Tabla Gestion Cliente*/
            JSONObject jsonGestionCliente = new JSONObject();
            // Client fields are held as its own GES_CLI columns rather than by code alone. Date
            // and hour are stored as separate TEXT columns.
            jsonGestionCliente.put("GES_NOMBRE", "TEXT");
            jsonGestionCliente.put("GES_CLICODIGO", "INTEGER");
            jsonGestionCliente.put("GES_CLIID", "TEXT");
            jsonGestionCliente.put("GES_CLINOMBRE", "TEXT");
            jsonGestionCliente.put("GES_CLIRUC_CEDULA", "TEXT");
            jsonGestionCliente.put("GES_CLIDIRECCION", "TEXT");
            jsonGestionCliente.put("GES_CLITELEFONO1", "TEXT");
            jsonGestionCliente.put("GES_CLIMAIL", "TEXT");
            jsonGestionCliente.put("GES_CLINOMBRECOM", "TEXT");
            jsonGestionCliente.put("GES_FECHA", "TEXT");
            jsonGestionCliente.put("GES_HORA", "TEXT");
            jsonGestionCliente.put("GES_LATITUD", "NUMERIC");
            jsonGestionCliente.put("GES_LONGITUD", "NUMERIC");
            jsonGestionCliente.put("GES_ESTADO", "TEXT");
            jsonTablas.put("GESTIONCLIENTE", jsonGestionCliente);

            /*Tabla Detalle del Pedido*/
            JSONObject jsonDetallePedido = new JSONObject();
            // Detail and header share PED_CODIGO as INTEGER. Only the header carries CLI_CODIGO,
            // and only the detail carries product columns.
            jsonDetallePedido.put("PRO_CODIGO", "INTEGER");
            jsonDetallePedido.put("PED_CODIGO", "INTEGER");
            jsonDetallePedido.put("PRO_PRECIO", "NUMERIC");
            jsonDetallePedido.put("PRO_ICE","NUMERIC");
            jsonDetallePedido.put("PRO_IRBP","NUMERIC");
            jsonDetallePedido.put("PRO_CANTIDAD", "INTEGER");
            jsonDetallePedido.put("PRO_IMPUESTO","INTEGER");
            jsonTablas.put("DETALLEPEDIDO", jsonDetallePedido);

            /*Tabla Cabecera del Pedido*/
            JSONObject jsonCabeceraPedido = new JSONObject();
            jsonCabeceraPedido.put("CLI_CODIGO", "INTEGER");
            jsonCabeceraPedido.put("PED_CODIGO", "INTEGER");
            jsonCabeceraPedido.put("PED_ESTADO", "TEXT");
            jsonCabeceraPedido.put("PED_LATITUD", "DOUBLE");
            jsonCabeceraPedido.put("PED_LONGITUD", "DOUBLE");
            jsonCabeceraPedido.put("PED_FIRMA", "TEXT");
            jsonTablas.put("CABECERAPEDIDO", jsonCabeceraPedido);

            /*Tabla Politica*/
            JSONObject jsonPolitica = new JSONObject();
            jsonPolitica.put("POL_CODIGO", "INTEGER");
            jsonPolitica.put("POL_NOMBRE", "TEXT");
            jsonPolitica.put("POL_PORC_DESC", "NUMERIC");
            jsonTablas.put("POLITICA", jsonPolitica);

            /*Tabla LQ*/
            JSONObject jsonLQ = new JSONObject();
            // LQ is both this table's name and one of its columns. The two keys sit in different
            // objects, so they do not clash.
            jsonLQ.put("LQ", "TEXT");
            jsonLQ.put("CCO_CODIGO", "TEXT");
            // CCO_FECHA is NUMERIC while the other two date columns here are DATE.
            jsonLQ.put("CCO_FECHA", "NUMERIC");
            jsonLQ.put("CCO_FECHAFIN", "DATE");
            jsonLQ.put("FECHA_ACUTAL", "DATE");
            jsonLQ.put("LQ_ESTADO", "TEXT");
            jsonLQ.put("CCO_BODEGA", "TEXT");
            jsonTablas.put("LQ", jsonLQ);

            /*Tabla Ciudad*/
            JSONObject jsonCiudad = new JSONObject();
            jsonCiudad.put("UBI_CODIGO", "TEXT");
            jsonCiudad.put("UBI_NOMBRE", "TEXT");
            jsonTablas.put("CIUDAD", jsonCiudad);

            /*Tabla StockEntrega*/
            JSONObject jsonStockEntrega = new JSONObject();
            // PRO_CODIGO is TEXT here, unlike its INTEGER type in PRODUCTO and DETALLEPEDIDO.
            jsonStockEntrega.put("PRO_CODIGO", "TEXT");
            jsonStockEntrega.put("PRO_ID", "TEXT");
            jsonStockEntrega.put("PRO_NOMBRE", "TEXT");
            jsonStockEntrega.put("PRO_CANTIDAD", "INTEGER");
            jsonStockEntrega.put("PRO_CANTIDAD_ENTREGADA", "INTEGER");
            jsonTablas.put("STOCKENTREGA", jsonStockEntrega);

            /*Tabla PedidoEntrega*/
            JSONObject jsonPedidosEntrega = new JSONObject();
            // The widest table, with 35 distinct columns. Columns ending in PRO and columns ending
            // in _PED share one table shape. CODCLI is INTEGER while IDCLI is TEXT.
            jsonPedidosEntrega.put("PED", "TEXT");
            jsonPedidosEntrega.put("CODPED", "TEXT");
            jsonPedidosEntrega.put("LQ", "TEXT");
            jsonPedidosEntrega.put("CODLQ", "TEXT");
            jsonPedidosEntrega.put("CONCEPTO", "TEXT");
            jsonPedidosEntrega.put("CODCLI", "INTEGER");
            jsonPedidosEntrega.put("POLITICA", "TEXT");
            jsonPedidosEntrega.put("NOMCLI", "TEXT");
            jsonPedidosEntrega.put("DIRCLI", "TEXT");
            jsonPedidosEntrega.put("TELCLI", "TEXT");
            jsonPedidosEntrega.put("IDCLI", "TEXT");
            jsonPedidosEntrega.put("CODPRO", "TEXT");
            jsonPedidosEntrega.put("IDPRO", "TEXT");
            jsonPedidosEntrega.put("NOMPRO", "TEXT");
            jsonPedidosEntrega.put("SECPRO", "INTEGER");
            jsonPedidosEntrega.put("CANPRO", "INTEGER");
            jsonPedidosEntrega.put("PREPRO", "DOUBLE");
            jsonPedidosEntrega.put("TOTPRO", "DOUBLE");
            jsonPedidosEntrega.put("ICEPRO", "DOUBLE");
            jsonPedidosEntrega.put("IRBPPRO", "DOUBLE");
            jsonPedidosEntrega.put("IVAPRO", "DOUBLE");
            jsonPedidosEntrega.put("DSCPRO", "DOUBLE");
            jsonPedidosEntrega.put("SUBTOTAL_PED", "DOUBLE");
            jsonPedidosEntrega.put("DESCUENTO_PED", "DOUBLE");
            jsonPedidosEntrega.put("IMPUESTO_PED", "DOUBLE");
            jsonPedidosEntrega.put("TOTAL_PED", "DOUBLE");
            jsonPedidosEntrega.put("ICE_PED", "DOUBLE");
            jsonPedidosEntrega.put("IRBP_PED", "DOUBLE");
            jsonPedidosEntrega.put("CLI_NOMBRECOM", "TEXT");
            jsonPedidosEntrega.put("CLI_LATITUD", "DOUBLE");
            jsonPedidosEntrega.put("CLI_LONGITUD", "DOUBLE");
            jsonPedidosEntrega.put("PED_ESTADO", "TEXT");
            jsonPedidosEntrega.put("CLI_REF_DIRECCION", "TEXT");
            jsonPedidosEntrega.put("USUARIO", "TEXT");
            jsonPedidosEntrega.put("DFAC_GRABAIVA", "INTEGER");

            jsonTablas.put("PEDIDOSENTREGA", jsonPedidosEntrega);

            /*Tabla Movimiento*/
            JSONObject jsonMovimiento = new JSONObject();
            // Date and hour are TEXT. MOV_EST is the only column in any table with a sized type,
            // VARCHAR(1).
            jsonMovimiento.put("MOV_LAT", "DOUBLE");
            jsonMovimiento.put("MOV_LON", "DOUBLE");
            jsonMovimiento.put("MOV_DIR", "TEXT");
            jsonMovimiento.put("MOV_FEC", "TEXT");
            jsonMovimiento.put("MOV_HOR", "TEXT");
            jsonMovimiento.put("MOV_BAT", "DOUBLE");
            jsonMovimiento.put("MOV_POS", "DOUBLE");
            jsonMovimiento.put("MOV_VEL", "DOUBLE");
            jsonMovimiento.put("MOV_EST", "VARCHAR(1)");
            jsonTablas.put("MOVIMIENTO", jsonMovimiento);

            // CLI_CODIGO is TEXT here, but INTEGER in CLIENTE and CABECERAPEDIDO. The issue and
            // due dates are DATE.
            JSONObject jsonCartera = new JSONObject();
            jsonCartera.put("FAC_CODIGO", "TEXT");
            jsonCartera.put("FAC_ID", "TEXT");
            jsonCartera.put("FEC_EMI", "DATE");
            jsonCartera.put("FEC_VEN", "DATE");
            jsonCartera.put("FAC_MONTO", "DOUBLE");
            jsonCartera.put("FAC_ABONO", "DOUBLE");
            jsonCartera.put("FAC_SALDO", "DOUBLE");
            jsonCartera.put("CLI_CODIGO", "TEXT");
            jsonCartera.put("CLI_ID", "TEXT");
            jsonCartera.put("CLI_NOMBRE", "TEXT");
            jsonCartera.put("CLI_RUC_CEDULA", "TEXT");
            jsonCartera.put("CLI_DIRECCION", "TEXT");
            jsonCartera.put("CLI_REFERENCIA", "TEXT");
            jsonCartera.put("CAR_ESTADO", "TEXT");
            jsonCartera.put("CLI_LATITUD", "DOUBLE");
            jsonCartera.put("CLI_LONGITUD", "DOUBLE");
            jsonCartera.put("CLI_NOMBRECOM", "TEXT");
            jsonCartera.put("TELCLI", "TEXT");
            jsonCartera.put("USUARIO", "TEXT");
            jsonTablas.put("CARTERA", jsonCartera);

            JSONObject jsonCanCliente = new JSONObject();
            // CCL_CANAL is TEXT, the same type as CLIENTE's CLI_CANAL.
            jsonCanCliente.put("CCL_CODIGO", "INTEGER");
            jsonCanCliente.put("CCL_CANAL", "TEXT");
            jsonCanCliente.put("CCL_NOMBRE", "TEXT");
            jsonTablas.put("CANCLIENTE", jsonCanCliente);

            JSONObject jsondPresupuesto = new JSONObject();
            // Three value columns and no code or date column.
            jsondPresupuesto.put("ACUMULADO", "DOUBLE");
            jsondPresupuesto.put("DIASLABORABLES", "INTEGER");
            jsondPresupuesto.put("PRESUPUESTO", "DOUBLE");
            jsonTablas.put("PRESUPUESTO", jsondPresupuesto);


        } catch (JSONException e) {
            // The failure is only printed, and the object is left holding the tables added before
            // it.
            e.printStackTrace();
        }
    }
}
