package com.xk72.charles.config;

/**
 * Publish Gist Settings: the GitHub account that gists are published to.
 */
public class GistConfiguration implements Configuration {

    private String accessToken;

    /**
     * Null until set.
     */
    public String getAccessToken() {
        return accessToken;
    }

    public void setAccessToken(String accessToken) {
        this.accessToken = accessToken;
    }
}
