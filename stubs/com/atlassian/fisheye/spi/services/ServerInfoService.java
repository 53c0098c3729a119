// Stand-in for the host's server information: whether the host has its repository browser.
package com.atlassian.fisheye.spi.services;

public class ServerInfoService {
    private final boolean fishEye;

    public ServerInfoService(boolean fishEye) {
        this.fishEye = fishEye;
    }

    public boolean isFishEye() {
        return fishEye;
    }
}
