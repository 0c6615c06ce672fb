package res;

import jp.co.draratro.hes.spatial.av.tool.R;

/** The virtualizer's tuning files, shipped as raw resources (plain placeholders here). */
public final class RawResources {
    public static final int androidHki = R.raw.hpmonitor;
    public static final int hrtfConfig = R.raw.ap_param_hki_file;
    public static final int cpConfig = R.raw.ap_param_ba_file;
    public static final int alcBin = R.raw.alc_360ra;

    private RawResources() {
    }
}
