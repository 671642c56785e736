// Stands in for zxing's BitMatrix under its obfuscated name and holds zxing core's.
package com.a.a.c;

import com.google.zxing.common.BitMatrix;

public class b_2 {
    public final BitMatrix matrix;

    public b_2(BitMatrix matrix) { this.matrix = matrix; }
}
