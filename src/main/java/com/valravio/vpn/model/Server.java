/*
 * A mutable holder for one configured server. ServerConfig.parseServersByProtocol returns lists of
 * these, the server spinner lists them, and the tests read them back through getName.
 */
package com.valravio.vpn.model;

import com.valravio.vpn.logins.ServerRepository;

/**
 * A server of the configuration, in one category.
 */
public class Server {
    /**
     * VpnLauncher.createProfile also passes this name to the engine together with the OpenVPN
     * config.
     */
    private String name;
    private String dnsDomain;
    private String ipDomain;
    private String location;
    /**
     * Each kind of connection has its own port field; a port that was never set reads 0.
     */
    private int httpPort;
    private int openvpnPort;
    private int shadowsocksPort;
    private int sslPort;
    private ServerRepository.Protocol category;

    public String getName() { return name; }
    public void setName(String name) { this.name = name; }
    public String getDnsDomain() { return dnsDomain; }
    public void setDnsDomain(String dnsDomain) { this.dnsDomain = dnsDomain; }
    public String getIpDomain() { return ipDomain; }
    public void setIpDomain(String ipDomain) { this.ipDomain = ipDomain; }
    public String getLocation() { return location; }
    public void setLocation(String location) { this.location = location; }
    public int getHttpPort() { return httpPort; }
    public void setHttpPort(int httpPort) { this.httpPort = httpPort; }
    public int getOpenvpnPort() { return openvpnPort; }
    public void setOpenvpnPort(int openvpnPort) { this.openvpnPort = openvpnPort; }
    public int getShadowsocksPort() { return shadowsocksPort; }
    public void setShadowsocksPort(int shadowsocksPort) { this.shadowsocksPort = shadowsocksPort; }
    public int getSslPort() { return sslPort; }
    public void setSslPort(int sslPort) { this.sslPort = sslPort; }
    public void setCategory(ServerRepository.Protocol category) { this.category = category; }
}
