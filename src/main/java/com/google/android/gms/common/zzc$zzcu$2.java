/*
 * Hands its byte array to zzc.zzc_2, and its zznr returns the result of zzc.zza.zzbX.
 */
package com.google.android.gms.common;

final class zzc$zzcu$2 extends zzc.zzc_2 {
  zzc$zzcu$2 (byte [] paramArrayOfByte)
  {
    super(paramArrayOfByte);
  }
  
  @Override
  protected final byte[] zznr () {
    return zzc.zza.zzbX("");
  }
}
