// Stand-in for the IM SDK, which is not fetched here: an image element with its original, thumb and large images.
package com.tencent.imsdk.v2;

import java.util.ArrayList;
import java.util.List;

/**
 * The stub's image list starts empty and nothing in this class adds to it, so it holds only what
 * callers add to the returned list; in the SDK it holds the original, thumb and large images that
 * the SDK records.
 */
public class V2TIMImageElem extends V2TIMElem {
    private String path;
    private final List<V2TIMImage> imageList = new ArrayList<>();

    public String getPath() { return path; }
    public void setPath(String path) { this.path = path; }
    public List<V2TIMImage> getImageList() { return imageList; }

    public static class V2TIMImage {
        private int type;
        private String uuid;
        private String url;
        private int size;
        private int width;
        private int height;

        public int getType() { return type; }
        public void setType(int type) { this.type = type; }
        public String getUUID() { return uuid; }
        public void setUUID(String uuid) { this.uuid = uuid; }
        public String getUrl() { return url; }
        public void setUrl(String url) { this.url = url; }
        public int getSize() { return size; }
        public void setSize(int size) { this.size = size; }
        public int getWidth() { return width; }
        public void setWidth(int width) { this.width = width; }
        public int getHeight() { return height; }
        public void setHeight(int height) { this.height = height; }
    }
}
