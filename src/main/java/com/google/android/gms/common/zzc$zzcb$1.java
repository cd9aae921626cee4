/*
 * Passes its constructor bytes up to zzc.zzc_2 and overrides zznr to return the result of
 * zzc.zza.zzbX.
 */
package com.google.android.gms.common;

final class zzc$zzcb$1 extends zzc.zzc_2
{
    zzc$zzcb$1(byte[] bytes)
    {
        super(bytes);
    }

    @Override
    protected final byte[] zznr()
    {
        return zzc.zza.zzbX("");
    }
}
