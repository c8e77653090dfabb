/*
 * Checks three behaviours of the Flickr client types: RequestContext gives one instance per
 * thread, OAuthToken equality holds across an anonymous subclass, and a PhotoList survives Java
 * serialization with its photos.
 */
package com.android.flickr;

import static org.junit.Assert.*;

import com.android.flickr.oauth.OAuthToken;
import com.android.flickr.photos.Photo;
import com.android.flickr.photos.PhotoList;

import org.junit.Test;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;

public class FlickrTypesTest {
    @Test
    public void eachThreadHasItsOwnRequestContext() throws Exception {
        // Two calls on the same thread must return the same object, and a fresh context starts
        // with no OAuth set.
        RequestContext mine = RequestContext.getRequestContext();
        assertSame(mine, RequestContext.getRequestContext());
        assertNull(mine.getOAuth());
        // A one-element array lets the lambda hand its result out, because locals captured by a
        // lambda must be effectively final.
        RequestContext[] other = new RequestContext[1];
        Thread thread = new Thread(() -> other[0] = RequestContext.getRequestContext());
        thread.start();
        // join makes the other thread's write visible here before the asserts read it.
        thread.join();
        assertNotNull(other[0]);
        assertNotSame(mine, other[0]);
    }

    @Test
    public void tokensWithTheSameFieldsAreEqual() {
        OAuthToken token = new OAuthToken();
        // An empty anonymous subclass must still be equal and hash the same, so equals cannot
        // insist on the exact same runtime class.
        OAuthToken sub = new OAuthToken() { };
        assertEquals(token, sub);
        assertEquals(token.hashCode(), sub.hashCode());
        assertNotEquals(token, null);
        assertNotEquals(token, "OAuthToken");
    }

    @Test
    public void photoListSerializesWithItsPhotos() throws Exception {
        PhotoList list = new PhotoList();
        list.add(new Photo());
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        // Closing the stream through try-with-resources flushes every byte into the buffer before
        // it is read back.
        try (ObjectOutputStream out = new ObjectOutputStream(bytes)) {
            out.writeObject(list);
        }
        // The list must come back as a PhotoList still holding its one Photo, so both types have
        // to be serializable.
        Object back = new ObjectInputStream(new ByteArrayInputStream(bytes.toByteArray())).readObject();
        assertTrue(back instanceof PhotoList);
        assertEquals(1, ((PhotoList) back).size());
    }
}
