/*
 * Loads the JniTests native library on first use of the class and declares its only entry point.
 */
package com.example.uniplugin_img;

public class JniTest {
	
	static{
		System.loadLibrary("JniTests");
	}

	public static native String helloPromC(String imgPath, String txtPath, String txtPathTop,int imgNum,int x1DiBu,int y1DiBu,int x2DiBu,int y2DiBu,int x1DiDing,int y1DiDing,int x2DiDing,int y2DiDing);
	


}
