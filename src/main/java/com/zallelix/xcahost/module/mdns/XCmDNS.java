/*
 * Browses one mDNS service type on the Wi-Fi interface and reports each resolved service to its
 * handler as a JSON object. start hands this Runnable to an executor. run builds a JmDNS instance
 * bound to the Wi-Fi IPv4 address and registers this object as the listener. serviceResolved then
 * turns each ServiceInfo into JSON for handler.mDNSFind. stop and run share the object's monitor
 * and the stopped flag, so a stop that arrives before run executes makes run return without
 * creating JmDNS.
 */
package com.zallelix.xcahost.module.mdns;

import android.content.Context;
import android.net.wifi.WifiInfo;
import android.net.wifi.WifiManager;

import java.net.InetAddress;
import java.util.Enumeration;
import java.util.concurrent.ExecutorService;

import javax.jmdns.JmDNS;
import javax.jmdns.ServiceEvent;
import javax.jmdns.ServiceInfo;
import javax.jmdns.ServiceListener;

import org.json.JSONArray;
import org.json.JSONObject;

class XCmDNS implements Runnable, ServiceListener{

    private JmDNS jmdns;

    private String serviceType;
    /**
     * Request id used for every find and error report; stopCallback holds the id of a later stop
     * request, which is answered from mDNSStop.
     */
    private int callback;
    private int stopCallback;
    private XCmDNSHandler handler;
    private Context context;
    /**
     * Set by stop so that a run still queued in the executor skips creating JmDNS.
     */
    private boolean stopped;

    int getCallback() {
        return callback;
    }

    int getStopCallback() {
        return stopCallback;
    }

    void setStopCallback(int stopCallback) {
        this.stopCallback = stopCallback;
    }

    String getServiceType() {
        return serviceType;
    }

    XCmDNS(String serviceType, int callback, XCmDNSHandler handler){
        this.serviceType = serviceType;
        this.callback = callback;
        this.handler = handler;
    }

    void start(Context context, ExecutorService executor){
        this.context = context;
        executor.execute(this);
    }

    /**
     * Being synchronized, this waits for a run in progress, so jmdns is either null or fully
     * registered here; the handler is notified even when jmdns was never created.
     */
    synchronized void stop(){
        stopped = true;
        if (jmdns != null) {
            // The type string must match the one registered in run, with ".local." appended, or
            // the listener is not found.
            jmdns.removeServiceListener(serviceType + ".local.", this);
            try{
                jmdns.close();
            }catch (Exception e){
                e.printStackTrace();
            }
        }
        handler.mDNSStop(this);
    }

    @Override
    public synchronized void run() {
        if (stopped) {
            return;
        }
        try {
            WifiManager wifiManager = (WifiManager) context.getSystemService(Context.WIFI_SERVICE);
            WifiInfo wifiInfo = wifiManager.getConnectionInfo();

            // getIpAddress packs the IPv4 address into an int with the first octet in the lowest
            // byte.
            int address = wifiInfo.getIpAddress();

            // Example: the int 0x0101A8C0 yields the bytes C0, A8, 01, 01, which is 192.168.1.1.
            byte[] byteaddr = new byte[]{(byte) (address & 0xFF), (byte) (address >> 8 & 0xFF), (byte) (address >> 16 & 0xFF), (byte) (address >> 24 & 0xFF)};
            InetAddress inetAddr = InetAddress.getByAddress(byteaddr);
            jmdns = JmDNS.create(inetAddr);
            jmdns.addServiceListener(serviceType + ".local.", this);
        } catch (Exception e) {
            // Any failure here, such as missing Wi-Fi info, reaches the script side with this
            // search's callback id.
            handler.mDNSError(this, e);
        }
    }

    @Override
    public void serviceAdded(ServiceEvent event) {

    }

    @Override
    public void serviceRemoved(ServiceEvent event) {
    }

    @Override
    public void serviceResolved(ServiceEvent event){
        try {
            ServiceInfo info = event.getInfo();
            if (info == null) {
                return;
            }
            String[] ipArray = info.getHostAddresses();
            if (ipArray == null || ipArray.length == 0) {
                return;
            }
            JSONObject result = new JSONObject();
            result.put("target", info.getServer());
            result.put("domain", event.getName() + "." + event.getType());
            result.put("name", event.getName());

            JSONArray jsonIpArray = new JSONArray();
            for (String ip : ipArray) {
                jsonIpArray.put(ip);
            }
            result.put("ip", jsonIpArray);
            result.put("port", String.valueOf(info.getPort()));
            JSONObject details = new JSONObject();
            for (Enumeration<String> pro = info.getPropertyNames(); pro.hasMoreElements(); ) {
                String key = pro.nextElement();
                details.put(key, info.getPropertyString(key));
            }
            result.put("info", details);
            handler.mDNSFind(this, result);
        } catch (Exception e1) {
            e1.printStackTrace();
        }
    }
}
