// Stand-in for the IM SDK and its server, which are not fetched here. It starts with the program's
// context, signs a user in, creates messages of the seven kinds that the kit sends, and "sends"
// them: the server's part is done here, giving each sent message its ID, time, sequence number,
// sender and state, and each media file a uuid and its size.
package com.tencent.imsdk.v2;

import android.content.Context;
import com.tencent.imsdk.common.IMContext;
import java.io.File;
import java.util.UUID;

public class V2TIMManager {
    public static final int ERR_INVALID_PARAMETERS = 6017;
    public static final int ERR_SDK_NOT_LOGGED_IN = 6014;
    public static final int ERR_FILE_NOT_FOUND = 6022;

    private static final V2TIMManager INSTANCE = new V2TIMManager();

    private String loginUser;
    private long lastSequence;

    public static V2TIMManager getInstance() {
        return INSTANCE;
    }

    /**
     * In this stub, initSDK only passes the context on to IMContext and returns true. sdkAppID is
     * ignored, while the real SDK uses it to identify the app it connects to.
     */
    public boolean initSDK(Context context, int sdkAppID) {
        IMContext.getInstance().init(context);
        return true;
    }

    /**
     * In this stub, only a null or empty userID fails. userSig is ignored and no server is asked,
     * whereas the real SDK signs in with the server and checks userSig before reporting success.
     */
    public void login(String userID, String userSig, V2TIMCallback callback) {
        if (userID == null || userID.isEmpty()) {
            callback.onError(ERR_INVALID_PARAMETERS, "userID is empty");
            return;
        }
        loginUser = userID;
        callback.onSuccess();
    }

    public String getLoginUser() {
        return loginUser;
    }

    public V2TIMMessage createTextMessage(String text) {
        V2TIMTextElem elem = new V2TIMTextElem();
        elem.setText(text);
        return message(V2TIMMessage.V2TIM_ELEM_TYPE_TEXT, elem);
    }

    public V2TIMMessage createCustomMessage(byte[] data, String description, byte[] extension) {
        V2TIMCustomElem elem = new V2TIMCustomElem();
        elem.setData(data);
        elem.setDescription(description);
        elem.setExtension(extension);
        return message(V2TIMMessage.V2TIM_ELEM_TYPE_CUSTOM, elem);
    }

    public V2TIMMessage createImageMessage(String imagePath) {
        V2TIMImageElem elem = new V2TIMImageElem();
        elem.setPath(imagePath);
        return message(V2TIMMessage.V2TIM_ELEM_TYPE_IMAGE, elem);
    }

    public V2TIMMessage createSoundMessage(String soundPath, int duration) {
        V2TIMSoundElem elem = new V2TIMSoundElem();
        elem.setPath(soundPath);
        elem.setDuration(duration);
        return message(V2TIMMessage.V2TIM_ELEM_TYPE_SOUND, elem);
    }

    public V2TIMMessage createVideoMessage(String videoFilePath, String type, int duration, String snapshotPath) {
        V2TIMVideoElem elem = new V2TIMVideoElem();
        elem.setVideoPath(videoFilePath);
        elem.setVideoType(type);
        elem.setDuration(duration);
        elem.setSnapshotPath(snapshotPath);
        return message(V2TIMMessage.V2TIM_ELEM_TYPE_VIDEO, elem);
    }

    public V2TIMMessage createFileMessage(String filePath, String fileName) {
        V2TIMFileElem elem = new V2TIMFileElem();
        elem.setPath(filePath);
        elem.setFileName(fileName);
        return message(V2TIMMessage.V2TIM_ELEM_TYPE_FILE, elem);
    }

    public V2TIMMessage createFaceMessage(int index, byte[] data) {
        V2TIMFaceElem elem = new V2TIMFaceElem();
        elem.setIndex(index);
        elem.setData(data);
        return message(V2TIMMessage.V2TIM_ELEM_TYPE_FACE, elem);
    }

    private static V2TIMMessage message(int elemType, V2TIMElem elem) {
        V2TIMMessage message = new V2TIMMessage();
        message.setElem(elemType, elem);
        return message;
    }

    /** Sends to the user receiver, or to the group groupID when receiver is empty. */
    public String sendMessage(V2TIMMessage message, String receiver, String groupID, V2TIMValueCallback<V2TIMMessage> callback) {
        // In this stub, the callback runs on the caller's thread before sendMessage returns. The
        // real SDK answers asynchronously once the server replies. No file is uploaded here: the
        // file checks, uuids and sizes below take the place of the upload.
        message.setStatus(V2TIMMessage.V2TIM_MSG_STATUS_SENDING);
        if (loginUser == null) {
            message.setStatus(V2TIMMessage.V2TIM_MSG_STATUS_SEND_FAIL);
            callback.onError(ERR_SDK_NOT_LOGGED_IN, "not logged in");
            return null;
        }
        V2TIMElem elem = message.getElem();
        String[] paths = new String[0];
        if (elem instanceof V2TIMImageElem) {
            paths = new String[] {((V2TIMImageElem) elem).getPath()};
        } else if (elem instanceof V2TIMSoundElem) {
            paths = new String[] {((V2TIMSoundElem) elem).getPath()};
        } else if (elem instanceof V2TIMVideoElem) {
            paths = new String[] {((V2TIMVideoElem) elem).getVideoPath(), ((V2TIMVideoElem) elem).getSnapshotPath()};
        } else if (elem instanceof V2TIMFileElem) {
            paths = new String[] {((V2TIMFileElem) elem).getPath()};
        }
        for (String path : paths) {
            if (path == null || !new File(path).isFile()) {
                message.setStatus(V2TIMMessage.V2TIM_MSG_STATUS_SEND_FAIL);
                callback.onError(ERR_FILE_NOT_FOUND, "file not found: " + path);
                return null;
            }
        }
        if (elem instanceof V2TIMImageElem) {
            V2TIMImageElem.V2TIMImage image = new V2TIMImageElem.V2TIMImage();
            image.setType(0);
            image.setUUID(uuid());
            image.setSize(size(paths[0]));
            ((V2TIMImageElem) elem).getImageList().add(image);
        } else if (elem instanceof V2TIMSoundElem) {
            ((V2TIMSoundElem) elem).setUUID(uuid());
            ((V2TIMSoundElem) elem).setDataSize(size(paths[0]));
        } else if (elem instanceof V2TIMVideoElem) {
            ((V2TIMVideoElem) elem).setVideoUUID(uuid());
            ((V2TIMVideoElem) elem).setVideoSize(size(paths[0]));
            ((V2TIMVideoElem) elem).setSnapshotUUID(uuid());
        } else if (elem instanceof V2TIMFileElem) {
            ((V2TIMFileElem) elem).setUUID(uuid());
            ((V2TIMFileElem) elem).setFileSize(size(paths[0]));
        }
        long sequence;
        synchronized (this) {
            sequence = ++lastSequence;
        }
        message.setMsgID(uuid());
        message.setTimestamp(System.currentTimeMillis() / 1000);
        message.setSeq(sequence);
        message.setSender(loginUser);
        message.setSelf(true);
        if (receiver != null && !receiver.isEmpty()) {
            message.setUserID(receiver);
        } else {
            message.setGroupID(groupID);
        }
        message.setStatus(V2TIMMessage.V2TIM_MSG_STATUS_SEND_SUCC);
        callback.onSuccess(message);
        return message.getMsgID();
    }

    private static String uuid() {
        return UUID.randomUUID().toString();
    }

    private static int size(String path) {
        return (int) new File(path).length();
    }
}
