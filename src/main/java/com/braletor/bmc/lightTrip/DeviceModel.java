/*
 * Holds the MAC address and name of one Bluetooth device found by a scan, set through two setters.
 */
package com.braletor.bmc.lightTrip;

/**
 * 扫描到的蓝牙设备
 */
public class DeviceModel {
    // 设备mac地址
    private String address;
    // 设备名称
    private String name;

    public void setAddress(String address) {
        this.address = address;
    }

    public void setName(String name) {
        this.name = name;
    }
}
