/*
 * 代替中继服务器（运行在服务器上，不属于本项目）。
 * 按账号配对手机端(role=phone)与电脑端(role=pc)：一端登录或断开时向另一端发 peer_status，
 * 登录时告知对方当前是否在线；其余消息原样转发给同账号的另一端，另一端不在时回 error。
 * 运行：mvn -q test-compile exec:java -Dexec.mainClass=stubs.RelayServer -Dexec.args=3099
 */
package stubs;

import org.java_websocket.WebSocket;
import org.java_websocket.handshake.ClientHandshake;
import org.java_websocket.server.WebSocketServer;
import org.json.JSONException;
import org.json.JSONObject;

import java.net.InetSocketAddress;
import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

public class RelayServer extends WebSocketServer {
    /** 账号 -> (角色 -> 连接) */
    private final Map<String, Map<String, WebSocket>> accounts = new HashMap<>();
    private final CountDownLatch started = new CountDownLatch(1);

    public RelayServer(int port) {
        super(new InetSocketAddress(port));
        setReuseAddr(true);
    }

    public static void main(String[] args) throws Exception {
        int port = args.length > 0 ? Integer.parseInt(args[0]) : 3099;
        new RelayServer(port).startAndWait();
        System.out.println("中继服务器已启动，端口 " + port);
    }

    /** 启动并等到端口可连接 */
    public void startAndWait() throws InterruptedException {
        start();
        if (!started.await(5, TimeUnit.SECONDS)) throw new IllegalStateException("中继服务器启动失败");
    }

    @Override
    public void onStart() {
        started.countDown();
    }

    @Override
    public void onOpen(WebSocket conn, ClientHandshake handshake) {
    }

    @Override
    public void onMessage(WebSocket conn, String text) {
        // 不锁 this：WebSocketServer.stop() 持有 this 并等待回调线程结束
        synchronized (accounts) {
            try {
                JSONObject m = new JSONObject(text);
                if ("login".equals(m.optString("type"))) {
                    String[] who = {m.getString("account"), m.getString("role")};
                    conn.setAttachment(who);
                    accounts.computeIfAbsent(who[0], k -> new HashMap<>()).put(who[1], conn);
                    WebSocket other = other(who);
                    conn.send(peerStatus(other != null));
                    if (other != null) other.send(peerStatus(true));
                    return;
                }
                String[] who = conn.getAttachment();
                if (who == null) {
                    conn.send(error("未登录"));
                    return;
                }
                WebSocket other = other(who);
                if (other != null) other.send(text);
                else conn.send(error("phone".equals(who[1]) ? "电脑不在线" : "手机不在线"));
            } catch (JSONException e) {
                conn.send(error("消息格式错误"));
            }
        }
    }

    @Override
    public void onClose(WebSocket conn, int code, String reason, boolean remote) {
        synchronized (accounts) {
            String[] who = conn.getAttachment();
            if (who == null || !accounts.get(who[0]).remove(who[1], conn)) return;
            WebSocket other = other(who);
            if (other != null) other.send(peerStatus(false));
        }
    }

    @Override
    public void onError(WebSocket conn, Exception ex) {
        System.err.println("中继错误: " + ex);
    }

    /** 同账号的另一端，不在线为 null */
    private WebSocket other(String[] who) {
        return accounts.get(who[0]).get("pc".equals(who[1]) ? "phone" : "pc");
    }

    private static String peerStatus(boolean online) {
        return "{\"type\":\"peer_status\",\"online\":" + online + "}";
    }

    private static String error(String message) {
        return "{\"type\":\"error\",\"message\":" + JSONObject.quote(message) + "}";
    }
}
