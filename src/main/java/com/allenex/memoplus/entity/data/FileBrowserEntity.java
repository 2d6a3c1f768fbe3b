/*
 * Describes one file-system entry for a browser list. The constructor reads a File once and keeps
 * its absolute path, name, child count, a format code taken from the name's suffix, and an icon
 * resource id. The icon comes from setWriteable, which depends on format, so the constructor calls
 * it only after format is set. Later changes through setFormat or setDirName do not pick a new
 * icon by themselves.
 */
package com.allenex.memoplus.entity.data;

import com.allenex.memoplus.R;

import java.io.File;

public class FileBrowserEntity {

    /**
     * 文件的绝对路径
     */
    private String dirPath;

    /**
     * Selection flag for the list; starts unselected.
     */
    private boolean checked = false;

    /**
     * 文件名
     */
    private String dirName;

    /**
     * 该文件夹下的文件数量
     */
    private int count = -1;

    /**
     * 图标资源ID
     */
    private int imgID;

    //format:0文件夹，1音频文件，2视频文件，3图片文件，4文本等文件
    private int format;

    public FileBrowserEntity(File aPath) {

        this.dirPath = aPath.getAbsolutePath();
        this.dirName = aPath.getName();
        // For a directory, the count is its number of entries, or 0 when list() returns null (as
        // it does when the entries cannot be read); a plain file gets -1. list() runs twice here.
        this.count = (aPath.isDirectory() ?
                (aPath.list() != null ? aPath.list().length : 0) : -1);
        // The checks run in order and the first match wins, on the upper-cased name so case is
        // ignored; "OGG" appears in the audio and the video lists, but audio is tested first, so
        // "clip.ogg" gets 1, "Photo.JPG" gets 3 and "notes.txt" falls through to 4.
        if (aPath.isDirectory())
            format = 0;
        else if (dirName.toUpperCase().endsWith("MP3") ||
                dirName.toUpperCase().endsWith("WMA") ||
                dirName.toUpperCase().endsWith("OGG") ||
                dirName.toUpperCase().endsWith("AAC") ||
                dirName.toUpperCase().endsWith("WAV") ||
                dirName.toUpperCase().endsWith("PCM") ||
                dirName.toUpperCase().endsWith("TTA") ||
                dirName.toUpperCase().endsWith("WV"))
            format = 1;
        else if (dirName.toUpperCase().endsWith("AVI") ||
                dirName.toUpperCase().endsWith("MP4") ||
                dirName.toUpperCase().endsWith("WMV") ||
                dirName.toUpperCase().endsWith("MPEG") ||
                dirName.toUpperCase().endsWith("MKV") ||
                dirName.toUpperCase().endsWith("RMVB") ||
                dirName.toUpperCase().endsWith("RM") ||
                dirName.toUpperCase().endsWith("OGG") ||
                dirName.toUpperCase().endsWith("MOD"))
            format = 2;
        else if (dirName.toUpperCase().endsWith("JPEG") ||
                dirName.toUpperCase().endsWith("JPG") ||
                dirName.toUpperCase().endsWith("TIFF") ||
                dirName.toUpperCase().endsWith("PSD") ||
                dirName.toUpperCase().endsWith("PNG") ||
                dirName.toUpperCase().endsWith("SWF") ||
                dirName.toUpperCase().endsWith("SVG") ||
                dirName.toUpperCase().endsWith("BMP") ||
                dirName.toUpperCase().endsWith("GIF"))
            format = 3;
        else
            format = 4;
        //设置可写属性
        setWriteable(aPath.canWrite());
    }

    public boolean isWriteable() {
        return isWriteable;
    }

    /**
     * A writable entry gets the icon for its format; a non-writable one gets only the folder or
     * the document variant, so a read-only "a.png" (format 3) shows fire_img_doc_p.
     */
    public void setWriteable(boolean isWriteable) {
        if (isWriteable) {
            setImgID(format == 0 ? R.drawable.fire_img_folder :
                    format == 1 ? R.drawable.fire_img_audio :
                            format == 2 ? R.drawable.fire_img_video :
                                    format == 3 ? R.drawable.fire_img_image :
                                            R.drawable.fire_img_doc);
        } else {
            setImgID(format == 0 ? R.drawable.fire_img_folder_p : R.drawable.fire_img_doc_p);
        }
        this.isWriteable = isWriteable;
    }

    /**
     * 可写状态
     */
    private boolean isWriteable;

    public String getDirPath() {
        return dirPath;
    }

    public void setDirPath(String dirPath) {
        this.dirPath = dirPath;
    }

    public String getDirName() {
        return dirName;
    }

    public void setDirName(String dirName) {
        this.dirName = dirName;
    }

    public int getImgID() {
        return imgID;
    }

    public void setImgID(int imgID) {
        this.imgID = imgID;
    }

    public boolean isChecked() {
        return checked;
    }

    public void setChecked(boolean checked) {
        this.checked = checked;
    }

    public int getCount() {
        return count;
    }

    public void setCount(int aCount) {
        count = aCount;
    }

    public int getFormat() {
        return format;
    }

    /**
     * Only the code changes here; imgID keeps the icon picked for the old format until
     * setWriteable(isWriteable()) runs again.
     */
    public void setFormat(int format) {
        this.format = format;
    }
}
