package at.brisabex.vortex.model;

/**
 * A channel's access token from the old usher API; only UsherService names it.
 */
public class TokenResponse {
}
