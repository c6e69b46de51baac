package com.dramero;

/**
 * @类 名: VideoEntity
 * @描 述: 封装摄像的相关属性
 *
 */

public class VideoEntity {

    /**
     * Plain holder of video fields; nothing here checks or fills them.
     */
    public int ID;                // 视频整数ID
    public String filePath;       // 文件路径
    public String title;          // 视频的标题
    public int duration;          // 视频播放长度
    public int size;              // 视频的大小
}
