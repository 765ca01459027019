/*
 * Keeps one shared instance in zzj, which the static block passes to m5_2.o, and does all of its
 * work through z, which chooses an action from methodIndex. The initial value 2 in zzi is what
 * methodIndex 1 returns until z writes 0 or 1 into it.
 */
package com.google.android.gms.internal.mlkit_vision_internal_vkp;

public final class ll extends j5_2<ll, kl> {
    static final ll zzj = new ll();
    private int zze;
    private byte zzi = 2;
    private String zzf = "";
    private String zzg = "";
    private String zzh = "";

    static {
        m5_2.o(ll.class, zzj);
    }

    private ll() {
    }

    @Override
    protected final Object z(int methodIndex, Object argument, Object extra) {
        int index = methodIndex - 1;
        if (index != 0) {
            if (index == 2) {
                Object[] objects = new Object[]{"", "", "", ""};
                return m5_2.p(zzj, "", objects);
            }
            if (index != 3) {
                if (index != 4) {
                    if (index != 5) {
                        // Any index other than 0, 2, 3, 4 or 5 ends up here, methodIndex 2
                        // included. It stores 1 when argument is non-null and 0 when it is null,
                        // then returns null.
                        this.zzi = argument == null ? (byte) 0 : (byte) 1;
                        return null;
                    }
                    return zzj;
                }
                return new kl(null);
            }
            return new ll();
        }
        return zzi;
    }
}
