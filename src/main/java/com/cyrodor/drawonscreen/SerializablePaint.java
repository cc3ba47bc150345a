/*
 * Makes a Paint Java-serializable by writing style, cap, join, miter, stroke width and color after
 * the default fields. Other Paint settings are not written, so a restored object keeps Paint
 * defaults for them; alpha survives as part of the color.
 */
package com.cyrodor.drawonscreen;

import android.graphics.Paint;

import java.io.IOException;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.io.Serializable;

public class SerializablePaint extends Paint implements Serializable {

	
	private static final long serialVersionUID = 997437221965563916L;

	private void writeObject(ObjectOutputStream out) throws IOException
	{
		out.defaultWriteObject();
		out.writeObject(getStyle());
		out.writeObject(getStrokeCap());
		out.writeObject(getStrokeJoin());
		out.writeFloat(getStrokeMiter());
		out.writeFloat(getStrokeWidth());
		out.writeInt(getColor());
	}
	
	private void readObject(ObjectInputStream in) throws IOException, ClassNotFoundException
	{
		// Reads back in exactly the order writeObject wrote, three objects then two floats and an
		// int; any change must be made on both sides.
		in.defaultReadObject();
		setStyle((Paint.Style) in.readObject());
		setStrokeCap((Paint.Cap) in.readObject());
		setStrokeJoin((Paint.Join) in.readObject());
		setStrokeMiter(in.readFloat());
		setStrokeWidth(in.readFloat());
		setColor(in.readInt());
	}
	
}
