/*
 * Serializable holder of an OAuth token and its secret with value equality: equals and hashCode
 * both compare the two strings, and two nulls count as equal, so equal tokens can serve as map or
 * set keys.
 */
package com.android.flickr.oauth;

import java.io.Serializable;

public class OAuthToken implements Serializable
{
    private static final long serialVersionUID = 1L;

    private String oauthToken;

    private String oauthTokenSecret;



    public String getOauthToken()
    {
        return oauthToken;
    }



    public String getOauthTokenSecret()
    {
        return oauthTokenSecret;
    }



    @Override
    public int hashCode()
    {
        // Example: with both fields null the result is 31 * (31 * 1 + 0) + 0 = 961.
        final int prime = 31;
        int result = 1;
        result = prime * result + ((oauthToken == null) ? 0 : oauthToken.hashCode());
        result = prime * result + ((oauthTokenSecret == null) ? 0 : oauthTokenSecret.hashCode());
        return result;
    }

    @Override
    public boolean equals(Object obj)
    {
        if (this == obj)
            return true;
        if (obj == null)
            return false;
        // Uses instanceof, so a subclass instance with the same two strings also compares equal.
        if (!(obj instanceof OAuthToken))
            return false;
        OAuthToken other = (OAuthToken)obj;
        if (oauthToken == null)
        {
            if (other.oauthToken != null)
                return false;
        }
        else if (!oauthToken.equals(other.oauthToken))
            return false;
        if (oauthTokenSecret == null)
        {
            if (other.oauthTokenSecret != null)
                return false;
        }
        else if (!oauthTokenSecret.equals(other.oauthTokenSecret))
            return false;
        return true;
    }

    @Override
    public String toString()
    {
        return "OAuthToken [oauthToken=" + oauthToken + ", oauthTokenSecret=" + oauthTokenSecret + "]";
    }

}
