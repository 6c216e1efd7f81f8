// Stand-in for the tunnel connection service, another app (com.teltario.service.tunnelconnection,
// .TunnelConnectionService) that opens P2P tunnels to home cloud devices; it is not rebuilt. It
// answers the client's messages in their format (TunnelConnectionMsgObj): init and deinit succeed
// for any token, a call opens the two local ports the client names (127.0.0.1) and forwards each
// connection to the device at the setting homecloud.server, a hang-up closes them.
package com.teltario.stub;

import android.app.Service;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.IBinder;
import android.os.Looper;
import android.os.Message;
import android.os.Messenger;
import android.os.Parcel;
import android.os.RemoteException;

import com.teltario.service.tunnelconnection.common.TunnelConnectionMsgObj;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.net.URI;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import org.json.JSONException;
import org.json.JSONObject;

public class TunnelServiceStandIn extends Service {
    private final Map<Integer, List<ServerSocket>> calls = new ConcurrentHashMap<>();
    private int nextCallId = 1;

    private final Messenger messenger = new Messenger(new Handler(Looper.getMainLooper()) {
        @Override
        public void handleMessage(Message msg) {
            try {
                answer(msg);
            } catch (JSONException | IOException | RemoteException e) {
                android.util.Log.e("TunnelServiceStandIn", e.toString());
            }
        }
    });

    @Override
    public IBinder onBind(Intent intent) {
        return messenger.getBinder();
    }

    private static JSONObject fields(Message msg) throws JSONException {
        Bundle data = msg.getData();
        data.setClassLoader(TunnelConnectionMsgObj.class.getClassLoader());
        TunnelConnectionMsgObj obj = data.getParcelable("bundle_key_msgobj");
        Parcel p = Parcel.obtain();
        obj.writeToParcel(p, 0);
        p.setDataPosition(0);
        String json = p.readString();
        p.recycle();
        return new JSONObject(json);
    }

    private static void reply(Message to, int what, JSONObject fields) throws RemoteException {
        Parcel p = Parcel.obtain();
        p.writeString(fields.toString());
        p.setDataPosition(0);
        TunnelConnectionMsgObj obj = TunnelConnectionMsgObj.CREATOR.createFromParcel(p);
        p.recycle();
        Message m = Message.obtain(null, what);
        Bundle data = new Bundle();
        data.putParcelable("bundle_key_msgobj", obj);
        m.setData(data);
        to.replyTo.send(m);
    }

    private void answer(Message msg) throws JSONException, IOException, RemoteException {
        JSONObject in = fields(msg);
        int inst = in.optInt("instId");
        JSONObject out = new JSONObject().put("instId", inst).put("bSuccess", 1);
        switch (msg.what) {
            case 1: // init: the library is ready for this token
                reply(msg, 101, out.put("bSupportedUdp", 1).put("strTransId", "local"));
                break;
            case 2: // deinit: every call of the instance ends
                for (Integer id : new ArrayList<>(calls.keySet())) {
                    close(id);
                }
                reply(msg, 102, out);
                break;
            case 3: { // make a call: forward the client's two local ports to the device
                String device = in.optString("toDeviceId");
                int callId = nextCallId++;
                List<ServerSocket> ports = new ArrayList<>();
                for (String port : new String[] {in.optString("httpLocalPort"), in.optString("httpsLocalPort")}) {
                    ports.add(forward(Integer.parseInt(port)));
                }
                calls.put(callId, ports);
                out.put("deviceId", device).put("callId", callId);
                reply(msg, 108, out);
                reply(msg, 103, out.put("strIceInfo", "local"));
                break;
            }
            case 4: // hang up
                close(in.optInt("callId"));
                reply(msg, 104, out.put("callId", in.optInt("callId")));
                break;
            default:
                reply(msg, 100, out.put("bSuccess", 0));
        }
    }

    private void close(int callId) throws IOException {
        List<ServerSocket> ports = calls.remove(callId);
        if (ports != null) {
            for (ServerSocket s : ports) {
                s.close();
            }
        }
    }

    /** Listens on 127.0.0.1:port and pipes each connection to the device server. */
    private static ServerSocket forward(int port) throws IOException {
        URI device = URI.create(System.getProperty("homecloud.server"));
        ServerSocket server = new ServerSocket(port, 50, InetAddress.getByName("127.0.0.1"));
        Thread t = new Thread(() -> {
            while (!server.isClosed()) {
                try {
                    Socket client = server.accept();
                    Socket target = new Socket(device.getHost(), device.getPort());
                    pipe(client.getInputStream(), target.getOutputStream());
                    pipe(target.getInputStream(), client.getOutputStream());
                } catch (IOException e) {
                    return;
                }
            }
        }, "tunnel-" + port);
        t.setDaemon(true);
        t.start();
        return server;
    }

    private static void pipe(InputStream in, OutputStream out) {
        Thread t = new Thread(() -> {
            try (InputStream i = in; OutputStream o = out) {
                i.transferTo(o);
            } catch (IOException ignored) {
                // the other side closed
            }
        });
        t.setDaemon(true);
        t.start();
    }
}
