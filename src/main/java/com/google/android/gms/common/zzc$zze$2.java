/*
 * Forwards its byte array to the zzc.zzc_2 constructor; zznr returns the array built by
 * zzc.zza.zzbX from its string argument.
 */
package com.google.android.gms.common;

final class zzc$zze$2 extends zzc.zzc_2 {

    zzc$zze$2(byte[] bArr) {
        super(bArr);
    }

    @Override
    protected final byte[] zznr() {
        return zzc.zza.zzbX("");
    }

}
