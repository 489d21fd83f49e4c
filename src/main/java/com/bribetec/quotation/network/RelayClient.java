package com.bribetec.quotation.network;

import android.os.Handler;
import android.os.Looper;

import org.java_websocket.client.WebSocketClient;
import org.java_websocket.handshake.ServerHandshake;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.net.URI;
import java.net.URISyntaxException;

/**
 * 中继客户端：以手机端(phone)身份登录中继服务器，与同账号的电脑端(pc)互传文件。
 * 消息为 JSON 文本，回调全部投递到主线程。
 */
public class RelayClient {
    private final String account, url;
    private final RelayCallback cb;
    private final Handler main = new Handler(Looper.getMainLooper());
    private WebSocketClient ws;
    /** close() 之后不再回调（界面可能已换成新的连接） */
    private volatile boolean closed;
    /** 只在主线程读写 */
    private boolean peerOnline;

    public RelayClient(String account, String url, RelayCallback cb) {
        this.account = account;
        this.url = url;
        this.cb = cb;
    }

    public void connect() {
        try {
            if (!url.startsWith("ws://") && !url.startsWith("wss://")) {
                throw new URISyntaxException(url, "需以 ws:// 或 wss:// 开头");
            }
            ws = new WebSocketClient(new URI(url)) {
                @Override
                public void onOpen(ServerHandshake handshake) {
                    send(json("type", "login", "account", account, "role", "phone"));
                    post(() -> cb.onStatusChanged(true));
                }

                @Override
                public void onMessage(String text) {
                    post(() -> handle(text));
                }

                @Override
                public void onClose(int code, String reason, boolean remote) {
                    post(() -> {
                        peerOnline = false;
                        cb.onStatusChanged(false);
                    });
                }

                @Override
                public void onError(Exception ex) {
                    post(() -> cb.onError("连接失败: " + ex.getMessage()));
                }
            };
            ws.connect();
        } catch (URISyntaxException e) {
            post(() -> {
                cb.onError("服务器地址无效: " + url);
                cb.onStatusChanged(false);
            });
        }
    }

    public void close() {
        closed = true;
        if (ws != null) ws.close();
    }

    public boolean isPeerOnline() {
        return peerOnline;
    }

    public void requestFileList() {
        send(json("type", "list_files"));
    }

    public void downloadFile(String fileName) {
        send(json("type", "get_file", "name", fileName));
    }

    private void send(String text) {
        if (ws != null && ws.isOpen()) ws.send(text);
        else cb.onError("未连接服务器");
    }

    private void post(Runnable r) {
        main.post(() -> {
            if (!closed) r.run();
        });
    }

    /** 在主线程处理一条服务器消息 */
    private void handle(String text) {
        try {
            JSONObject m = new JSONObject(text);
            switch (m.optString("type")) {
                case "peer_status":
                    peerOnline = m.optBoolean("online");
                    cb.onPeerStatusChanged(peerOnline);
                    break;
                case "file_list":
                    JSONArray files = m.getJSONArray("files");
                    String[] names = new String[files.length()];
                    String[] paths = new String[files.length()];
                    for (int i = 0; i < names.length; i++) {
                        names[i] = files.getJSONObject(i).optString("name");
                        paths[i] = files.getJSONObject(i).optString("path");
                    }
                    cb.onFileListReceived(names, paths);
                    break;
                case "file_data":
                    cb.onFileDataReceived(m.optString("name"), m.optString("data"), m.optString("fileType"));
                    break;
                case "file":
                    cb.onFileReceived(m.optString("name"), m.optString("data"), m.optString("fileType"));
                    break;
                case "error":
                    cb.onError(m.optString("message"));
                    break;
            }
        } catch (JSONException e) {
            cb.onError("消息格式错误");
        }
    }

    /** 由键值对拼成 JSON 文本 */
    private static String json(String... kv) {
        JSONObject o = new JSONObject();
        try {
            for (int i = 0; i < kv.length; i += 2) o.put(kv[i], kv[i + 1]);
        } catch (JSONException e) {
            throw new IllegalStateException(e);
        }
        return o.toString();
    }
}
