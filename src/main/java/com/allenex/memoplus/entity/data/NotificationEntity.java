/*
 * Serializable notification record with a type code (task or system) and a status code for its
 * life cycle. The two copy constructors fill it from two fire entities: the self variant brings
 * image, audio and ring fields, the other brings image, creater and receiver. Neither sets id,
 * serverId, type, time, status or url, so those keep 0 or null until their setters run, which
 * leaves type equal to TASK_NOTIFY and status equal to STATUS_CREATE.
 */
package com.allenex.memoplus.entity.data;

import com.allenex.memoplus.entity.fire.NotificationAutherFireEntity;
import com.allenex.memoplus.entity.fire.NotificationSelfFireEntity;

import java.io.Serializable;

/**
 * This class is notification entity definition. Used for
 * storing the information of notification.
 */
public class NotificationEntity implements Serializable {
    /**
     * Fixing the serial id at 1 lets Java serialization read stored objects back as long as it is
     * left unchanged.
     */
    private static final long serialVersionUID = 1L;
    public static final int TASK_NOTIFY = 0;
    public static final int SYS_NOTIFY = 1;

    public static final int STATUS_CREATE = 0;
    public static final int STATUS_READ = 1;
    public static final int STATUS_TO_BE_DELETE = 2;
    public static final int STATUS_DELETE = 3;
    public static final int STATUS_DESTROY = 4;

    public int id;
    public int serverId;
    public int type;
    public long time;
    public String title;
    public String content;
    public String img;
    public String audio;
    public String audioname;
    public String ring;
    public String ringname;
    public String url;
    public int received_type;
    public String creater;
    public String receiver;
    public int status;

    public NotificationEntity () {
    }

    /**
     * The source field image is copied into img; fields not listed stay at their defaults.
     */
    public NotificationEntity (NotificationSelfFireEntity nfEntity) {
        this.title = nfEntity.title;
        this.content = nfEntity.content;
        this.img = nfEntity.image;
        this.audio = nfEntity.audio;
        this.audioname = nfEntity.audioname;
        this.ring = nfEntity.ring;
        this.ringname = nfEntity.ringname;
        this.received_type = nfEntity.received_type;
    }

    public NotificationEntity (NotificationAutherFireEntity nfEntity) {
        this.title = nfEntity.title;
        this.content = nfEntity.content;
        this.img = nfEntity.image;
        this.received_type = nfEntity.received_type;
        this.creater = nfEntity.creater;
        this.receiver = nfEntity.receiver;
    }

    public void setId(int id) {
        this.id = id;
    }

    public void setServerId(int id) {
        this.serverId = id;
    }

    /**
     * setSubject and setTitle write the same title field, so whichever runs last wins.
     */
    public void setSubject(String subject) {
        this.title = subject;
    }

    public void setContent(String content) {
        this.content = content;
    }

    public void setTime(long time) {
        this.time = time;
    }

    public void setType(int type) {
        this.type = type;
    }

    public void setStatus(int status) {
        this.status = status;
    }

    public void setTitle(String title) {
        this.title = title;
    }

    public void setImg(String img) {
        this.img = img;
    }

    public void setAudio(String audio) {
        this.audio = audio;
    }

    public void setAudioname(String audioname) {
        this.audioname = audioname;
    }

    public void setRing(String ring) {
        this.ring = ring;
    }

    public void setRingname(String ringname) {
        this.ringname = ringname;
    }

    public void setUrl(String url) {
        this.url = url;
    }

    public void setReceivedType(int type) {
        this.received_type = type;
    }

    public void setcreater(String creater) {
        this.creater = creater;
    }
}
