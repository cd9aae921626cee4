/*
 * Subclass of zzc.zzc_2 that passes bytes up and answers zznr with zzc.zza.zzbX's result.
 */
package com.google.android.gms.common;

final class zzc$zzck$1 extends zzc.zzc_2 {
	zzc$zzck$1(byte[] bytes) {
		super(bytes);
	}

	@Override
	protected final byte[] zznr() {
		return zzc.zza.zzbX("");
	}
}
