/*
 * Encodes the text with ZXing and copies the bit matrix row by row into an ARGB bitmap, with set
 * modules opaque black and the rest -1, which is opaque white.
 */
package com.belvitra.shashatna.player.ui.widgets

import android.graphics.Bitmap
import com.google.zxing.BarcodeFormat
import com.google.zxing.qrcode.QRCodeWriter

/** Black-on-white QR code of [text], [px] square. */
fun qrBitmap(text: String, px: Int): Bitmap {
    val m = QRCodeWriter().encode(text, BarcodeFormat.QR_CODE, px, px)
    val pixels = IntArray(m.width * m.height) { if (m[it % m.width, it / m.width]) 0xFF000000.toInt() else -1 }
    return Bitmap.createBitmap(pixels, m.width, m.height, Bitmap.Config.ARGB_8888)
}
