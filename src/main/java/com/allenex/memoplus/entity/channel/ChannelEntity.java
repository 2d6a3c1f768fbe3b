/*
 * Holds one channel's display data (icon resource names, name, counters, status) plus two ordered
 * lists of Entity objects, triggers and fires, and an optional template list. Icon names are
 * turned into drawable ids only when asked, through AppUtils and a Context. Triggers and fires can
 * be fetched by list position or by matching a string against each entity's tag, where the first
 * match wins.
 */
package com.allenex.memoplus.entity.channel;

import android.content.Context;

import com.allenex.memoplus.common.AppUtils;
import com.allenex.memoplus.entity.MemoPlusEntity;
import com.allenex.memoplus.entity.TemplateEntity;
import com.allenex.memoplus.entity.base.Entity;

import java.util.ArrayList;
import java.util.Iterator;

public class ChannelEntity implements MemoPlusEntity {
    /**
     * These four codes are the values the status fields are compared with; since an int field
     * starts at 0, a new channel's status equals INACTIVE until setStatus is called.
     */
    public static final int INACTIVE = 0;  //未激活、未启用状态
    public static final int ACTIVE = 1;  //激活、活动状态
    public static final int ACTIVE_SETTING = 2;   //处于频道设置状态
    public static final int IDLE = 3;   //处于空闲状态

    public String clickIconName;
    public String selectIconName;
    public String imgIconName;
    public String name;
    public String abbr;
    public int hot, isNew, released, userNum, id, index, sequence;
    public int defaultStatus;  //默认启用状态
    public int status;  //频道状态
    public String triggerProcClassName;
    public String triggerClassArrayName;
    public String fireClassArrayName;
    /**
     * Both lists are created with the object, so add and clear calls never meet null; templateList
     * has no initial value and stays null until setTemplateList runs.
     */
    public ArrayList<Entity> triggerList = new ArrayList<Entity>();
    public ArrayList<Entity> fireList = new ArrayList<Entity>();
    public ArrayList<TemplateEntity> templateList;

    public void setClickIconName(String name) {
        clickIconName = name;
    }

    public void setSelectedIconName(String name) {
        selectIconName = name;
    }

    public void setImgIconName(String name) {
        imgIconName = name;
    }

    public void setAbbr(String abbr) {
        this.abbr = abbr;
    }

    public void setHot(int hot) {
        this.hot = hot;
    }

    public void setNew(int isNew) {
        this.isNew = isNew;
    }

    public void setReleased(int released) {
        this.released = released;
    }

    public void setId(int id) {
        this.id = id;
    }

    public void setIndex(int inx) {
        index = inx;
    }

    public void setSequence(int seq) {
        sequence = seq;
    }

    public void setName(String name) {
        this.name = name;
    }

    public void setStatus(int status) {
        this.status = status;
    }

    public void setUserNum(int userNum) {
        this.userNum = userNum;
    }

    /**
     * The id is looked up by name on every call, so changing clickIconName takes effect at the
     * next call; the value for an unknown name is whatever AppUtils returns.
     */
    public int getClickIconId(Context con) {
        return AppUtils.getDrawableIdByName(con, clickIconName);
    }

    public int getSelectIconId(Context con) {
        return AppUtils.getDrawableIdByName(con, selectIconName);
    }

    public int getImgIconId(Context con) {
        return AppUtils.getDrawableIdByName(con, imgIconName);
    }

    public void addTrigger(Entity trigger) {
        triggerList.add(trigger);
    }

    /**
     * The int argument selects ArrayList.remove(int), so this removes by position, not by tag, and
     * shifts later entries down by one; an index outside 0..size-1 throws
     * IndexOutOfBoundsException.
     */
    public void deleteTrigger(int triggerID) {
        triggerList.remove(triggerID);
    }

    public void clearTrigger() {
        triggerList.clear();
    }

    /**
     * A bad position is caught here, its stack trace printed and null returned, whereas getFire
     * lets the same exception reach the caller.
     */
    public Object getTrigger(int triggerID) {
        Object result = null;
        try {
            result = triggerList.get(triggerID);
        } catch (Exception ex) {
            ex.printStackTrace();
        }
        return result;
    }

    public void addFire(Entity fire) {
        fireList.add(fire);
    }

    public void deleteFire(int fireID) {
        fireList.remove(fireID);
    }

    public void clearFire() {
        fireList.clear();
    }

    public Object getFire(int fireID) {
        return fireList.get(fireID);
    }

    public void setTemplateList(ArrayList<TemplateEntity> templateList) {
        this.templateList = templateList;
    }

    /**
     * Scans in insertion order and returns the first entity whose tag equals id, or null when none
     * does; id must be non-null because equals is called on it.
     */
    public Entity getTriggerEntity(String id) {
        if (triggerList != null) {
            for (Entity e : triggerList) {
                if (id.equals(e.tag)) {
                    return e;
                }
            }
        }
        return null;
    }

    public Entity getFireEntity(String id) {
        if (fireList != null) {
            for (Entity e : fireList) {
                if (id.equals(e.tag)) {
                    return e;
                }
            }
        }
        return null;
    }

    /**
     * Returns null only when fireMode is at or past the end, e.g. with two fires fireMode 2 gives
     * null and 1 gives the second; a negative fireMode still reaches get and throws.
     */
    public Entity getFireEntity(int fireMode) {
        if (fireList != null && fireList.size() > fireMode) {
            return fireList.get(fireMode);
        }
        return null;
    }

}
