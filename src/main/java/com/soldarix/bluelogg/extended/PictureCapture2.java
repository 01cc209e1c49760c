package com.soldarix.bluelogg.extended;

/**
 * The picture capture that PictureCapture.create() returns on API 21 and above; it takes pictures
 * the same way as PictureCapture.
 */
public class PictureCapture2 extends PictureCapture {
}
