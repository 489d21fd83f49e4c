/*
 * 代替用户电脑上的桌面程序（不属于本项目）。
 * 以电脑端(role=pc)登录中继的某个账号：用文件夹里的文件回答 list_files（名称与绝对路径）
 * 和 get_file（Base64 内容，扩展名作 fileType；文件不存在回 error）；
 * 若给出了要推送的文件，手机端一上线就以 type=file 发送给它。
 * 运行：mvn -q test-compile exec:java -Dexec.mainClass=stubs.DesktopStandIn
 *       -Dexec.args="ws://localhost:3099 账号 文件夹 [要推送的文件]"
 */
package stubs;

import org.java_websocket.client.WebSocketClient;
import org.java_websocket.handshake.ServerHandshake;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.io.File;
import java.net.URI;
import java.nio.file.Files;
import java.util.Arrays;
import java.util.Base64;

public class DesktopStandIn extends WebSocketClient {
    private final String account;
    private final File folder, push;

    public DesktopStandIn(String url, String account, File folder, File push) throws Exception {
        super(new URI(url));
        this.account = account;
        this.folder = folder;
        this.push = push;
    }

    public static void main(String[] args) throws Exception {
        File push = args.length > 3 ? new File(args[3]) : null;
        if (!new DesktopStandIn(args[0], args[1], new File(args[2]), push).connectBlocking()) {
            System.err.println("无法连接中继: " + args[0]);
            System.exit(1);
        }
        System.out.println("电脑端已登录账号 " + args[1]);
    }

    @Override
    public void onOpen(ServerHandshake handshake) {
        send("{\"type\":\"login\",\"account\":" + JSONObject.quote(account) + ",\"role\":\"pc\"}");
    }

    @Override
    public void onMessage(String text) {
        try {
            JSONObject m = new JSONObject(text);
            switch (m.optString("type")) {
                case "peer_status":
                    if (m.optBoolean("online") && push != null) send(file("file", push));
                    break;
                case "list_files":
                    File[] files = folder.listFiles(File::isFile);
                    Arrays.sort(files);
                    JSONArray arr = new JSONArray();
                    for (File f : files) {
                        arr.put(new JSONObject().put("name", f.getName()).put("path", f.getAbsolutePath()));
                    }
                    send(obj("file_list").put("files", arr));
                    break;
                case "get_file":
                    File f = new File(folder, new File(m.getString("name")).getName());
                    if (f.isFile()) send(file("file_data", f));
                    else send(obj("error").put("message", "文件不存在: " + m.getString("name")));
                    break;
            }
        } catch (Exception e) {
            System.err.println("处理消息失败: " + e);
        }
    }

    @Override
    public void onClose(int code, String reason, boolean remote) {
        System.out.println("与中继断开: " + reason);
    }

    @Override
    public void onError(Exception ex) {
        System.err.println("连接错误: " + ex);
    }

    private void send(JSONObject o) {
        send(o.toString());
    }

    private static JSONObject obj(String type) throws JSONException {
        return new JSONObject().put("type", type);
    }

    /** 文件消息：名称、Base64 内容、扩展名 */
    private static JSONObject file(String type, File f) throws Exception {
        String name = f.getName();
        return obj(type).put("name", name)
                .put("data", Base64.getEncoder().encodeToString(Files.readAllBytes(f.toPath())))
                .put("fileType", name.substring(name.lastIndexOf('.') + 1));
    }
}
