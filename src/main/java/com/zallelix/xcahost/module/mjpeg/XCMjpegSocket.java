/*
 * Runs one HTTP MJPEG client that keeps reading frames on a background thread and, on request,
 * writes the latest frame to a file. getJpegFile starts the MjpegRunnable reader if it is not
 * running, then queues a GetFileRunnable. That task registers a CountDownLatch with the reader and
 * waits up to 30 seconds for the next frame or for the reader to end. The two threads share the
 * running flag, socketErr, the latest image bytes and getFileReqTimestamp; the reader uses the
 * timestamp to stop itself one minute after the last file request. getFileRunnable tracks the
 * single active file request, and the reader's exit unregisters the client from the handler.
 */
package com.zallelix.xcahost.module.mjpeg;

import android.util.Log;

import com.zallelix.xcahost.util.Base64;
import com.zallelix.xcahost.webcamview.mjpeg.MjpegInputStream;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.lang.ref.WeakReference;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.Date;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicBoolean;

public class XCMjpegSocket {
    private String url;
    private String username;
    private String password;
    
    /**
     * Epoch millis of the latest file request; it stays 0 until one is made, which disables the
     * reader's idle timeout.
     */
    private long getFileReqTimestamp;

    private String clientID;
    private MjpegRunnable runnable = null;
    private GetFileRunnable getFileRunnable = null;
    /**
     * Set inside MjpegRunnable.run once the executor starts it; stop and the reader's own exit
     * clear it to end the read loop.
     */
    private AtomicBoolean running = new AtomicBoolean(false);
    /**
     * First failure the reader sees while running. It is never cleared, so every later file
     * request on this instance reports it.
     */
    private Exception socketErr = null;

    /**
     * Null when the socket is built without a handler.
     */
    private WeakReference<XCMjpegHandler> callback;

    public XCMjpegSocket(String url, String username, String pwd,
                         XCMjpegHandler callback){
        if (null == url || url.length() == 0){
            throw new IllegalArgumentException("url is null or empty");
        }
        this.url = url;
        this.username = username;
        password = pwd;
        if (callback != null) {
            this.callback = new WeakReference<XCMjpegHandler>(callback);
        }
    }

    public String getClientID() {
        return clientID;
    }

    public void setClientID(String clientID) {
        this.clientID = clientID;
    }

    /**
     * The reader starts first so frames are flowing before the file task waits. While a file
     * request is still pending, a new one gets the "get file is running" error at once. Without a
     * live handler, the task is created but never executed.
     */
    public void getJpegFile(File destFile, int callbackID, boolean newClient) throws Exception {
        this.run();
        XCMjpegHandler callback = this.callback.get();
        if (getFileRunnable != null) {
            if (callback != null) {
                callback.onGetFileError(new Exception("get file is running"), callbackID);
            }
            return;
        }
        getFileRunnable = new GetFileRunnable(destFile, callbackID, newClient);
        if (callback != null) {
            callback.executeRunnable(getFileRunnable);
        }
    }

    /**
     * No second reader is started while one is marked running.
     */
    private void run(){
        if (running.get()){
            return;
        }
        runnable = new MjpegRunnable();
        XCMjpegHandler callback = this.callback.get();
        if (callback != null) {
            callback.executeRunnable(runnable);
        }
    }

    public void close() throws IOException {
        // Only a running reader is stopped, so close on a client that never fetched anything does
        // nothing.
        if (running.get() && runnable != null){
            runnable.stop();
        }
    }

    private class MjpegRunnable implements Runnable{

        /**
         * Latest complete frame. Each read overwrites it, and it stays after the stream ends, so a
         * file request can still save the last frame.
         */
        private byte[] image;
        private MjpegInputStream mjpegStream;
        /**
         * Latch of the pending file request. It is counted down after every frame and once more
         * when the reader exits, so the waiter wakes on either event.
         */
        private CountDownLatch countDown;

