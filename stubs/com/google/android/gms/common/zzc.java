// Compile-only stand-in for Google Play services' com.google.android.gms.common.zzc, which the
// first commit's zzc$... classes extend and call: it keeps the bytes it is given and decodes
// nothing.
package com.google.android.gms.common;

public class zzc {

    /** Keeps the bytes it is given; subclasses supply zznr(). */
    abstract static class zzc_2 {
        final byte[] bytes;

        zzc_2(byte[] bytes) {
            this.bytes = bytes;
        }

        protected abstract byte[] zznr();
    }

    static class zza {
        /** Decodes nothing: always an empty array. */
        static byte[] zzbX(String s) {
            return new byte[0];
        }
    }
}
