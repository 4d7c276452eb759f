/*
 * Plain holder for one server entry; every field except isConnected matches a key of the
 * server-list JSON.
 */
package com.selvador.model;

public class Server {
    public String ip;
    public String bundleName;
    public String ipName;
    public String note;
    public String typeTxt;
    public String priority;
    public String config;
    public int type;
    public int network;
    public boolean isConnected;
}
