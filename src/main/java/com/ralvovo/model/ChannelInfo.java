package com.ralvovo.model;

/** A channel of an OPU; capabilities are comma-separated tokens such as "local-recording". */
public class ChannelInfo {
    private String capabilities;

    public ChannelInfo() {}

    public void setId(String v) { }
    public String getCapabilities() { return capabilities; }
    public void setCapabilities(String v) { capabilities = v; }
}
