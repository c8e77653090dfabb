/*
 * Mutable holder for one picture item: its image as a Drawable or a Bitmap, name, path, like and
 * pin flags, and selection state. The constructor leaves all references null and all flags false.
 */
package com.ralsalia.magiclock.model;

import android.graphics.Bitmap;
import android.graphics.drawable.Drawable;

/**
 * ItemInfo for display picture info.
 */

public class ItemInfo {

    public String id;

    public Drawable picture;

    public String picName;

    public String picPath;

    public Bitmap bitPicture;

    public boolean like;

    public boolean pin;

    // Indicate whether the item is selected
    public boolean isSelected;

    public ItemInfo() {
        id = null;
        picture = null;
        picName = null;
        bitPicture = null;
        picPath = null;
        like = false;
        pin = false;
        isSelected = false;
    }

}
