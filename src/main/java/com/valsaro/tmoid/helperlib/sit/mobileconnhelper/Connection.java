package com.valsaro.tmoid.helperlib.sit.mobileconnhelper;

import android.net.Network;

/**
 * Connection returned request to setup a mobile connection.
 *
 */
public class Connection {

    private final Network network;
    private final String urlStr;
    private Runnable releaseConnectionTask;

    /**
     * Network stays null here, so callers of getNetwork must handle a connection not bound to a
     * mobile network.
     */
    public Connection(String urlStr) {
        this(null, urlStr);
    }

    Connection(Network network, String urlStr) {

        this.network = network;
        this.urlStr = urlStr;
    }

    /**
     * Runs the release task at most once: the field is cleared after running, so later calls do
     * nothing until a new task is set.
     */
    public void release() {
        if (this.releaseConnectionTask != null) {
            this.releaseConnectionTask.run(); // perform task
            releaseConnectionTask = null;
        }
    }

    /**
     * @return the urlStr
     */
    public String getUrl() {
        return urlStr;
    }

    /**
     * @return the network {@link Network}.
     */
    public Network getNetwork() {
        return network;
    }

    /**
     * Sets the release connection task i.e. when done with the connection, for example when the
     * http request was sent successfully to remote server and received response.
     *
     * @param releaseConnectionTask the release connections task.
     */
    public void setReleaseConnectionTask(Runnable releaseConnectionTask) {
        this.releaseConnectionTask = releaseConnectionTask;
    }

}
