/*
 * Feeds a product list from a JSONArray, turning each element into a row with an image,
 * identifiers, brand, three price amounts and their sum. getView reads the element at the row
 * position, looks up a drawable named after the product id and fills the labels. The array passed
 * to the constructor is the only data the rows depend on, and it is held by reference.
 */
package ec.com.mundoweb.geotracking.Fragmentos.Adaptadores;

import android.content.Context;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import ec.com.mundoweb.geotracking.R;

import java.text.DecimalFormat;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class ListViewAdapterProductos extends BaseAdapter {

	/**
	 * Variables globales
	 */
	
	Context context;
	/**
	 * Products shown in the list, one JSONObject per row; getCount and getView index straight into
	 * it, so it must be set before the list is drawn.
	 */
	JSONArray productos;
	LayoutInflater inflater;

	public ListViewAdapterProductos(Context context, JSONArray productos){
		/** # Objeto que contiene los datos json de los productos
		@parametro productos **/
		
		
		this.context = context;
		this.productos = productos;

	}

	@Override
	public int getCount() {

		int count = productos.length();
		return count;
	}

	@Override
	public Object getItem(int position) {
		return null;
	}

	@Override
	public long getItemId(int position) {
		return 0;
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		
		
		inflater = (LayoutInflater) context
				.getSystemService(Context.LAYOUT_INFLATER_SERVICE);

		// Pasar las etiquetas xml creadas al view
		View itemView = inflater.inflate(R.layout.list_row_producto, parent, false);
		
		// Instanciando las variables locales
		ImageView imgPrd = (ImageView) itemView.findViewById(R.id.imgPrd);
		TextView lblPrdId = (TextView) itemView.findViewById(R.id.lblPrdId);
		TextView lblPrd = (TextView) itemView.findViewById(R.id.lblPrd);
		TextView lblMar = (TextView) itemView.findViewById(R.id.lblMar);
		TextView lblPre = (TextView) itemView.findViewById(R.id.lblPre);
		TextView lblIce = (TextView) itemView.findViewById(R.id.lblIce);
		TextView lblIrbp = (TextView) itemView.findViewById(R.id.lblIrbp);
		TextView lblTotal = (TextView) itemView.findViewById(R.id.lblTotal);
		// The "$ " prefix is literal text, and the pattern always prints two decimals with no
		// grouping, so 1234.5 becomes "$ 1234.50"; the decimal mark follows the device's default
		// locale.
		DecimalFormat df = new DecimalFormat("$ ####0.00");
		
		
		JSONObject jobject;
		
		try {
			///Obtener los valores y pasarlos a las etiquetas lblProducto
			jobject = productos.getJSONObject(position);
		

				String prdId = jobject.getString("PRO_ID");
				// The image is looked up by name, so PRO_ID "105" looks for a drawable called
				// m105.
				String nomFile =  "m" + prdId;

				Resources res = context.getResources();
				// getIdentifier gives 0 when no such drawable exists, and decodeResource then
				// returns null rather than throwing, which sends the row to the placeholder image
				// below.
				Bitmap bitmap = BitmapFactory.decodeResource(res, res.getIdentifier(nomFile, "drawable", context.getPackageName()));

            if (bitmap == null){
                imgPrd.setImageBitmap(BitmapFactory.decodeResource(res, res.getIdentifier( "not_found_image", "drawable", context.getPackageName())));
            }else{
                imgPrd.setImageBitmap(bitmap);
            }

				// Every field is read before any label is set. A missing key or a non-numeric
				// price therefore throws before the texts change and leaves all labels at their
				// layout defaults, while the image is already set.
				String prd = jobject.getString("PRO_NOMBRE");
				String mar = jobject.getString("MAR_NOMBRE");
                Double pre = jobject.getDouble("DLP_PRECIO");
                Double ice = jobject.getDouble("DLP_ICE");
                Double irbp = jobject.getDouble("DLP_IRBP");
                // The total is the plain sum of the three amounts: price 1.50, ICE 0.20 and IRBP
                // 0.02 give 1.72, shown as "$ 1.72".
                Double total = pre + ice + irbp;
				
				lblPrdId.setText(prdId);
				lblPrd.setText(prd);
				lblMar.setText(mar);
                lblPre.setText(df.format(pre));
				lblIce.setText(df.format(ice));
                lblIrbp.setText(df.format(irbp));
				lblTotal.setText(df.format(total));
			
			
			
		} catch (JSONException e) {
			// A broken element still yields a row, built from whatever was filled in before the
			// exception.
			e.printStackTrace();
		}
		
		return itemView;
	}

}
