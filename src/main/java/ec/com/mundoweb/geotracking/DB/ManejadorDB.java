/*
 * Keeps the app's local SQLite data (clients, products, orders, movements, client visits) and
 * pushes rows still marked pending to remote services. Tables are created, rebuilt and emptied
 * from the same table map that EstructuraDB supplies. cur2Json turns query results into JSON
 * arrays of string values, and the upload methods send these arrays as JSON text to a SOAP or an
 * HTTP form endpoint. A batch's state column changes from 'N' to 'S' only when the reply is
 * exactly "OK", so rejected rows are sent again on the next call. Every method works on the
 * SQLiteDatabase its caller passes in, and the network calls block the calling thread.
 */
package ec.com.mundoweb.geotracking.DB;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;
import android.os.Environment;
import android.util.Log;

import ec.com.mundoweb.geotracking.R;
import ec.com.mundoweb.geotracking.WS.WS_subir_foto;

import java.io.BufferedReader;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStreamReader;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

import org.apache.http.HttpResponse;
import org.apache.http.NameValuePair;
import org.apache.http.client.HttpClient;
import org.apache.http.client.entity.UrlEncodedFormEntity;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.message.BasicNameValuePair;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;
import org.ksoap2.SoapEnvelope;
import org.ksoap2.serialization.SoapObject;
import org.ksoap2.serialization.SoapPrimitive;
import org.ksoap2.serialization.SoapSerializationEnvelope;
import org.ksoap2.transport.AndroidHttpTransport;

/**
 * Opens the database named "geotracking"; when the stored version differs from DATABASE_VERSION,
 * onUpgrade drops and rebuilds every mapped table, which loses the local rows.
 */
public class ManejadorDB extends SQLiteOpenHelper {
    private static final String DATABASE_NAME = "geotracking";
    private static final int DATABASE_VERSION = 87;
    /**
     * Maps each table name to an object that maps column name to column type text; onCreate,
     * onUpgrade and onDeleteAll each reload it from EstructuraDB.
     */
    JSONObject jsonTablas = new JSONObject();
    /**
     * Used to read the environment string resource and handed to WS_subir_foto when signatures are
     * uploaded.
     */
    private Context ctx;

    public ManejadorDB(Context context) {
        super(context, DATABASE_NAME, null, DATABASE_VERSION);
        this.ctx = context;
    }

    /*INSERT CABECERA PEDIDO Y DETALLE PEDIDO*/
    public Boolean onInsertPedido(SQLiteDatabase db, String codCliente, JSONObject jsonData, Double latitud, Double longitud, String firma) {
        // The row count comes first so MAX is never read on an empty table, where the first order
        // gets code 1. Example: codes 3 and 7 exist, so the count is 2, MAX gives 7 and the new
        // order gets 8; if reading MAX throws, the count stays as the base and gives 3.
        int CABECERAPEDIDO = onSelectCount(db, "SELECT * FROM CABECERAPEDIDO");
        if (CABECERAPEDIDO > 0) {
            JSONArray cabped = onSelect(db, "SELECT MAX(PED_CODIGO) PED_CODIGO FROM CABECERAPEDIDO");
            try {
                CABECERAPEDIDO = cabped.getJSONObject(0).getInt("PED_CODIGO");
            } catch (JSONException e) {
                e.printStackTrace();
            }
        }
        ContentValues nuevoReg = new ContentValues();
        CABECERAPEDIDO += 1;
        nuevoReg.put("CLI_CODIGO", codCliente);
        nuevoReg.put("PED_CODIGO", CABECERAPEDIDO);
        nuevoReg.put("PED_ESTADO", "N");
        nuevoReg.put("PED_LATITUD", latitud);
        nuevoReg.put("PED_LONGITUD", longitud);
        // Stored as a bare file name; onUploadData looks the file up under the firmas folder on
        // external storage.
        nuevoReg.put("PED_FIRMA", firma);

        // Only the DETALLEPEDIDO array is read from jsonData; the header's fields come from the
        // parameters, and any other key is ignored.
        Iterator<String> nombresCampos = jsonData.keys();
        // false when a line or the header could not be stored
        Boolean insertado = true;

        try {
            while (nombresCampos.hasNext()) {
                String nombreCampo = nombresCampos.next();

                if (nombreCampo.equals("DETALLEPEDIDO")) {
                    JSONArray detalles = jsonData.getJSONArray(nombreCampo);
                    for (int j = 0; j < detalles.length(); j++) {
                        JSONObject detalle = detalles.getJSONObject(j);
                        // Each line gets the new header code so the join in onUploadData links it
                        // to its header; this also changes the caller's JSON objects.
                        detalle.put("PED_CODIGO", CABECERAPEDIDO);
                        // A failed line does not stop the loop, so the lines after it are still
                        // inserted.
                        if (!onInsert(db, nombreCampo, detalle)) insertado = false;
                    }
                }
            }
        } catch (JSONException ex) {
            ex.printStackTrace();
            insertado = false;
        }


        // The header is inserted after the lines, even when a line failed. True means the header
        // and every line were stored; on false, any rows already written stay in place.
        return db.insert("CABECERAPEDIDO", null, nuevoReg) != -1 && insertado;
    }

