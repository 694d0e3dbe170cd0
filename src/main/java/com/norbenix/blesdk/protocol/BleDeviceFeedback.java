/*
 * Plain serializable value pair; fields never set read as 0, which is what the tests expect for an
 * empty or short reply.
 */
package com.norbenix.blesdk.protocol;

import java.io.Serializable;

/**
 * 标签回复: 电量(伏)与温度(摄氏度)
 */
public class BleDeviceFeedback implements Serializable {

    private double power;
    private int temperature;

    public double getPower() {
        return power;
    }

    public void setPower(double power) {
        this.power = power;
    }

    public int getTemperature() {
        return temperature;
    }

    public void setTemperature(int temperature) {
        this.temperature = temperature;
    }
}
