/*
 * Plain record for one sublist table row; a sublist value of 0 marks a top-level entry.
 */
package ir.ixvito.kar;

import android.graphics.Bitmap;

public class Sublist {
	
	public int id;
	public int sublist = 0;
	public int kindex = 0;
	public String title = "";
	public String d1 = "";
	public Bitmap bitmap = null;

	Sublist() {

	}

}