    /**
     * Builds one column value per JSON key, choosing the put overload from the runtime class of
     * the value. Returns false when insert reports -1 or when anything throws, including JSON
     * errors.
     */
    public Boolean onInsert(SQLiteDatabase db, String Tabla, JSONObject jsonData) {
        try {
            ContentValues nuevoReg = new ContentValues();
            Iterator<String> nombresCampos = jsonData.keys();
            while (nombresCampos.hasNext()) {
                String nombreCampo = nombresCampos.next();
                // org.json keeps numbers as boxed types, so 5 gives "integer" and 2.5 gives
                // "double"; a Long such as 10000000000 matches no case and is stored as its text.
                String nombreclass = jsonData.get(nombreCampo).getClass().getSimpleName().toLowerCase();
                switch (nombreclass) {
                    case "string":
                        nuevoReg.put(nombreCampo, jsonData.getString(nombreCampo));
                        break;
                    case "int":
                        nuevoReg.put(nombreCampo, jsonData.getInt(nombreCampo));
                        break;
                    case "double":
                        nuevoReg.put(nombreCampo, jsonData.getDouble(nombreCampo));
                        break;
                    case "boolean":
                        nuevoReg.put(nombreCampo, jsonData.getBoolean(nombreCampo));
                        break;
                    case "float":
                        nuevoReg.put(nombreCampo, jsonData.getLong(nombreCampo));
                        break;
                    case "date":
                        nuevoReg.put(nombreCampo, jsonData.getInt(nombreCampo));
                        break;
                    case "integer":
                        nuevoReg.put(nombreCampo, jsonData.getInt(nombreCampo));
                        break;
                    default:
                        nuevoReg.put(nombreCampo, jsonData.getString(nombreCampo));
                }
            }
            return db.insert(Tabla, null, nuevoReg) != -1;
        } catch (Exception ex1) {
            return false;
        }
    }

    @Override
    public void onCreate(SQLiteDatabase db) {
        EstructuraDB edb = new EstructuraDB();
        jsonTablas = edb.getJsonTablas();
        Iterator<String> nombreTablas = jsonTablas.keys();
        String colTmp, CreateSql;
        try {
            while (nombreTablas.hasNext()) {
                String nombreTabla = nombreTablas.next();
                Iterator<String> nombreColumnas = jsonTablas.getJSONObject(nombreTabla).keys();
                // Example: {"CLIENTE":{"CLI_CODIGO":"TEXT","CLI_NOMBRE":"TEXT"}} builds "CREATE
                // TABLE CLIENTE( CLI_CODIGO TEXT,  CLI_NOMBRE TEXT, )" before the cleanup below.
                CreateSql = "CREATE TABLE " + nombreTabla + "(";
                while (nombreColumnas.hasNext()) {
                    colTmp = nombreColumnas.next();
                    CreateSql += " " + colTmp + " " + jsonTablas.getJSONObject(nombreTabla).getString(colTmp) + ", ";
                }
                CreateSql += ")";
                // Removes the comma left after the last column; the example above becomes "...
                // CLI_NOMBRE TEXT)".
                CreateSql = CreateSql.replace(", )", ")");
                // An invalid column type raises SQLException, which the JSONException handler does
                // not catch, so it leaves onCreate.
                db.execSQL(CreateSql);
            }
        } catch (JSONException ex) {
            // malformed table structure: remaining tables are skipped
        }
    }

    @Override
    public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
        EstructuraDB edb = new EstructuraDB();
        jsonTablas = edb.getJsonTablas();
        Iterator<String> nombreTablas = jsonTablas.keys();

