/*
 * Forwards its byte array to zzc.zzc_2; zznr returns the value produced by zzc.zza.zzbX.
 */
package com.google.android.gms.common;

final class zzc$zzcj$2 extends zzc.zzc_2 {
	zzc$zzcj$2(byte[] bytes) {
		super(bytes);
	}

	@Override
	protected final byte[] zznr() {
		return zzc.zza.zzbX("");
	}
}
