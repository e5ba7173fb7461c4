package com.ralvovo.model;

/** A channel of an OPU; capabilities are comma-separated tokens such as "local-recording". */
public class ChannelInfo {
    private String id, capabilities;

    public ChannelInfo() {}
    public ChannelInfo(String id, String capabilities) { this.id = id; this.capabilities = capabilities; }

    public String getId() { return id; }
    public void setId(String v) { id = v; }
    public String getCapabilities() { return capabilities; }
    public void setCapabilities(String v) { capabilities = v; }
}