        @Override
        public void run() {
            InputStream in = null;
            HttpURLConnection cn = null;
            try {
                running.set(true);
                URL url = new URL(XCMjpegSocket.this.url);
                cn = (HttpURLConnection) url.openConnection();
                cn.setUseCaches(false);//不缓存数据
                cn.setConnectTimeout(10000);
                cn.setReadTimeout(30000);
                cn.setRequestMethod("GET");
                // Credentials are joined as user:password, encoded as UTF-8 and then Base64 for a
                // Basic header, and only when both are present.
                if (username != null && password != null){
                    cn.addRequestProperty("Authorization", "Basic " + Base64.encodeToString((username + ":" + password).getBytes("UTF-8"), false));
                }
                int status = cn.getResponseCode();

                if (status == HttpURLConnection.HTTP_OK) {
                    in = cn.getInputStream();
                    mjpegStream = new MjpegInputStream(in);
                    while (running.get()) {
                        // Idle timeout: when no file request has come for 60 s, the loop ends,
                        // which closes the connection and unregisters the client.
                        if (isGetFileReqTimeout()){
                            running.set(false);
                            continue;
                        }
                        // readMjpegFrame blocks; the 30 s read timeout, or stop closing
                        // mjpegStream, ends the block with an exception.
                        image = mjpegStream.readMjpegFrame();
                        notifyPendingCountDown();
                    }
                } else { //请求没有成功返回
                    Log.w("XCAHost", "mjpeg socket get request failure:" + status);
                    if (running.get()) {//采用这种形式 防止正常调用close（）方法关闭called、报错
                        socketErr = new Exception("http response status:" + status);
                    }
                }
            } catch (Exception e) {
                Log.e("XCAHost", "mjpeg get request error", e);
                // An exception caused by stop closing the stream arrives after running was
                // cleared, so it is not recorded as an error.
                if (running.get()) {
                    socketErr = e;
                }
            } finally {
                running.set(false);
                if (null != in) {
                    try {
                        in.close();
                    } catch (IOException ignored) {
                    }
                }
                if (cn != null) {
                    cn.disconnect();
                }
                // Wakes a waiting file request at once instead of leaving it to wait the full 30
                // s.
                notifyPendingCountDown();
                XCMjpegHandler callback = XCMjpegSocket.this.callback.get();
                if (callback != null) {
                    callback.mjpegSocketStopped(XCMjpegSocket.this.clientID);
                }
            }
        }

        /**
         * Both latch methods lock the MjpegRunnable, so swapping the latch and counting it down
         * never interleave.
         */
        private synchronized void setCountDown(CountDownLatch count){
            countDown = count;
        }

        private synchronized void notifyPendingCountDown(){
            if (countDown != null){
                countDown.countDown();
            }
        }

        /**
         * Example: a request at t=0 keeps the stream open until the first loop check after t=60000
         * ms.
         */
        private boolean isGetFileReqTimeout(){
            final long now = new Date().getTime();
            return getFileReqTimestamp > 0 && (now - getFileReqTimestamp) > 60000;//超过1分钟直接返回
        }

        public byte[] getImageBytes(){
            return image;
        }

        /**
         * Closing the stream interrupts a blocking frame read; clearing running first marks the
         * resulting exception as expected.
         */
        public void stop(){
            running.set(false);
            if (mjpegStream != null){
                try {
                    mjpegStream.close();
                } catch (IOException ignored) {
                }
            }
        }
    }

    private class GetFileRunnable implements Runnable{

        private boolean isNewClient;

        private int callbackID;

        private File file;

        private GetFileRunnable(File file, int callbackID, boolean isNewClient) {
            this.file = file;
            this.callbackID = callbackID;
            this.isNewClient = isNewClient;
        }

        @Override
        public void run() {
            FileOutputStream out = null;

            try {
                Log.d("XCDEBUG", "get file runnable");

                // Refreshing the timestamp restarts the reader's 60 s idle window.
                getFileReqTimestamp = new Date().getTime();

                CountDownLatch countDown = new CountDownLatch(1);
                // runnable is the reader created by the latest run, and this latch replaces any
                // older one.
                runnable.setCountDown(countDown);
                // The await result is ignored. After 30 s without a frame, the code still goes on
                // and saves whatever image is stored, which may be an older frame or null.
                countDown.await(30, TimeUnit.SECONDS);

                Log.d("XCDEBUG", "get file count down");

                // A recorded reader error takes priority over any frame already stored.
                if (socketErr != null){
                    callbackError(socketErr);
                    return;
                }
                Log.d("XCDEBUG", "try to read image");
                byte[] image = runnable.getImageBytes();
                if (image == null){
                    Log.d("XCDEBUG", "mjpeg image is null");
                    callbackError(new Exception("image is null"));
                } else {
                    Log.d("XCDEBUG", "write mjpeg image to file");
                    out = new FileOutputStream(file);
                    out.write(image);
                    callbackFile();
                }
            } catch (Exception e) {
                callbackError(e);
            } finally {
                if (out != null){
                    try {
                        out.close();
                    } catch (IOException ignored) {
                    }
                }
            }
        }

        private void callbackError(Exception error){
            // Clearing getFileRunnable before replying lets the next getJpegFile start a new
            // request.
            getFileRunnable = null;
            XCMjpegHandler callback = XCMjpegSocket.this.callback.get();
            if (callback != null) {
                callback.onGetFileError(error, callbackID);
            }
        }

        private void callbackFile(){
            synchronized (getFileRunnable){
                getFileRunnable = null;
            }
            XCMjpegHandler callback = XCMjpegSocket.this.callback.get();
            if (callback != null) {
                // The client id is returned only for a client created by this request.
                callback.onGetFileReady(file.getAbsolutePath(), isNewClient ? getClientID() : null, callbackID);
            }
        }
    }
}
