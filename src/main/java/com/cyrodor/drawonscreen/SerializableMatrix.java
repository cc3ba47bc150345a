/*
 * Makes an android.graphics.Matrix Java-serializable by writing its nine values as one float array
 * and restoring them with setValues; readObject expects exactly that single array.
 */
package com.cyrodor.drawonscreen;

import android.graphics.Matrix;

import java.io.IOException;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.io.Serializable;

public class SerializableMatrix extends Matrix implements Serializable {

	private static final long serialVersionUID = -8327461093891978562L;

	private void writeObject(ObjectOutputStream out) throws IOException
	{
		float[] matrix = new float[9];
		
		getValues(matrix);
		out.writeObject(matrix);
	}
	
	private void readObject(ObjectInputStream in) throws IOException, ClassNotFoundException
	{
		float[] matrix = (float[])in.readObject();
		
		setValues(matrix);
	}
}
