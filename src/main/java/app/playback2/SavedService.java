package app.playback2;

/**
 * A saved service: an Xtream login (server, username, password) or an M3U playlist link (server
 * holds the URL). needsRelogin marks an entry whose stored values could not be decrypted; it keeps
 * the raw stored strings in the encrypted fields so they are saved back unchanged.
 */
public final class SavedService {
    public final String id;
    public final String server;
    public final String username;
    public final String password;
    public final boolean isM3u;
    public final boolean allowInsecureHttp;
    public final boolean needsRelogin;
    public final String encryptedServer;
    public final String encryptedUsername;
    public final String encryptedPassword;

    public SavedService(String id, String server, String username, String password, boolean isM3u,
            boolean allowInsecureHttp, boolean needsRelogin, String encryptedServer,
            String encryptedUsername, String encryptedPassword) {
        this.id = id;
        this.server = server;
        this.username = username;
        this.password = password;
        this.isM3u = isM3u;
        this.allowInsecureHttp = allowInsecureHttp;
        this.needsRelogin = needsRelogin;
        this.encryptedServer = encryptedServer;
        this.encryptedUsername = encryptedUsername;
        this.encryptedPassword = encryptedPassword;
    }
}
