/*
 * Same shape as its sibling subclasses: the byte array goes to the zzc.zzc_2 constructor, and zznr
 * returns the result of zzc.zza.zzbX.
 */
package com.google.android.gms.common;

final class zzc$zze$1 extends zzc.zzc_2 {

    zzc$zze$1(byte[] bArr) {
        super(bArr);
    }

    @Override
    protected final byte[] zznr() {
        return zzc.zza.zzbX("");
    }

}
