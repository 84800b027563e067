package com.xk72.charles.config;

/**
 * Publish Gist Settings: the GitHub account that gists are published to.
 */
public class GistConfiguration implements Configuration {

    private String accessToken;
    private boolean publicGists;

    public String getAccessToken() {
        return accessToken;
    }

    public void setAccessToken(String accessToken) {
        this.accessToken = accessToken;
    }

    /**
     * Whether published gists are public rather than secret.
     */
    public boolean isPublicGists() {
        return publicGists;
    }

    public void setPublicGists(boolean publicGists) {
        this.publicGists = publicGists;
    }
}
