/*
 * Serializable frame of raw NV21 bytes with its width and height, sent between devices over
 * Bluetooth.
 */
package galvatix.tansug.bluetoothustream;

import java.io.Serializable;

public class Picture implements Serializable{
	public byte[] b;
	public int width, height;

	public Picture(byte[] b, int width, int height){
		this.b = b;
		this.width = width;
		this.height = height;
	}

	private static final long serialVersionUID = 123456789L;
}
