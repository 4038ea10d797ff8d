// Stand-in for the Baidu location SDK (com.baidu.location), which no reachable registry serves:
// what a LocationClient should look up.
package com.baidu.location;

public class LocationClientOption {
    private boolean needAddress;
    private boolean openGps;

    public void setIsNeedAddress(boolean needAddress) { this.needAddress = needAddress; }
    public boolean isNeedAddress() { return needAddress; }
    public void setOpenGps(boolean openGps) { this.openGps = openGps; }
    public boolean isOpenGps() { return openGps; }
}
