/*
 * Defines six fixed groups of zxing barcode formats, each held in its own EnumSet. DecodeThread
 * merges all six into its POSSIBLE_FORMATS hint, so a format that is in no group is never decoded.
 */
package app.capture;

import java.util.EnumSet;
import java.util.Set;

import com.google.zxing.BarcodeFormat;

/**
 * Groups of barcode formats that the decoder accepts.
 */
public final class BarcodeFormats {

  public static final Set<BarcodeFormat> PRODUCT_FORMATS;
  public static final Set<BarcodeFormat> INDUSTRIAL_FORMATS;
  public static final Set<BarcodeFormat> QR_CODE_FORMATS;
  public static final Set<BarcodeFormat> DATA_MATRIX_FORMATS;
  public static final Set<BarcodeFormat> AZTEC_FORMATS;
  public static final Set<BarcodeFormat> PDF417_FORMATS;

  static {
    // The sets are built once, when the class loads. EnumSets stay mutable, and DecodeThread
    // copies them into its own set with addAll rather than changing them.
    PRODUCT_FORMATS = EnumSet.of(BarcodeFormat.UPC_A,
                                      BarcodeFormat.UPC_E,
                                      BarcodeFormat.EAN_13,
                                      BarcodeFormat.EAN_8,
                                      BarcodeFormat.RSS_14,
                                      BarcodeFormat.RSS_EXPANDED);
    INDUSTRIAL_FORMATS = EnumSet.of(BarcodeFormat.CODE_39,
                                      BarcodeFormat.CODE_93,
                                      BarcodeFormat.CODE_128,
                                      BarcodeFormat.ITF,
                                      BarcodeFormat.CODABAR);
    QR_CODE_FORMATS = EnumSet.of(BarcodeFormat.QR_CODE);
    DATA_MATRIX_FORMATS = EnumSet.of(BarcodeFormat.DATA_MATRIX);
    AZTEC_FORMATS = EnumSet.of(BarcodeFormat.AZTEC);
    PDF417_FORMATS = EnumSet.of(BarcodeFormat.PDF_417);
  }

}
