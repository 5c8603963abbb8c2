/*
 * Data holder for one selectable server: where it is, a flag code that picks a drawable,
 * identifiers and connection details. ServerListAdapter reads the flag code, city and country to
 * draw a row.
 */
package com.ixrirel.Model;

public class ServerLocation {

    /**
     * ServerListAdapter turns hyphens into underscores to form a drawable name, so "gb-eng" looks
     * up "gb_eng".
     */
    String flagCode;
    String city;
    String country;
    String serverId;
    String serverConfig;
    String hostName;
    String ovpnFile;
    String ipAddress;


    public String getFlagCode() {
        return flagCode;
    }

    public String getCity() {
        return city;
    }

    public String getCountry() {
        return country;
    }

    public String getServerId() {
        return serverId;
    }

    public String getServerConfig() {
        return serverConfig;
    }

    public String getHostName() {
        return hostName;
    }

    public String getOvpnFile() {
        return ovpnFile;
    }

    public void setFlagCode(String flagCode) {
        this.flagCode = flagCode;
    }

    public void setCity(String city) {
        this.city = city;
    }

    public void setCountry(String country) {
        this.country = country;
    }

    public void setOvpnFile(String ovpnFile) {
        this.ovpnFile = ovpnFile;
    }

    public void setHostName(String hostName) {
        this.hostName = hostName;
    }

    public void setServerConfig(String serverConfig) {
        this.serverConfig = serverConfig;
    }

    public String getIpAddress() {
        return ipAddress;
    }

    public void setIpAddress(String ipAddress) {
        this.ipAddress = ipAddress;
    }

    /**
     * The server's place as "city, country", kept as the last server the user connected to.
     */
    public String getLocationKey() {
        // With city "Oslo" and country "Norway" this gives "Oslo, Norway". A null field appears as
        // the text "null".
        return city + ", " + country;
    }
}
