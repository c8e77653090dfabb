/*
 * Mutable holder of a picture's author, name, and like and pin flags. The constructor sets only
 * the two flags, so author and picName stay null until their setters are called.
 */
package com.ralsalia.magiclock.model;

public class TagPic {

    private String author;
    private String picName;
    private boolean like;
    private boolean pin;

    public TagPic(boolean like, boolean pin) {
        this.like = like;
        this.pin = pin;
    }

    public boolean getLike() {
        return like;
    }

    public void setPin(boolean pin) {
        this.pin = pin;
    }

    public void setLike(boolean like) {
        this.like = like;
    }

    public boolean getPin() {
        return pin;
    }

    public void setPicName(String picName) {
        this.picName = picName;
    }

    public String getAuthor() {
        return author;
    }

    public void setAuthor(String author) {
        this.author = author;
    }

    public String getPicName() {
        return picName;
    }

}
