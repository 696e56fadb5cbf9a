// Compile-only stand-in for library internals (copied library code); nothing runs it.
package app.activation;

public class LicenseInfo {
    public int index;
    public LicenseInfo group;
    public LicenseInfo mediaGroup;
    public int trackType;
    public String label;
}
