/*
 * Carries the aligned width, height and bitrate for encoding video.
 */
package app.video;

/**
 * 视频编码配置：对齐后的宽高与码率
 */
public class VideoConfig {
    public int alignVideoWidth;
    public int alignVideoHeight;
    public int videoBitrate;
}
