package com.belvitra.shashatna.player.device;

// Device memory class. The device counts as low-RAM when the OS flag says so,
// or when its known total RAM is between 1 and 2600 MB; a total of 0 is not
// treated as low. A second decoder is only allowed above 2600 MB without the flag.
public final class DeviceClass {

    public final long totalRamMb;
    public final boolean isLowRamFlag;

    public DeviceClass(long totalRamMb, boolean isLowRamFlag) {
        this.totalRamMb = totalRamMb;
        this.isLowRamFlag = isLowRamFlag;
    }

    public final boolean getLowRam() {
        // The upper bound 2601 is exclusive, so 2600 MB counts as low-RAM and 2601 MB does not. A
        // total of 0 or less is low only through the flag.
        return isLowRamFlag || (1L <= totalRamMb && totalRamMb < 2601L);
    }

    public final boolean getMultiDecoder() {
        // This is the exact opposite of getLowRam for totals of 1 MB or more. A total of 0 without
        // the flag is neither low-RAM nor multi-decoder.
        return !isLowRamFlag && totalRamMb > 2600L;
    }

    @Override
    public final boolean equals(Object other) {
        if (this == other) return true;
        if (!(other instanceof DeviceClass)) return false;
        DeviceClass o = (DeviceClass) other;
        if (totalRamMb != o.totalRamMb) return false;
        return isLowRamFlag == o.isLowRamFlag;
    }

    @Override
    public final int hashCode() {
        int result = Long.hashCode(totalRamMb);
        result = 31 * result + Boolean.hashCode(isLowRamFlag);
        return result;
    }

    @Override
    public final String toString() {
        return "DeviceClass(totalRamMb=" + totalRamMb + ", isLowRamFlag=" + isLowRamFlag + ")";
    }
}
