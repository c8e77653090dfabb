/*
 * Keeps one RequestContext per thread: the thread-local creates it on a thread's first
 * getRequestContext call and returns that same instance for every later call on that thread.
 */
package com.android.flickr;

import com.android.flickr.oauth.OAuth;

public class RequestContext
{
    private static RequestContextThreadLocal threadLocal = new RequestContextThreadLocal();

    public static RequestContext getRequestContext()
    {
        return threadLocal.get();
    }

    private static class RequestContextThreadLocal extends ThreadLocal<RequestContext>
    {
        protected RequestContext initialValue()
        {
            return new RequestContext();
        }
    }

    private OAuth auth;


    public OAuth getOAuth()
    {
        return auth;
    }
    private boolean openDebug = true;

}