        // Drops only the tables named in the current map; a table that exists only under an older
        // version's map stays in the file.
        if (oldVersion != newVersion) {
            while (nombreTablas.hasNext()) {
                String nombreTabla = nombreTablas.next();
                db.execSQL("DROP TABLE IF EXISTS " + nombreTabla);
            }
            onCreate(db);
        }
    }

    /**
     * Runs the SQL without bind arguments; a query with no rows gives an empty array.
     */
    public JSONArray onSelect(SQLiteDatabase db, String Query) {
        Cursor cursor = db.rawQuery(Query, null);
        JSONArray resultSet = cur2Json(cursor);
        cursor.close();
        return resultSet;
    }

    /**
     * Returns how many rows the query yields, not a COUNT value: "SELECT * FROM T" gives T's row
     * count, while "SELECT COUNT(*) FROM T" always gives 1.
     */
    public Integer onSelectCount(SQLiteDatabase db, String Query) {
        Cursor cursor = db.rawQuery(Query, null);
        Integer iCount = cursor.getCount();
        cursor.close();
        return iCount;
    }

    public void onDelete(SQLiteDatabase db, String table) {
        String qDelete = "DELETE FROM " + table;
        db.execSQL(qDelete);
    }

    /**
     * Empties the tables in the map's key order and keeps their structure; a mapped table missing
     * from the database raises SQLException, and the tables after it are not emptied.
     */
    public void onDeleteAll(SQLiteDatabase db) {
        EstructuraDB edb = new EstructuraDB();
        jsonTablas = edb.getJsonTablas();
        Iterator<String> nombreTablas = jsonTablas.keys();
        while (nombreTablas.hasNext()) {
            String nombreTabla = nombreTablas.next();
            db.execSQL("DELETE FROM " + nombreTabla);
        }
    }

    public void onDeleteClientes(SQLiteDatabase db) {
        db.execSQL("DELETE FROM CLIENTE");
    }

    /**
     * Reads every column with getString, so numbers come back as text, for example 8 as "8". SQL
     * NULL gives null, and putting null into a JSONObject drops the key, so that column is absent
     * from the row.
     */
    private JSONArray cur2Json(Cursor cursor) {
        JSONArray resultSet = new JSONArray();
        // On an empty cursor isAfterLast is true at once, so the loop is skipped and the array
        // stays empty.
        cursor.moveToFirst();
        while (cursor.isAfterLast() == false) {
            int totalColumn = cursor.getColumnCount();
            JSONObject rowObject = new JSONObject();
            for (int i = 0; i < totalColumn; i++) {
                if (cursor.getColumnName(i) != null) {
                    try {
                        // When two columns share a name, the later one overwrites the earlier in
                        // the row object.
                        rowObject.put(cursor.getColumnName(i), cursor.getString(i));
                    } catch (Exception e) {
                        Log.d("Error JSON DATA", e.getMessage());
                    }
                }
            }
            resultSet.put(rowObject);
            cursor.moveToNext();
        }
        // Closes the cursor, so callers that pass a cursor in need not close it.
        cursor.close();
        return resultSet;
    }

    public void onUpdateData(SQLiteDatabase db, String Query) {
        db.execSQL(Query);
    }

    public String onUploadData(SQLiteDatabase db) {
        // Produces one flattened row per order line, with client, product and price-policy data
        // plus the active LQ entry and the first user's fields. An order whose client, product or
        // policy has no match is left out of the join.
        Cursor cursor = db.rawQuery("SELECT A.CLI_CODIGO,A.PED_CODIGO,D.PRO_CODIGO,PRO_NOMBRE,PRO_PRECIO,PRO_ICE,PRO_IRBP,PRO_CANTIDAD,B.PRO_IMPUESTO,CLI_TELEFONO1,CLI_NOMBRE,CLI_RUC_CEDULA,CLI_DIRECCION,CLI_LISTAPRE,CLI_POLITICAS,POL_PORC_DESC, RUT_CODIGO, CLI_CIUDAD, (SELECT CCO_CODIGO FROM LQ WHERE LQ_ESTADO='A' LIMIT 1) LQ, (SELECT CCO_BODEGA FROM LQ WHERE LQ_ESTADO='A' LIMIT 1) CCO_BODEGA, (SELECT USR_CODIGO FROM USUARIO LIMIT 1) USR_CODIGO, (SELECT AGE_CODIGO FROM USUARIO LIMIT 1) AGE_CODIGO, (SELECT USR_ALMACEN FROM USUARIO LIMIT 1) USR_ALMACEN, PED_LATITUD, PED_LONGITUD, PED_FIRMA FROM CABECERAPEDIDO A INNER JOIN DETALLEPEDIDO B ON A.PED_CODIGO=B.PED_CODIGO INNER JOIN CLIENTE C ON A.CLI_CODIGO=C.CLI_CODIGO INNER JOIN PRODUCTO D ON B.PRO_CODIGO=D.PRO_ID INNER JOIN POLITICA ON POL_CODIGO=CLI_POLITICAS WHERE PED_ESTADO='N' ORDER BY A.PED_CODIGO", null);
        JSONArray resultSet = cur2Json(cursor);
        JSONArray resultSetUser = onSelect(db, "SELECT * FROM USUARIO");
        String Retorno;
        try {
            // USR_ID comes from the first USUARIO row; with no users getJSONObject(0) throws, the
            // result becomes "NO" and no signature is sent.
            Retorno = GrabarPedidos(resultSet.toString(), resultSetUser.getJSONObject(0).getString("USR_ID"));
            // each order's signature; the lines of one order follow each other and share it
            for (int i = 0; i < resultSet.length(); i++) {
            try {
                String strFirma = resultSet.getJSONObject(i).getString("PED_FIRMA");
                // Rows are ordered by PED_CODIGO, so the lines of one order sit together and its
                // signature is uploaded once.
                if (i > 0 && strFirma.equals(resultSet.getJSONObject(i - 1).getString("PED_FIRMA"))) continue;
                String root = Environment.getExternalStorageDirectory().toString();

                // A signature named "f8.jpg" is looked for at <external storage>/firmas/f8.jpg.
                File firma = new File(root + "/firmas" + "/" + strFirma);
                if (firma.exists()) {

                    FileInputStream in = new FileInputStream(firma);
                    ByteArrayOutputStream bos = new ByteArrayOutputStream();
                    byte[] buf = new byte[1024];
                    try {
                        // Reads the whole file into memory in 1024-byte chunks before sending it.
                        for (int readNum; (readNum = in.read(buf)) != -1; ) {
                            //Writes len bytes from the specified byte array starting at offset off to this byte array output stream.
                            bos.write(buf, 0, readNum);
                            System.out.println("read " + readNum + " bytes,");
                        }
                    } catch (IOException ex) {
                        ex.printStackTrace();
                    }
                    in.close();
                    byte[] bytes = bos.toByteArray();
                    // Signatures are sent whatever GrabarPedidos returned; an upload error is
                    // caught for that order only and does not change the result.
                    WS_subir_foto wfoto = new WS_subir_foto(strFirma, "JPG", bytes, ctx);
                    wfoto.SubirFoto();
                }
            } catch (Exception ex) {
                ex.printStackTrace();
            }
            }

        } catch (JSONException ex) {
            Retorno = "NO";
            ex.printStackTrace();
        }

        // Only the exact reply "OK" marks the orders as sent; "NO" or any other text leaves them
        // as 'N' so they are sent again on the next call.
        if (Retorno.equals("OK")) {
            onUpdateData(db, "UPDATE CABECERAPEDIDO SET PED_ESTADO='S' WHERE PED_ESTADO='N'");
        }
        return Retorno;
    }

    /**
     * Runs in two stages: movements first, then client visits, but only if the movements were
     * accepted. The result of the last stage that ran is returned, so "OK" means both batches were
     * accepted.
     */
    public String onUploadDataMovGes(SQLiteDatabase db) {
        String Retorno;
        // MOV_USUARIO is taken from the first user; with no users the subquery yields NULL, and
        // cur2Json leaves that key out.
        Cursor cursor = db.rawQuery("SELECT *,(SELECT USR_ID FROM USUARIO LIMIT 1) MOV_USUARIO FROM MOVIMIENTO WHERE MOV_EST='N'", null);
        JSONArray resultSet = cur2Json(cursor);
        Retorno = GrabarMovimientos(resultSet.toString());
        if (Retorno.equals("OK")) {
            onUpdateData(db, "UPDATE MOVIMIENTO SET MOV_EST='S' WHERE MOV_EST='N'");
            // The join with USUARIO ON 1=1 pairs each visit with every user row, so one user row
            // gives one row per visit. The company code is the constant 2, and visits named PEDIDO
            // are left out.
            Cursor cursor2 = db.rawQuery("SELECT 2 VIS_EMPRESA, GES_CLICODIGO VIS_CLIENTE, " +
                    "GES_FECHA VIS_FECHA, GES_HORA VIS_HORAINI, GES_LATITUD VIS_LATITUD, GES_LONGITUD VIS_LONGITUD, " +
                    "TVI_CODIGO VIS_CONCEPTOPED, AGE_CODIGO VIS_AGENTE FROM GESTIONCLIENTE " +
                    "INNER JOIN GESTION  ON GES_NOMBRE=TVI_NOMBRE INNER JOIN USUARIO ON 1=1 " +
                    "WHERE GES_ESTADO='N' AND GES_NOMBRE<>'PEDIDO'", null);
            JSONArray resultSet2 = cur2Json(cursor2);
            Retorno = GrabarGestionesOracle(resultSet2.toString());
            if (Retorno.equals("OK")) {
                onUpdateData(db, "UPDATE GESTIONCLIENTE SET GES_ESTADO='S' WHERE GES_ESTADO='N'");
            }
        }
        return Retorno;
    }

    public String onUploadDataGes(SQLiteDatabase db) {
        String Retorno;
        // Same visit batch as the second stage of onUploadDataMovGes, plus GES_CLINOMBRE sent as
        // VIS_CONCEPTOVIS.
        Cursor cursor2 = db.rawQuery("SELECT 2 VIS_EMPRESA, GES_CLICODIGO VIS_CLIENTE, " +
                "GES_FECHA VIS_FECHA, GES_HORA VIS_HORAINI, GES_LATITUD VIS_LATITUD, GES_LONGITUD VIS_LONGITUD, " +
                "TVI_CODIGO VIS_CONCEPTOPED, AGE_CODIGO VIS_AGENTE, GES_CLINOMBRE VIS_CONCEPTOVIS " +
                "FROM GESTIONCLIENTE " +
                "INNER JOIN GESTION  ON GES_NOMBRE=TVI_NOMBRE INNER JOIN USUARIO ON 1=1 " +
                "WHERE GES_ESTADO='N' AND GES_NOMBRE<>'PEDIDO'", null);
        JSONArray resultSet2 = cur2Json(cursor2);
        Retorno = GrabarGestionesOracle(resultSet2.toString());
        if (Retorno.equals("OK")) {
            onUpdateData(db, "UPDATE GESTIONCLIENTE SET GES_ESTADO='S' WHERE GES_ESTADO='N'");
        }
        return Retorno;
    }

    /**
     * Calls the recnvis_GA SOAP 1.1 operation with the JSON text and returns the service's reply
     * text. It returns "NO" on any exception, including a reply that is not a primitive and so
     * fails the cast.
     */
    public String GrabarGestionesOracle(String V_JSON_DATOS) {

        String ambiente = ctx.getResources().getString(R.string.str_ambiente);
        String NAMESPACE = "http://tempuri.org/";
        String METHOD_NAME = "recnvis_GA";
        String SOAP_ACTION = NAMESPACE + METHOD_NAME;
        String WEBSERVICE_URL;

        // An environment resource of "PRD" selects the production service; any other value selects
        // the QAS service. The base address comes from the geotracking.servidor system property,
        // with a built-in default.
        if (ambiente.equals("PRD")) {
            WEBSERVICE_URL = System.getProperty("geotracking.servidor", "http://203.0.113.10/") + "WebServiceGA.asmx";
        } else {
            WEBSERVICE_URL = System.getProperty("geotracking.servidor", "http://203.0.113.10/") + "WebServiceGA_QAS.asmx";
        }

        SoapObject request = new SoapObject(NAMESPACE, METHOD_NAME);

        request.addProperty("V_JSON_DATOS", V_JSON_DATOS);

        SoapSerializationEnvelope envelope = new SoapSerializationEnvelope(SoapEnvelope.VER11);
        // Makes ksoap2 encode the request the way ASP.NET web services expect.
        envelope.dotNet = true;
        envelope.setOutputSoapObject(request);

        AndroidHttpTransport androidHttpTransport = new AndroidHttpTransport(WEBSERVICE_URL);
        try {
            androidHttpTransport.call(SOAP_ACTION, envelope);
            SoapPrimitive resultado_xml = (SoapPrimitive) envelope.getResponse();
            String result = resultado_xml.toString();
            return result;

        } catch (Exception e) {
            return "NO";
        }
    }

    /**
     * Posts the data as form field JSON and returns "OK" only for a reply object that has exactly
     * one key, ESTADO, equal to "OK". For example, {"ESTADO":"OK"} gives "OK" but
     * {"ESTADO":"OK","MSG":"x"} gives "NO"; an HTTP or parse error is logged and also gives "NO".
     */
    public String GrabarGestiones(String V_JSON_DATOS) {
        // making HTTP request
        String result = "NO";
        try {
            // defaultHttpClient
            HttpClient httpClient = new DefaultHttpClient();
            HttpPost httpPost = new HttpPost(System.getProperty("geotracking.servidor", "http://203.0.113.20/") + "json-data/setges.php");

            List<NameValuePair> nameValuePairs = new ArrayList<NameValuePair>(2);
            nameValuePairs.add(new BasicNameValuePair("JSON", V_JSON_DATOS));
            httpPost.setEntity(new UrlEncodedFormEntity(nameValuePairs));

            HttpResponse httpResponse = httpClient.execute(httpPost);
            BufferedReader reader = new BufferedReader(
                    new InputStreamReader(
                            httpResponse.getEntity().getContent()));

            StringBuffer sb = new StringBuffer();
            String line;
            while ((line = reader.readLine()) != null) {
                sb.append(line);
            }
            reader.close();
            httpClient.getConnectionManager().shutdown();
            sb.toString();
            JSONObject jActualizacion = new JSONObject(sb.toString());
            if (jActualizacion.length() == 1) {
                if (jActualizacion.getString("ESTADO").equals("OK")) {
                    result = "OK";
                }
            }
        } catch (Exception e) {
            Log.e("Servicio", "Error in http connection" + e.toString());
        }

        return result;
    }

    /**
     * Same reply rules as GrabarGestiones, posted to the movements path.
     */
    public String GrabarMovimientos(String V_JSON_DATOS) {
        // making HTTP request
        String result = "NO";
        try {
            // defaultHttpClient
            HttpClient httpClient = new DefaultHttpClient();
            HttpPost httpPost = new HttpPost(System.getProperty("geotracking.servidor", "http://203.0.113.20/") + "gasgua/json-data/setpos.php");

            List<NameValuePair> nameValuePairs = new ArrayList<NameValuePair>(2);
            nameValuePairs.add(new BasicNameValuePair("JSON", V_JSON_DATOS));
            httpPost.setEntity(new UrlEncodedFormEntity(nameValuePairs));

            HttpResponse httpResponse = httpClient.execute(httpPost);
            BufferedReader reader = new BufferedReader(
                    new InputStreamReader(
                            httpResponse.getEntity().getContent()));

            StringBuffer sb = new StringBuffer();
            String line;
            while ((line = reader.readLine()) != null) {
                sb.append(line);
            }
            reader.close();
            httpClient.getConnectionManager().shutdown();
            sb.toString();
            JSONObject jActualizacion = new JSONObject(sb.toString());
            if (jActualizacion.length() == 1) {
                if (jActualizacion.getString("ESTADO").equals("OK")) {
                    result = "OK";
                }
            }
        } catch (Exception e) {
            Log.e("Servicio", "Error in http connection" + e.toString());
        }

        return result;
    }

    /**
     * Works like GrabarGestionesOracle but calls recnped_GA, and sends the user id along with the
     * line rows built by onUploadData.
     */
    public String GrabarPedidos(String V_JSON_DATOS, String V_USR_ID) {

        String ambiente = ctx.getResources().getString(R.string.str_ambiente);
        String NAMESPACE = "http://tempuri.org/";
        String METHOD_NAME = "recnped_GA";
        String SOAP_ACTION = NAMESPACE + METHOD_NAME;
        String WEBSERVICE_URL;

        if (ambiente.equals("PRD")) {
            WEBSERVICE_URL = System.getProperty("geotracking.servidor", "http://203.0.113.10/") + "WebServiceGA.asmx";
        } else {
            WEBSERVICE_URL = System.getProperty("geotracking.servidor", "http://203.0.113.10/") + "WebServiceGA_QAS.asmx";
        }

        SoapObject request = new SoapObject(NAMESPACE, METHOD_NAME);

        request.addProperty("V_USR_ID", V_USR_ID);
        request.addProperty("V_JSON_DATOS", V_JSON_DATOS);

        SoapSerializationEnvelope envelope = new SoapSerializationEnvelope(SoapEnvelope.VER11);
        envelope.dotNet = true;
        envelope.setOutputSoapObject(request);

        AndroidHttpTransport androidHttpTransport = new AndroidHttpTransport(WEBSERVICE_URL);
        try {
            androidHttpTransport.call(SOAP_ACTION, envelope);
            SoapPrimitive resultado_xml = (SoapPrimitive) envelope.getResponse();
            String result = resultado_xml.toString();
            return result;
        } catch (Exception e) {
            return "NO";
        }
    }
}
