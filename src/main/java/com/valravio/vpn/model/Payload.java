/*
 * A mutable holder with no validation. Any field left unset stays null, or 0 for customPort.
 */
package com.valravio.vpn.model;

import com.valravio.vpn.logins.PayloadRepository;

/**
 * A payload of the configuration, or the custom one from the payload settings.
 */
public class Payload {
    private String data;
    /**
     * This is the label the payload spinner shows; PayloadSettingsTest expects "Custom Payload"
     * for the entry built from the payload settings.
     */
    private String name;
    private String customHost;
    private int customPort;
    /**
     * One of the PayloadRepository.PayloadType constants; it stays null until set.
     */
    private PayloadRepository.PayloadType type;

    public String getData() { return data; }
    public void setData(String data) { this.data = data; }
    public String getName() { return name; }
    public void setName(String name) { this.name = name; }
    public String getCustomHost() { return customHost; }
    public void setCustomHost(String customHost) { this.customHost = customHost; }
    public int getCustomPort() { return customPort; }
    public void setCustomPort(int customPort) { this.customPort = customPort; }
    public PayloadRepository.PayloadType getType() { return type; }
    public void setType(PayloadRepository.PayloadType type) { this.type = type; }
}
