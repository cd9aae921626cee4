/*
 * Hands the constructor's byte array to zzc.zzc_2 and overrides zznr to return whatever
 * zzc.zza.zzbX yields.
 */
package com.google.android.gms.common;

final class zzc$zzd$2 extends zzc.zzc_2 {

    zzc$zzd$2(byte[] bArr) {
        super(bArr);
    }

    @Override
    protected final byte[] zznr() {
        return zzc.zza.zzbX("");
    }

}
