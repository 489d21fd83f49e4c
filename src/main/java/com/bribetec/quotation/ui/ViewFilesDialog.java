package com.bribetec.quotation.ui;

import android.app.AlertDialog;
import android.content.Context;
import android.util.Base64;
import android.widget.Toast;

import java.io.File;
import java.io.FileOutputStream;
import java.util.List;

/**
 * 查看文件：最近导出 / 接收的文件，以及电脑端的文件列表
 */
public class ViewFilesDialog {

    public interface OnFileActionListener {
        void onOpenFile(String path);
        void onRequestPeerFiles();
        void onDownloadPeerFile(String fileName);
    }

    public static void show(Context ctx, List<String> recentFiles, boolean peerOnline, OnFileActionListener listener) {
        String[] names = new String[recentFiles.size()];
        for (int i = 0; i < names.length; i++) names[i] = new File(recentFiles.get(i)).getName();
        AlertDialog.Builder b = new AlertDialog.Builder(ctx).setTitle("最近文件");
        if (names.length == 0) b.setMessage("暂无文件");
        else b.setItems(names, (d, which) -> listener.onOpenFile(recentFiles.get(which)));
        // 电脑在线时才能请求电脑端的文件列表
        if (peerOnline) b.setNeutralButton("电脑文件", (d, w) -> listener.onRequestPeerFiles());
        b.setNegativeButton("关闭", null).show();
    }

    public static void showPeerFileList(Context ctx, String[] names, String[] paths, OnFileActionListener listener) {
        AlertDialog.Builder b = new AlertDialog.Builder(ctx).setTitle("电脑文件");
        if (names.length == 0) b.setMessage("暂无文件");
        else b.setItems(names, (d, which) -> listener.onDownloadPeerFile(names[which]));
        b.setNegativeButton("关闭", null).show();
    }

    /**
     * 将 Base64 文件内容写入 targetDir/name，成功后执行 onSaved；失败只提示，不抛出
     */
    public static void saveReceivedFile(Context ctx, String name, String fileData, String fileType,
                                        String targetDir, Runnable onSaved) {
        try {
            byte[] bytes = Base64.decode(fileData, Base64.DEFAULT);
            File dir = new File(targetDir);
            if (!dir.exists()) dir.mkdirs();
            File out = new File(dir, name);
            try (FileOutputStream fos = new FileOutputStream(out)) {
                fos.write(bytes);
            }
            if (onSaved != null) onSaved.run();
            Toast.makeText(ctx, "已保存到: " + out.getAbsolutePath(), Toast.LENGTH_LONG).show();
        } catch (Exception e) {
            Toast.makeText(ctx, "保存失败: " + e.getMessage(), Toast.LENGTH_SHORT).show();
        }
    }
}
