package com.valreren;

// One finger of a FIR record: its position and its image as a BMP.
public class fingerImg {
	public int position;
	public byte[] image;

	public fingerImg(int position, byte[] image) {
		this.position = position;
		this.image = image;
	}
}
