package com.bribetec.quotation.network;

/**
 * 中继连接的回调，全部在主线程调用
 */
public interface RelayCallback {
    /** 与中继服务器的连接状态 */
    void onStatusChanged(boolean connected);
    /** 同账号电脑端上线 / 离线 */
    void onPeerStatusChanged(boolean online);
    /** 电脑端主动发来的文件，fileData 为 Base64，fileType 为扩展名 */
    void onFileReceived(String fileName, String fileData, String fileType);
    /** 电脑端的文件列表 */
    void onFileListReceived(String[] fileNames, String[] filePaths);
    /** downloadFile 请求的文件内容 */
    void onFileDataReceived(String fileName, String fileData, String fileType);
    void onError(String msg);
}
