package com.elrora.tuyu.android;

import android.graphics.Bitmap;
import android.graphics.Color;
import android.os.Bundle;

import com.google.zxing.BarcodeFormat;
import com.google.zxing.MultiFormatWriter;
import com.google.zxing.WriterException;
import com.google.zxing.common.BitMatrix;

/**
 * Draws text as a square barcode Bitmap, black on white. Plain text needs neither the bundle nor
 * the type, so both are accepted and not used.
 */
public class QRCodeEncoder {

    private String m_strData;
    private String m_strFormat;
    private int m_nDimension;

    public QRCodeEncoder(String data, Bundle bundle, String type, String format, int dimension)
    {
        m_strData = data;
        m_strFormat = format;
        m_nDimension = dimension;
    }

    public Bitmap encodeAsBitmap() throws WriterException
    {
        BitMatrix result = new MultiFormatWriter().encode(m_strData, BarcodeFormat.valueOf(m_strFormat), m_nDimension, m_nDimension);
        // The writer never returns less than the code itself needs, so a dimension of 0 still
        // gives a readable image.
        int width = result.getWidth();
        int height = result.getHeight();
        int[] pixels = new int[width * height];
        for (int y = 0; y < height; y++)
        {
            for (int x = 0; x < width; x++)
            {
                pixels[y * width + x] = result.get(x, y) ? Color.BLACK : Color.WHITE;
            }
        }
        Bitmap bitmap = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888);
        bitmap.setPixels(pixels, 0, width, 0, 0, width, height);
        return bitmap;
    }
}
