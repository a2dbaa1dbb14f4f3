/*
 * A mutable holder with no checks. VpnLauncher.createProfile reads the server's name from it and
 * passes the whole login to ServerConfig.buildMessage.
 */
package com.valravio.vpn.model;

/**
 * What one connection needs: the credentials, the chosen server and the chosen payload.
 */
public class Login {
    private String username;
    private String password;
    /**
     * This must be set before VpnLauncher.createProfile is called, because that method calls
     * getName on it.
     */
    private Server server;
    private Payload payload;

    public String getUsername() { return username; }
    public void setUsername(String username) { this.username = username; }
    public String getPassword() { return password; }
    public void setPassword(String password) { this.password = password; }
    public Server getServer() { return server; }
    public void setServer(Server server) { this.server = server; }
    public Payload getPayload() { return payload; }
    public void setPayload(Payload payload) { this.payload = payload; }
}
