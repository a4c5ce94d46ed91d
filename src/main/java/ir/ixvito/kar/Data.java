/*
 * One detail-list row: a title, a text value and an optional bitmap, which DataAdapter shows in
 * place of the value when set.
 */
package ir.ixvito.kar;

import android.graphics.Bitmap;

public class Data {
	
	public String title;
	public String value;
	public Bitmap bitmap;

	Data() {
		title = "";
		value = "";
		bitmap = null;
	}

	Data(String title, String value, Bitmap bitmap) {
		this.title = title;
		this.value = value;
		this.bitmap = bitmap;
	}

}
